/*
 * Models one library issue as an ORM row whose properties report changes on signals and whose
 * sections and parts are loaded lazily. A folio built from a server descriptor creates its
 * children at once. A folio read from the database gets them on the first call to getPartsMap,
 * getArticles or getSections, which all run loadChildren. updateWith merges later descriptors: a
 * field changes only when the new value is non-null and differs, sections and parts are merged by
 * name and id, and the collected changes are dispatched with any resulting change to the
 * calculated properties. Field access goes through the read and write locks, and signals are
 * dispatched after the lock is released. persist and unpersist cascade to the sections and parts.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.model.vo.SectionDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.purchasing.PurchasingActivity;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList;
import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.FolioDescriptorUtils;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.telmevia.brochure.galapagos.utils.Version;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * An issue of the library. It owns its sections and parts; they are not columns of this table but
 * are loaded from their own tables by their folioId column the first time they are asked for.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio>
{
	/**
	 * Each name is the ORM column name and the property name carried in PropertyChange events.
	 */
	public static final String ID = "id";
	public static final String MAGAZINE_TITLE = "magazineTitle";
	public static final String FOLIO_NUMBER = "folioNumber";
	public static final String DESCRIPTION = "description";
	public static final String STORE_DESCRIPTION = "storeDescription";
	public static final String FILTER = "filter";
	public static final String SUBPATH = "subpath";
	public static final String PRODUCT_ID = "productId";
	public static final String ISSUE_ID = "issueId";
	public static final String PRICE = "price";
	public static final String ENTITLEMENT_TYPE = "entitlementType";
	public static final String DOWNLOAD_ENTITLEMENT_TYPE = "downloadEntitlementType";
	public static final String SUBSCRIBER_ID = "subscriberId";
	public static final String SUBSCRIBER_TYPE = "subscriberType";
	public static final String ISSUE_TITLE = "issueTitle";
	public static final String DATE = "date";
	public static final String COVER_DATE = "coverDate";
	public static final String LAST_UPDATED = "lastUpdated";
	public static final String DOWNLOAD_SIZE = "downloadSize";
	public static final String LANDSCAPE_PREVIEW_VERSION = "landscapePreviewVersion";
	public static final String PORTRAIT_PREVIEW_VERSION = "portraitPreviewVersion";
	public static final String IS_RIGHT_BINDING = "isRightBinding";
	public static final String HAS_SECTIONS = "hasSections";
	public static final String DISTRIBUTION_STATE = "distributionState";
	public static final String ORIENTATIONS = "orientations";
	public static final String IS_VIEWABLE = "isViewable";
	public static final String IS_INSTANT_VIEWABLE = "isInstantViewable";
	public static final String IS_FREE = "isFree";
	public static final String FORMAT_VERSION = "formatVersion";
	public static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
	public static final String TARGET_DIMENSIONS = "targetDimensions";
	public static final String SCROLL_POSITION = "scrollPosition";
	// Calculated properties, reported with the changes but never stored
	public static final String CAN_PURCHASE = "canPurchase";
	public static final String IS_COMPATIBLE = "isCompatible";

	/**
	 * Static so that the static getDao can reach it; it must be injected before the first getDao
	 * call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Used after injection by loadChildren, updateSections and updateParts to create the default
	 * section, new sections and new parts.
	 */
	@Inject
	FolioFactory _folioFactory;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Its key is accepted by validateKey in addition to the folio's own.
	 */
	@Inject
	LibraryModel _libraryModel;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Derives the supported orientations in updateWith when a descriptor has articles but no
	 * folio-wide orientation.
	 */
	@Inject
	FolioDescriptorUtils _folioDescriptorUtils;

	/*
	 * Property Fields
	 */
	@DatabaseField(columnName = ID)
	private String _id = null;

	@DatabaseField(columnName = MAGAZINE_TITLE)
	private String _magazineTitle = null;

	@DatabaseField(columnName = FOLIO_NUMBER)
	private String _folioNumber = null;

	@DatabaseField(columnName = DESCRIPTION, dataType = DataType.LONG_STRING)
	private String _description = null;

	@DatabaseField(columnName = STORE_DESCRIPTION, dataType = DataType.LONG_STRING)
	private String _storeDescription = null;

	@DatabaseField(columnName = FILTER)
	private String _filter = null;

	@DatabaseField(columnName = SUBPATH)
	private String _subpath = null;

	@DatabaseField(columnName = PRODUCT_ID)
	private String _productId = null;

	@DatabaseField(columnName = ISSUE_ID)
	private String _issueId = null;

	@DatabaseField(columnName = PRICE)
	private String _price = null;

	/**
	 * Empty means not entitled; null means not known yet.
	 */
	@DatabaseField(columnName = ENTITLEMENT_TYPE)
	private String _entitlementType = null;

	/**
	 * The purchase type recorded when the download started, for download tracking.
	 */
	@DatabaseField(columnName = DOWNLOAD_ENTITLEMENT_TYPE)
	private String _downloadEntitlementType = null;

	@DatabaseField(columnName = SUBSCRIBER_ID)
	private String _subscriberId = null;

	@DatabaseField(columnName = SUBSCRIBER_TYPE)
	private String _subscriberType = null;

	@DatabaseField(columnName = ISSUE_TITLE)
	private String _issueTitle = null;

	@DatabaseField(columnName = DATE)
	private Date _date = null;

	@DatabaseField(columnName = COVER_DATE)
	private Date _coverDate = null;

	@DatabaseField(columnName = LAST_UPDATED)
	private Date _lastUpdated = null;

	/**
	 * Starts at -1 for a row that never received a size from a descriptor.
	 * calculateUncompressedSize is a separate figure summed from the parts.
	 */
	@DatabaseField(columnName = DOWNLOAD_SIZE)
	private long _downloadSize = -1L;

	@DatabaseField(columnName = LANDSCAPE_PREVIEW_VERSION)
	private int _landscapePreviewVersion = -1;

	@DatabaseField(columnName = PORTRAIT_PREVIEW_VERSION)
	private int _portraitPreviewVersion = -1;

	@DatabaseField(columnName = IS_RIGHT_BINDING)
	private boolean _isRightBinding = false;

	@DatabaseField(columnName = HAS_SECTIONS)
	private boolean _hasSections = false;

	@DatabaseField(columnName = DISTRIBUTION_STATE)
	private DistributionState _distributionState = null;

	@DatabaseField(columnName = ORIENTATIONS)
	private SupportedOrientations _orientations = null;

	@DatabaseField(columnName = IS_VIEWABLE)
	private boolean _isViewable = false;

	@DatabaseField(columnName = IS_INSTANT_VIEWABLE)
	private boolean _isInstantViewable = false;

	@DatabaseField(columnName = IS_FREE)
	private boolean _isFree = false;

	@DatabaseField(columnName = FORMAT_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;

	@DatabaseField(columnName = TARGET_VIEWER_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion = null;

	@DatabaseField(columnName = TARGET_DIMENSIONS, dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions = null;

	/**
	 * Stored with the row, so the reading position survives reloads. reset puts it back to
	 * BEGINNING.
	 */
	@DatabaseField(columnName = SCROLL_POSITION, dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/**
	 * Set by the folio view for HTML articles that fill the view; not stored.
	 */
	private Dimension _scaleHtmlArticlesToFillDimension = null;

	/**
	 * Dispatched by setScrollPosition after the write lock is released. Listeners get the old and
	 * new position and the sender.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/*
	 * Children. False for rows loaded from the database until loadChildren has run.
	 */
	private final AtomicBoolean _haveLoadedChildren = new AtomicBoolean(false);
	/**
	 * Sections are keyed by name and parts by local storage id. _articles holds the Article parts
	 * only, kept sorted by ArticleComparatorByIndex after each bulk change.
	 */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

	/**
	 * Orders articles by index, ascending; descending with right binding, where the beginning of
	 * the folio is the last article.
	 */
	public static class ArticleComparatorByIndex implements Comparator<Article>
	{
		private final boolean _isRightBinding;

		public ArticleComparatorByIndex(boolean isRightBinding)
		{
			_isRightBinding = isRightBinding;
		}

		@Override
		public int compare(Article lhs, Article rhs)
		{
			// A plain three-way comparison of the indices. For example, indices 2 and 5 give -1,
			// which right binding flips to 1, so 5 sorts first.
			int result = (lhs.getIndex() < rhs.getIndex()) ? -1 : ((lhs.getIndex() == rhs.getIndex()) ? 0 : 1);
			return _isRightBinding ? -result : result;
		}
	}

	/**
	 * OrmLite requires this constructor be present but it doesn't have to be public
	 */
	Folio()
	{
		// Leaves _haveLoadedChildren false, so the sections and parts of a row read from the
		// database are queried on first access.
		super();
	}

	/**
	 * A new folio built from a descriptor. Runs before injection, so the parts are made through
	 * the given factory. There is always a default section, named "".
	 */
	Folio(FolioDescriptor descriptor, FolioFactory folioFactory)
	{
		super(NEW_INSTANCE);

		// Children are built from the descriptor right here, so loadChildren must never query the
		// tables for this instance.
		_haveLoadedChildren.set(true);

		_id = descriptor.id;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_magazineTitle = descriptor.magazineTitle;
		_folioNumber = descriptor.folioNumber;
		_description = descriptor.description;
		_storeDescription = descriptor.storeDescription;
		_filter = descriptor.filter;
		_subpath = descriptor.subpath;
		_productId = descriptor.productId;
		_issueId = descriptor.issueId;
		_price = descriptor.price;
		_entitlementType = descriptor.entitlementType;
		_subscriberId = descriptor.subscriberId;
		_subscriberType = descriptor.subscriberType;
		_issueTitle = descriptor.issueTitle;
		_date = descriptor.date;
		_coverDate = descriptor.coverDate;
		_lastUpdated = descriptor.lastUpdated;
		_downloadSize = safeAssign(descriptor.downloadSize);
		_landscapePreviewVersion = safeAssign(descriptor.landscapePreviewVersion);
		_portraitPreviewVersion = safeAssign(descriptor.portraitPreviewVersion);
		_isRightBinding = safeAssign(descriptor.isRightBinding);
		_hasSections = safeAssign(descriptor.hasSections);
		_distributionState = descriptor.distributionState;
		_orientations = descriptor.orientation;
		_isFree = safeAssign(descriptor.isFree);
		_formatVersion = descriptor.formatVersion;
		_targetViewerVersion = descriptor.targetViewerVersion;
		_targetDimensions = descriptor.targetDimensions;

		// Only a descriptor that carries a root replaces the root already set by the superclass.
		if (descriptor.root != null)
		{
			_root = descriptor.root;
		}

		// Sections first, since new parts look their section up by name.
		for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
		{
			Section section = folioFactory.createSection(sectionDescriptor, this);
			_sections.put(section.getName(), section);
		}
		if (!_sections.containsKey(""))
		{
			// The default section follows the folio's version.
			SectionDescriptor sectionDescriptor = new SectionDescriptor();
			sectionDescriptor.serverVersion = descriptor.serverVersion;
			_sections.put("", folioFactory.createSection(sectionDescriptor, this));
		}

		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
		{
			// addPart appends articles in descriptor order, so the sort on the next line is needed
			// for index order.
			addPart(createPart(folioFactory, articleDescriptor));
		}
		// For example, articles with indices 3, 1, 2 end up as 1, 2, 3, or as 3, 2, 1 with right
		// binding.
		_articles.sort(new ArticleComparatorByIndex(_isRightBinding));
	}

	/**
	 * HTMLResources is the folio's shared resource part; every other part is an Article.
	 */
	private FolioPart<?> createPart(FolioFactory folioFactory, ArticleDescriptor articleDescriptor)
	{
		// Calling equals on the constant keeps a null descriptor id from throwing; such a part
		// becomes an Article.
		if (FileUtils.HTML_RESOURCES.equals(articleDescriptor.id))
		{
			return folioFactory.createOtherFolioPart(articleDescriptor, this);
		}
		return folioFactory.createArticle(articleDescriptor, this);
	}

	@Override
	public void postConstruct()
	{
		addToCache(Folio.class);
		super.postConstruct();

		// Until postConstruct has run, getScrollPositionChangedSignal returns null.
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	/**
	 * Loads the sections and parts of a folio read from the database, once. The DAOs hand back
	 * cached instances, so parts already loaded elsewhere keep their identity.
	 */
	void loadChildren()
	{
		// Synchronizing on the flag makes a second caller wait until the first load finishes.
		// Otherwise it could see the flag already true while the maps are still empty.
		synchronized (_haveLoadedChildren)
		{
			// The flag is set before the queries run. A load that fails with SQLException is
			// logged and not attempted again for this instance.
			if (!_haveLoadedChildren.getAndSet(true))
			{
				try
				{
					for (Section section : Section.getDao().queryForEq(Section.FOLIO, this))
					{
						section.associateFolio(this);
					}
					// A folio stored without a default section gets one here, versioned with the
					// folio's current server version.
					if (!_sections.containsKey(""))
					{
						SectionDescriptor sectionDescriptor = new SectionDescriptor();
						sectionDescriptor.serverVersion = _currentServerVersion;
						_sections.put("", _folioFactory.createSection(sectionDescriptor, this));
					}

					List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
					// Articles and other parts live in separate tables, and both are matched on
					// the same folio column.
					parts.addAll(Article.getDao().queryForEq(FolioPart.FOLIO, this));
					parts.addAll(OtherFolioPart.getDao().queryForEq(FolioPart.FOLIO, this));
					for (FolioPart<?> part : parts)
					{
						addPart(part);
						Section section = part.getSection();
						// A part is added to its section only if that section's map does not
						// already hold it, so the same part is not listed there twice.
						if (section != null && !section.getPartsMap().containsValue(part))
						{
							section.addPart(part);
						}
					}
					_articles.sort(new ArticleComparatorByIndex(isRightBinding()));
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections and parts of [%s]", this);
				}
			}
		}
	}

	/*
	 * PartGroup
	 */

	@Override
	public SignalingMap<String, FolioPart<?>> getPartsMap()
	{
		// Every children getter calls loadChildren first, so the first access to a database-read
		// folio runs the queries.
		loadChildren();
		return _parts;
	}

	/**
	 * Keyed by local storage id. An Article is also appended to the article list; callers re-sort.
	 */
	public void addPart(FolioPart<?> part)
	{
		// A second part with the same local storage id replaces the first in the map. The contains
		// check keeps any one Article from being listed twice.
		_parts.put(part.getLocalStorageId(), part);

		if (part instanceof Article && !_articles.contains(part))
		{
			_articles.add((Article) part);
		}
	}

	/**
	 * Removes only this exact instance, never another part stored under the same key.
	 */
	public void removePart(FolioPart<?> part)
	{
		// Iterates over a copy of the entries, so removing from _parts inside the loop does not
		// disturb the iteration.
		for (Map.Entry<String, FolioPart<?>> entry : new ArrayList<Map.Entry<String, FolioPart<?>>>(_parts.entrySet()))
		{
			if (entry.getValue() == part)
			{
				_parts.remove(entry.getKey());
			}
		}
		_articles.remove(part);
	}

	public SignalingArrayList<Article> getArticles()
	{
		loadChildren();
		return _articles;
	}

	/**
	 * Sections keyed by name; "" is the default section.
	 */
	public SignalingMap<String, Section> getSections()
	{
		loadChildren();
		return _sections;
	}

	void putSection(Section section)
	{
		// Replaces any section already stored under the same name, and does not trigger
		// loadChildren.
		_sections.put(section.getName(), section);
	}

	/*
	 * Updates
	 */

	/**
	 * Applies a descriptor. A null field means "unchanged"; an empty string does clear a value.
	 * Parts are merged by id: existing parts are updated, new ones are created unless the
	 * descriptor is updateOnly, and parts a full list no longer names are marked for deletion.
	 *
	 * @return true if anything changed
	 */
	public boolean updateWith(ModificationKey modificationKey, FolioDescriptor descriptor)
	{
		// The key is checked before anything is locked or changed, so a bad key leaves the folio
		// untouched.
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		// Without a folio-wide value, the articles' common orientations are used.
		SupportedOrientations orientations = (descriptor.orientation != null || descriptor.articleDescriptors == null)
				? descriptor.orientation : _folioDescriptorUtils.evaluateSupportedOrientations(descriptor);

		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		Queue<Object> oldCalculatedProperties;
		boolean serverVersionChanged = false;

		_writeLock.lock();
		try
		{
			// Ids are compared only when both are non-null, so a folio that has no id yet takes
			// the descriptor's id.
			if (descriptor.id != null && _id != null && !_id.equals(descriptor.id))
			{
				throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
			}

			// The calculated values are taken before any field changes, so getCalculatedChanges
			// can compare against them afterwards.
			oldCalculatedProperties = getCalculatedPropertyValues();

			_id = change(changes, ID, _id, descriptor.id);
			int oldServerVersion = _currentServerVersion;
			// A null descriptor version keeps the current one. serverVersionChanged then decides
			// whether updateSections must push the folio's version to its sections.
			_currentServerVersion = change(changes, CURRENT_SERVER_VERSION, _currentServerVersion, descriptor.serverVersion);
			serverVersionChanged = oldServerVersion != _currentServerVersion;
			_magazineTitle = change(changes, MAGAZINE_TITLE, _magazineTitle, descriptor.magazineTitle);
			_folioNumber = change(changes, FOLIO_NUMBER, _folioNumber, descriptor.folioNumber);
			_description = change(changes, DESCRIPTION, _description, descriptor.description);
			_storeDescription = change(changes, STORE_DESCRIPTION, _storeDescription, descriptor.storeDescription);
			_filter = change(changes, FILTER, _filter, descriptor.filter);
			_subpath = change(changes, SUBPATH, _subpath, descriptor.subpath);
			_productId = change(changes, PRODUCT_ID, _productId, descriptor.productId);
			_issueId = change(changes, ISSUE_ID, _issueId, descriptor.issueId);
			_price = change(changes, PRICE, _price, descriptor.price);
			_entitlementType = change(changes, ENTITLEMENT_TYPE, _entitlementType, descriptor.entitlementType);
			_subscriberId = change(changes, SUBSCRIBER_ID, _subscriberId, descriptor.subscriberId);
			_subscriberType = change(changes, SUBSCRIBER_TYPE, _subscriberType, descriptor.subscriberType);
			_issueTitle = change(changes, ISSUE_TITLE, _issueTitle, descriptor.issueTitle);
			_date = change(changes, DATE, _date, descriptor.date);
			_coverDate = change(changes, COVER_DATE, _coverDate, descriptor.coverDate);
			_lastUpdated = change(changes, LAST_UPDATED, _lastUpdated, descriptor.lastUpdated);
			_downloadSize = change(changes, DOWNLOAD_SIZE, _downloadSize, descriptor.downloadSize);
			_landscapePreviewVersion = change(changes, LANDSCAPE_PREVIEW_VERSION, _landscapePreviewVersion, descriptor.landscapePreviewVersion);
			_portraitPreviewVersion = change(changes, PORTRAIT_PREVIEW_VERSION, _portraitPreviewVersion, descriptor.portraitPreviewVersion);
			_isRightBinding = change(changes, IS_RIGHT_BINDING, _isRightBinding, descriptor.isRightBinding);
			_hasSections = change(changes, HAS_SECTIONS, _hasSections, descriptor.hasSections);
			_distributionState = change(changes, DISTRIBUTION_STATE, _distributionState, descriptor.distributionState);
			_orientations = change(changes, ORIENTATIONS, _orientations, orientations);
			_isFree = change(changes, IS_FREE, _isFree, descriptor.isFree);
			_formatVersion = change(changes, FORMAT_VERSION, _formatVersion, descriptor.formatVersion);
			_targetViewerVersion = change(changes, TARGET_VIEWER_VERSION, _targetViewerVersion, descriptor.targetViewerVersion);
			_targetDimensions = change(changes, TARGET_DIMENSIONS, _targetDimensions, descriptor.targetDimensions);

			if (!changes.isEmpty())
			{
				// Only marks the row as unpersisted; nothing is saved here, and persist has to be
				// called separately.
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		// Runs after the write lock is released. Sections are merged before parts, and the result
		// of each is kept even when no field changed.
		boolean childrenChanged = updateSections(descriptor, serverVersionChanged);
		childrenChanged |= updateParts(modificationKey, descriptor);

		// Only field changes are dispatched. A change to sections or parts alone sends no event
		// here but still makes the method return true.
		if (!changes.isEmpty())
		{
			// For example, if the entitlement type goes from null to a non-empty value on an
			// unowned paid folio, canPurchase flips to false and a CAN_PURCHASE change follows the
			// ENTITLEMENT_TYPE one.
			changes.addAll(getCalculatedChanges(oldCalculatedProperties));
			_changedSignal.dispatch(changes);
		}

		return !changes.isEmpty() || childrenChanged;
	}

	/**
	 * Returns newValue, recording a change, when it is non-null and differs; otherwise oldValue.
	 */
	private <V> V change(List<PropertyChange<Folio>> changes, String propertyName, V oldValue, V newValue)
	{
		// For example, an old download size of 100 with a descriptor value of 100 keeps 100 and
		// records nothing; a descriptor value of null also keeps 100.
		if (newValue != null && !newValue.equals(oldValue))
		{
			changes.add(new PropertyChange<Folio>(this, propertyName, oldValue, newValue));
			return newValue;
		}
		return oldValue;
	}

	/**
	 * Adds the sections the descriptor names and sets their versions. Without section descriptors
	 * every section follows the folio's version.
	 */
	private boolean updateSections(FolioDescriptor descriptor, boolean serverVersionChanged)
	{
		boolean changed = false;
		// With no section descriptors and no change of folio version there is nothing to merge.
		// Returning early also avoids loading the children.
		if (descriptor.sectionDescriptors.isEmpty() && !serverVersionChanged)
		{
			return changed;
		}
		// getSections runs loadChildren, and it returns the same map that _sections names below.
		SignalingMap<String, Section> sections = getSections();

		for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
		{
			// A section descriptor without a name addresses the default section "".
			String name = Strings.nullToEmpty(sectionDescriptor.name);
			Section section = sections.get(name);
			if (section == null)
			{
				// An updateOnly descriptor only updates sections that already exist; unknown names
				// are ignored.
				if (!descriptor.updateOnly)
				{
					_sections.put(name, _folioFactory.createSection(sectionDescriptor, this));
					changed = true;
				}
			}
			else if (sectionDescriptor.serverVersion != null && section.getCurrentServerVersion() != sectionDescriptor.serverVersion)
			{
				section.setCurrentServerVersion(sectionDescriptor.serverVersion);
				changed = true;
			}
		}

		// For example, a folio going from version 3 to 4 with no section descriptors sets every
		// section to 4. changed is reported even for sections already at 4.
		if (descriptor.sectionDescriptors.isEmpty() && serverVersionChanged)
		{
			for (Section section : sections.values())
			{
				section.setCurrentServerVersion(getCurrentServerVersion());
				changed = true;
			}
		}

		return changed;
	}

	private boolean updateParts(ModificationKey modificationKey, FolioDescriptor descriptor)
	{
		// A null or empty article list leaves the parts untouched, so it can never mark parts for
		// deletion.
		if (descriptor.articleDescriptors == null || descriptor.articleDescriptors.isEmpty())
		{
			return false;
		}

		boolean changed = false;
		Map<String, FolioPart<?>> partsById = new HashMap<String, FolioPart<?>>();
		// The existing parts are indexed by server id, not by the local storage id that keys
		// _parts, because descriptors carry server ids.
		for (FolioPart<?> part : getPartsMap().values())
		{
			partsById.put(part.getId(), part);
		}

		Set<String> ids = new HashSet<String>();
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
		{
			ids.add(articleDescriptor.id);
			FolioPart<?> part = partsById.get(articleDescriptor.id);
			if (part != null)
			{
				changed |= part.updateWith(modificationKey, articleDescriptor);
			}
			else if (!descriptor.updateOnly)
			{
				// New parts take the same HTMLResources-or-Article route as in the constructor.
				addPart(createPart(_folioFactory, articleDescriptor));
				changed = true;
			}
		}

		// A full list is the whole issue: a part it no longer names is gone from the server.
		if (!descriptor.updateOnly)
		{
			for (FolioPart<?> part : partsById.values())
			{
				// A part whose current server version is -1 is never marked, even when the
				// descriptor no longer names it.
				if (!ids.contains(part.getId()) && part.getCurrentServerVersion() != -1)
				{
					part.markForDeletion(modificationKey);
					changed = true;
				}
			}
		}

		if (changed)
		{
			// Sorted only when something changed, since updated indices or new articles can change
			// the order.
			_articles.sort(new ArticleComparatorByIndex(isRightBinding()));
		}

		return changed;
	}

	/**
	 * Returns the folio to "not downloaded": the folio, its sections and parts are uninstalled,
	 * the content and temp files are deleted and the reading position starts over.
	 */
	public void reset(ModificationKey modificationKey)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<File> filesToDelete = new ArrayList<File>();

		// Iterates over a copy of the parts. Each part gets installed false and installed version
		// -1, and its temp file and root are queued for deletion.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
		{
			part.setInstalled(modificationKey, false);
			part.setInstalledVersion(modificationKey, -1);
			if (part._tempFile != null)
			{
				filesToDelete.add(part._tempFile);
			}
			if (part._root != null)
			{
				filesToDelete.add(part._root);
			}
		}

		for (Section section : getSections().values())
		{
			section.setInstalled(modificationKey, false);
			section.setInstalledVersion(modificationKey, -1);
		}

		// The flags are cleared through their setters, so each change dispatches its own event
		// before any file is deleted.
		setViewable(modificationKey, false);
		setInstalled(modificationKey, false);
		setInstalledVersion(modificationKey, -1);

		_writeLock.lock();
		try
		{
			// Set directly under the lock, so no scroll-position signal is dispatched for the
			// reset.
			_scrollPosition = ScrollPosition.BEGINNING;
			if (_tempFile != null)
			{
				filesToDelete.add(_tempFile);
			}
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
		filesToDelete.add(getRoot());

		for (File file : filesToDelete)
		{
			// Only paths that exist are deleted. The folio's own root is the last entry in the
			// list.
			if (file.exists())
			{
				_fileUtils.recursiveDelete(file, null);
			}
		}

		try
		{
			// A failed persist is logged and not rethrown; by then the files have already been
			// deleted.
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s] after reset", this);
		}
	}

	/*
	 * Operations
	 */

	public Operation download()
	{
		// Each operation is created by the factory and started on the inherited executor. The
		// caller gets null when the start raises DoubleStartException.
		return startOperation(_operationFactory.createFolioDownload(this));
	}

	public Operation update()
	{
		return startOperation(_operationFactory.createFolioUpdate(this));
	}

	public Operation archive()
	{
		return startOperation(_operationFactory.createFolioArchive(this));
	}

	public Operation purchase(PurchasingActivity activity)
	{
		return startOperation(_operationFactory.createFolioPurchase(this, activity));
	}

	private Operation startOperation(Operation<?> operation)
	{
		try
		{
			operation.start(_executor);
			return operation;
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unable to start an operation on [%s]", this);
			return null;
		}
	}

	/**
	 * Raw, so callers can take it as the operation type they expect.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Operation getCurrentStateChangingOperation()
	{
		return super.getCurrentStateChangingOperation();
	}

	/*
	 * Calculated properties
	 */

	/**
	 * A folio that is not free needs an entitlement before it can be downloaded.
	 */
	@Override
	public boolean canDownload()
	{
		// For example, a free folio with a null entitlement type can be downloaded if the
		// superclass allows it, while a paid one with an empty entitlement type cannot.
		return super.canDownload() && (isFree() || !Strings.isNullOrEmpty(getEntitlementType()));
	}

	/**
	 * Purchasable when it is sold in the store and not yet owned.
	 */
	public boolean canPurchase()
	{
		// Evaluated before the read lock is taken.
		boolean canPurchase = isNewStateChangingOperationAllowed();

		_readLock.lock();
		try
		{
			// For example, a folio that is not installed, not free, has a null entitlement type
			// and a product id "p" gives true. Any non-empty entitlement type makes it false.
			return canPurchase && !_isInstalled && !_isFree && Strings.isNullOrEmpty(_entitlementType)
					&& !Strings.isNullOrEmpty(_productId);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * False when the folio asks for a newer viewer than this one.
	 */
	public boolean isCompatible()
	{
		Version targetViewerVersion = getTargetViewerVersion();
		// A folio with no target viewer version always counts as compatible, and so does one that
		// targets exactly VIEWER_VERSION.
		return targetViewerVersion == null || targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	/**
	 * canPurchase and isCompatible are queued after the superclass's values.
	 */
	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		// The order must match getCalculatedChanges: the superclass values come first and its own
		// override removes them before this class reads its two.
		Queue<Object> values = super.getCalculatedPropertyValues();
		values.add(canPurchase());
		values.add(isCompatible());
		return values;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
	{
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);

		// After the superclass has taken its values, canPurchase and isCompatible must still be
		// queued, in that order.
		if (oldValues.size() < 2)
		{
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}

		Object oldValue = oldValues.remove();
		if (((Boolean) oldValue).booleanValue() != canPurchase())
		{
			changes.add(new PropertyChange<Folio>(this, CAN_PURCHASE, oldValue, canPurchase()));
		}

		oldValue = oldValues.remove();
		if (((Boolean) oldValue).booleanValue() != isCompatible())
		{
			changes.add(new PropertyChange<Folio>(this, IS_COMPATIBLE, oldValue, isCompatible()));
		}

		return changes;
	}

	/**
	 * A key that opens the library also opens its folios.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey)
	{
		// Either key opens the folio, so operations holding the library's key can change it.
		return super.validateKey(modificationKey) || _libraryModel.validateKey(modificationKey);
	}

	/*
	 * Setters
	 */

	public void setViewable(ModificationKey modificationKey, boolean isViewable)
	{
		setFlag(modificationKey, IS_VIEWABLE, isViewable);
	}

	public void setInstantViewable(ModificationKey modificationKey, boolean isInstantViewable)
	{
		setFlag(modificationKey, IS_INSTANT_VIEWABLE, isInstantViewable);
	}

	private void setFlag(ModificationKey modificationKey, String propertyName, boolean value)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		boolean oldValue;
		_writeLock.lock();
		try
		{
			// Only two names are handled: any name other than IS_VIEWABLE is treated as
			// IS_INSTANT_VIEWABLE.
			oldValue = IS_VIEWABLE.equals(propertyName) ? _isViewable : _isInstantViewable;
			if (oldValue == value)
			{
				// An unchanged value returns before marking the row unpersisted, and finally still
				// unlocks; no event is sent.
				return;
			}
			if (IS_VIEWABLE.equals(propertyName))
			{
				_isViewable = value;
			}
			else
			{
				_isInstantViewable = value;
			}
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}

		// Dispatched after unlocking, so listeners may read the folio without waiting on the write
		// lock.
		_changedSignal.dispatch(PropertyChange.createList(this, propertyName, oldValue, value));
	}

	public void setDownloadEntitlementType(ModificationKey modificationKey, String downloadEntitlementType)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		String oldValue;
		_writeLock.lock();
		try
		{
			oldValue = _downloadEntitlementType;
			// Objects.equal accepts nulls, so setting null over null sends no event.
			if (Objects.equal(oldValue, downloadEntitlementType))
			{
				return;
			}
			_downloadEntitlementType = downloadEntitlementType;
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}

		_changedSignal.dispatch(PropertyChange.createList(this, DOWNLOAD_ENTITLEMENT_TYPE, oldValue, downloadEntitlementType));
	}

	/*
	 * Scroll position
	 */

	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			return _scrollPosition;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void setScrollPosition(ScrollPosition newScrollPosition, Object sender, boolean matchExactPosition)
	{
		ScrollPosition oldScrollPosition;
		// matchExactPosition forces a dispatch even when the position has not changed.
		boolean dispatch = matchExactPosition;

		_writeLock.lock();
		try
		{
			oldScrollPosition = _scrollPosition;
			if (!_scrollPosition.equals(newScrollPosition))
			{
				// A new position that is equal by equalsIntervalIndexWindow is stored without a
				// signal unless matchExactPosition was set.
				dispatch |= !_scrollPosition.equalsIntervalIndexWindow(newScrollPosition);
				_scrollPosition = newScrollPosition;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		if (dispatch)
		{
			// Needs postConstruct to have run, since the signal is created there.
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, newScrollPosition, sender));
		}
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		return _scrollPositionChangedSignal;
	}

	public void setScaleHtmlArticlesToFillDimension(Dimension dimension)
	{
		// Not locked, not persisted and no signal is dispatched.
		_scaleHtmlArticlesToFillDimension = dimension;
	}

	/*
	 * Persistence
	 */

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	static Dao<Folio, String> _dao = null;

	/**
	 * A single DAO is created lazily and shared by all Folios. It needs the statically injected
	 * _persistenceManager.
	 */
	public static Dao<Folio, String> getDao() throws SQLException
	{
		// The first call creates the DAO through the injected persistence manager, and later calls
		// reuse it.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	/**
	 * Also persists the loaded sections and parts; nothing else stores parts that are not
	 * downloaded yet.
	 */
	@Override
	public void persist() throws SQLException
	{
		super.persist();

		// Children are written only when they have been loaded. A database-read folio whose
		// children were never accessed saves just its own row.
		if (_haveLoadedChildren.get() && !_unpersisted.get())
		{
			for (Section section : new ArrayList<Section>(_sections.values()))
			{
				section.persist();
			}
			for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
			{
				part.persist();
			}
		}
	}

	/**
	 * Also removes the rows of the sections and parts.
	 */
	@Override
	public void unpersist() throws SQLException
	{
		// Collected through the loading getters before the folio's row goes, so rows of children
		// that were never accessed are also found and removed.
		List<Section> sections = new ArrayList<Section>(getSections().values());
		List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>(getPartsMap().values());

		super.unpersist();

		for (Section section : sections)
		{
			section.unpersist();
		}
		for (FolioPart<?> part : parts)
		{
			part.unpersist();
		}
	}

	/*
	 * Folio properties
	 */

	/**
	 * The server id, the key of the folio in the library.
	 */
	public String getId()
	{
		// Each getter reads under the read lock, so it never sees a field while updateWith or a
		// setter holds the write lock.
		_readLock.lock();
		try
		{
			return _id;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public long getDownloadSize()
	{
		_readLock.lock();
		try
		{
			return _downloadSize;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sum of the known uncompressed sizes of the parts.
	 */
	public long calculateUncompressedSize()
	{
		long size = 0;
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values()))
		{
			// Parts with a size of zero or below are skipped. For example, sizes 100, -1 and 50
			// sum to 150.
			if (part.getUncompressedSize() > 0)
			{
				size += part.getUncompressedSize();
			}
		}
		return size;
	}

	public String getMagazineTitle()
	{
		_readLock.lock();
		try
		{
			return _magazineTitle;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFolioNumber()
	{
		_readLock.lock();
		try
		{
			return _folioNumber;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getDescription()
	{
		_readLock.lock();
		try
		{
			return _description;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getStoreDescription()
	{
		_readLock.lock();
		try
		{
			return _storeDescription;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFilter()
	{
		_readLock.lock();
		try
		{
			return _filter;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubpath()
	{
		_readLock.lock();
		try
		{
			return _subpath;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getProductId()
	{
		_readLock.lock();
		try
		{
			return _productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getIssueId()
	{
		_readLock.lock();
		try
		{
			return _issueId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getPrice()
	{
		_readLock.lock();
		try
		{
			return _price;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getEntitlementType()
	{
		_readLock.lock();
		try
		{
			return _entitlementType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getDownloadEntitlementType()
	{
		_readLock.lock();
		try
		{
			return _downloadEntitlementType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberId()
	{
		_readLock.lock();
		try
		{
			return _subscriberId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberType()
	{
		_readLock.lock();
		try
		{
			return _subscriberType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getDate()
	{
		_readLock.lock();
		try
		{
			return _date;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Version getFormatVersion()
	{
		_readLock.lock();
		try
		{
			return _formatVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Version getTargetViewerVersion()
	{
		_readLock.lock();
		try
		{
			return _targetViewerVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public SupportedOrientations getSupportedOrientations()
	{
		_readLock.lock();
		try
		{
			return _orientations;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions()
	{
		_readLock.lock();
		try
		{
			return _targetDimensions;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getLandscapePreviewVersion()
	{
		_readLock.lock();
		try
		{
			return _landscapePreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion()
	{
		_readLock.lock();
		try
		{
			return _portraitPreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isFree()
	{
		_readLock.lock();
		try
		{
			return _isFree;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isRightBinding()
	{
		_readLock.lock();
		try
		{
			return _isRightBinding;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isViewable()
	{
		_readLock.lock();
		try
		{
			return _isViewable;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isInstantViewable()
	{
		_readLock.lock();
		try
		{
			return _isInstantViewable;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A folio with a subpath is a staged (not yet published) one.
	 */
	public boolean isStage()
	{
		// For example, a subpath that is null or "" gives false, and any other value gives true.
		return !Strings.isNullOrEmpty(getSubpath());
	}

	@Override
	public String toString()
	{
		// Reads the id through getId, so it takes the read lock.
		return "[Folio " + getId() + "]";
	}
}
