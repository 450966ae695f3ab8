/*
 * Holds one article of a folio as an OrmLite-mapped record. It is filled from an ArticleDescriptor
 * when created, or by OrmLite and postConstruct when loaded. Property reads take the read lock.
 * updateWith changes fields under the write lock, collects a PropertyChange for each difference,
 * and dispatches them once the lock is released. Tags, intents and other metadata have no column
 * of their own: persist serializes them into the collectionData blob, and postConstruct reads them
 * back in the same order. Scroll position has its own change signal, and every Article shares one
 * DAO, built lazily from the statically injected PersistenceManager.
 */
package com.telmevia.brochure.galapagos.model;

import android.net.Uri;
import android.util.Base64;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.library.operation.PartDownload;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.ArticleInstallationDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.telmevia.brochure.galapagos.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

/**
 * An actual folio part.
 */
@DatabaseTable
public class Article extends FolioPart<Article>
{
	/**
	 * The default manifest file name
	 */
	public static final String DEFAULT_MANIFEST = "Folio.xml";

	public static final String META_INF_DIRECTORY = "META-INF";

	// Column definitions
	public static final String SCROLL_POSITION = "articleScrollPosition";
	public static final String ORIENTATIONS = "orientations";
	public static final String PORTRAIT_PAGES = "portraitPages";
	public static final String LANDSCAPE_PAGES = "landscapePages";
	public static final String PORTRAIT_TILES = "portraitTiles";
	public static final String PORTRAIT_LAYOUT_POLICY = "portraitLayoutPolicy";
	public static final String PORTRAIT_SMOOTHSCROLLING = "portraitSmoothScrolling";
	public static final String LANDSCAPE_TILES = "landscapeTiles";
	public static final String LANDSCAPE_LAYOUT_POLICY = "landscapeLayoutPolicy";
	public static final String LANDSCAPE_SMOOTHSCROLLING = "landscapeSmoothScrolling";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String AUTHOR = "author";
	public static final String KICKER = "kicker";
	public static final String HAS_PHOTO = "hasPhoto";
	public static final String HAS_VIDEO = "hasVideo";
	public static final String HAS_AUDIO = "hasAudio";
	public static final String HAS_SLIDESHOW = "hasSlideshow";
	public static final String IS_ADVERTISEMENT = "isAdvertisement";
	public static final String HIDE_FROM_TOC = "hideFromToc";
	public static final String TARGET_DIMENSIONS = "targetDimensions";
	public static final String FORMAT_VERSION = "formatVersion";
	public static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
	public static final String PORTRAIT_THUMBNAIL = "portraitThumbnail";
	public static final String LANDSCAPE_THUMBNAIL = "landscapeThumbnail";
	public static final String TOC_THUMBNAIL = "tocThumbnail";
	public static final String LAST_UPDATED = "lastUpdated";
	public static final String ALWAYS_DISPLAY_OVERLAYS = "alwaysDisplayOverlays";
	public static final String ENABLE_ZOOMING = "enableZooming";
	public static final String IS_ARTICLE_MANIFEST_LOADED = "isArticleManifestLoaded";
	public static final String TAGS = "tags";
	public static final String INDEX = "index";
	public static final String INTENTS = "intents";
	public static final String COLLECTION_DATA = "collectionData";
	public static final String OTHER_METADATA = "otherMetadata";
	public static final String IS_TRUSTED_CONTENT = "isTrustedContent";

	/**
	 * Assigned by Article$$StaticInjection.inject. getDao dereferences it, so static injection has
	 * to run before the first DAO is requested.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Set per instance by Article$$InjectAdapter.injectMembers, together with _operationFactory,
	 * before the FolioPart members are injected.
	 */
	@Inject
	FolioFactory _folioFactory;

	/**
	 * Used by createDownload to build this Article's download operation.
	 */
	@Inject
	OperationFactory _operationFactory;

	/**
	 * Stored as a serialized blob. It starts at BEGINNING so that the equals call in
	 * setScrollPosition always has a non-null receiver.
	 */
	@DatabaseField(columnName = SCROLL_POSITION, dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/*
	 * Property Fields
	 */
	@DatabaseField(columnName = ORIENTATIONS)
	private SupportedOrientations _orientations = null;

	@DatabaseField(columnName = TITLE)
	private String _title = null;

	@DatabaseField(columnName = DESCRIPTION, dataType = DataType.LONG_STRING)
	private String _description = null;

	@DatabaseField(columnName = AUTHOR)
	private String _author = null;

	@DatabaseField(columnName = KICKER)
	private String _kicker = null;

	@DatabaseField(columnName = HAS_PHOTO)
	private boolean _hasPhoto = false;

	@DatabaseField(columnName = HAS_VIDEO)
	private boolean _hasVideo = false;

	@DatabaseField(columnName = HAS_AUDIO)
	private boolean _hasAudio = false;

	@DatabaseField(columnName = HAS_SLIDESHOW)
	private boolean _hasSlideshow = false;

	@DatabaseField(columnName = IS_ADVERTISEMENT)
	private boolean _isAdvertisement = false;

	@DatabaseField(columnName = HIDE_FROM_TOC)
	private boolean _hideFromToc = false;

	/**
	 * Stays -1 for an Article built by the no-argument constructor whose row does not supply a
	 * value.
	 */
	@DatabaseField(columnName = PORTRAIT_PAGES)
	private int _portraitPages = -1;

	@DatabaseField(columnName = LANDSCAPE_PAGES)
	private int _landscapePages = -1;

	/**
	 * Not persisted. An Article reloaded from the database starts with both tile lists null, so
	 * isArticleManifestLoaded reports false until updateWith supplies tiles.
	 */
	private List<Tile> _portraitTiles = null;

	/**
	 * Like the tile lists, both layout policies live only in memory and are lost on reload.
	 */
	private LayoutType _portraitLayoutPolicy = null;

	@DatabaseField(columnName = PORTRAIT_SMOOTHSCROLLING)
	private boolean _isPortraitSmoothscrolling = false;

	private List<Tile> _landscapeTiles = null;

	private LayoutType _landscapeLayoutPolicy = null;

	@DatabaseField(columnName = LANDSCAPE_SMOOTHSCROLLING)
	private boolean _isLandscapeSmoothscrolling = false;

	/**
	 * SERIALIZABLE columns store these objects as Java-serialized bytes rather than as individual
	 * columns.
	 */
	@DatabaseField(columnName = TARGET_DIMENSIONS, dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions = null;

	@DatabaseField(columnName = FORMAT_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;

	@DatabaseField(columnName = TARGET_VIEWER_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion = null;

	@DatabaseField(columnName = PORTRAIT_THUMBNAIL)
	private String _portraitThumbnail = null;

	@DatabaseField(columnName = LANDSCAPE_THUMBNAIL)
	private String _landscapeThumbnail = null;

	@DatabaseField(columnName = TOC_THUMBNAIL)
	private String _tocThumbnail = null;

	@DatabaseField(columnName = LAST_UPDATED)
	private Date _lastUpdated = null;

	/**
	 * The only flag here that defaults to true, so an Article with no stored or supplied value
	 * shows overlays.
	 */
	@DatabaseField(columnName = ALWAYS_DISPLAY_OVERLAYS)
	private boolean _alwaysDisplayOverlays = true;

	@DatabaseField(columnName = ENABLE_ZOOMING)
	private boolean _enableZooming = false;

	@DatabaseField(columnName = IS_TRUSTED_CONTENT)
	private boolean _isTrustedContent = false;

	/**
	 * Holds the Base64 text of three Java-serialized objects: tags, then intents, then other
	 * metadata. persist writes it and postConstruct reads it. An empty string means postConstruct
	 * has nothing to restore.
	 */
	@DatabaseField(columnName = COLLECTION_DATA, dataType = DataType.LONG_STRING)
	private String _collectionData = "";	

	/**
	 * These three collections have no column and survive storage only through _collectionData.
	 */
	private ArrayList<String> _tags = null;
	private ArrayList<String> _intents = null;
	private HashMap<String, String> _otherMetadata = null;

	/**
	 * The index of the Article in its Section
	 */
	@DatabaseField(columnName = INDEX)
	private int _index = 0;
	
	/**
	 * OrmLite requires this constructor be present but it doesn't have to be public
	 */
	Article()
	{
		// OrmLite uses this constructor and then sets column fields by reflection. Non-column
		// state such as the collections and the scroll signal is filled in by postConstruct.
		super();
	}

	/**
	 * Constructs a new Article Folio part loaded with the properties from the provided descriptor.
	 *
	 * @param descriptor
	 *            The descriptor to load the Article part with.
	 * @param folio
	 *            The Folio this Article part is associated to.
	 */
	public Article(ArticleDescriptor descriptor, Folio folio)
	{
		super(NEW_INSTANCE);

		// The folio is stored first and then checked, so a null folio fails before any descriptor
		// field is read.
		_folio = folio;

		if (_folio == null)
		{
			throw new IllegalArgumentException("A valid Folio must be provided for all new Articles");
		}

		// createArticleInstallationDescriptor later refuses an Article whose id is null, and
		// updateWith calls equals on this id.
		_id = descriptor.id;

		_serverId = descriptor.serverId;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_downloadSize = safeAssign(descriptor.downloadSize);
		_uncompressedSize = safeAssign(descriptor.uncompressedSize);
		_md5 = descriptor.md5;
		// Keeps the priority inherited from FolioPart when the descriptor gives none.
		_downloadPriority = (descriptor.downloadPriority != null) ? descriptor.downloadPriority : _downloadPriority;

		_portraitPages = safeAssign(descriptor.portraitPages);
		_landscapePages = safeAssign(descriptor.landscapePages);
		_orientations = descriptor.orientations;
		_portraitTiles = descriptor.portraitTiles;
		_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
		_isPortraitSmoothscrolling = safeAssign(descriptor.isPortraitSmoothscrolling);
		_landscapeTiles = descriptor.landscapeTiles;
		_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
		_isLandscapeSmoothscrolling = safeAssign(descriptor.isLandscapeSmoothscrolling);

		_title = descriptor.title;
		_description = descriptor.description;
		_author = descriptor.author;
		_kicker = descriptor.kicker;
		_hasPhoto = safeAssign(descriptor.hasPhoto);
		_hasVideo = safeAssign(descriptor.hasVideo);
		_hasAudio = safeAssign(descriptor.hasAudio);
		_hasSlideshow = safeAssign(descriptor.hasSlideshow);
		_isAdvertisement = safeAssign(descriptor.isAdvertisement);
		_hideFromToc = safeAssign(descriptor.hideFromToc);
		_targetDimensions = descriptor.targetDimensions;
		_formatVersion = descriptor.formatVersion;
		_targetViewerVersion = descriptor.targetViewerVersion;
		_portraitThumbnail = descriptor.portraitThumbnail;
		_landscapeThumbnail = descriptor.landscapeThumbnail;
		_tocThumbnail = descriptor.tocThumbnail;
		_lastUpdated = descriptor.lastUpdated;
		_alwaysDisplayOverlays = safeAssign(descriptor.alwaysDisplayOverlays);
		_enableZooming = safeAssign(descriptor.enableZooming);

		_tags = descriptor.tags;
		_intents = descriptor.intents;
		_otherMetadata = descriptor.otherMetadata;

		_index = safeAssign(descriptor.index);
		
		_isTrustedContent = safeAssign(descriptor.isTrustedContent);

		// A named section is looked up in the folio's section map. Without a name, the entry
		// stored under the empty-string key is used. Both calls pass true as the second argument,
		// whereas updateWith passes false.
		if (descriptor.section != null)
		{
			associateSection(_getFolio().getSections().get(descriptor.section), true);
		}
		else
		{
			associateSection(_getFolio().getSections().get(""), true);
		}

		// Only a supplied root is kept. Otherwise getRoot derives one on first use.
		if (descriptor.root != null)
		{
			_root = descriptor.root;
		}
	}

	@Override
	public void postConstruct()
	{
		// Registers this instance under Article.class before the superclass's own
		// post-construction step runs.
		addToCache(Article.class);
		super.postConstruct();

		// The signal is created here, not in a constructor, so getScrollPositionChangedSignal
		// returns null until postConstruct has run.
		_scrollPositionChangedSignal = _signalFactory.createSignal();

		// Reads happen in the same order persist writes them. If a read fails partway, the fields
		// read before it keep their restored values. For example, if reading intents throws, _tags
		// is already restored while _intents and _otherMetadata keep their prior values.
		if (_collectionData.length()>0)
		{
			// Extract complex collections from serialized blob 
			try {
				// Base64.DEFAULT matches the flag persist uses when encoding.
				byte[] bytes = Base64.decode(_collectionData, Base64.DEFAULT);			
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				_tags = (ArrayList<String>) in.readObject();
				_intents = (ArrayList<String>) in.readObject();
				_otherMetadata = (HashMap<String, String>) in.readObject();
				in.close();
			}
			catch(StreamCorruptedException e)
			{
				// StreamCorruptedException is a subclass of IOException, so Java requires it to be
				// caught before the broader IOException clause.
				DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
			}
			catch (IOException e) {
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
			} 
			catch (ClassNotFoundException e) {
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field contained unknown classes");
			}
		}
	}

	/**
	 * A null field in the descriptor means "leave unchanged", so this method can never clear a
	 * value to null. Example: current title "A", descriptor title "B" and everything else null
	 * gives one TITLE change from A to B, plus any calculated changes. _persisted is cleared, the
	 * signal fires once with that list, and the method returns true.
	 */
	@Override
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor)
	{
		// Local variable to determine if property has changed
		boolean hasModification = false;
		// Set only when the section actually changes. The finally block then calls
		// updateSectionParts on the section the Article left.
		Section oldSection = null;
		String oldSectionName = "";
		Queue<Object> oldCalculatedProperties;

		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		// Get the previous section
		Section currentSection = _getSection();
		// With no current section the name is "", so a descriptor naming "" is not treated as a
		// section change.
		oldSectionName = (currentSection != null) ? currentSection.getName() : "";

		// Get the folio's section manifest. We will need it to get the Section references to associate the
		// Articles to
		SignalingMap<String, Section> sectionManifest = _getFolio().getSections();

		// Changes we are going to add
		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();

		// Acquire write lock
		_writeLock.lock();

		try
		{
			// Get old calculated properties, and validate that the provided
			// descriptor can be used to modify the existing object.

			oldCalculatedProperties = getCalculatedPropertyValues();

			// This check runs before any field is touched, so on a mismatch the finally block only
			// releases the lock.
			if (!this._id.equals(descriptor.id))
			{
				throw new IllegalArgumentException(
						"An Article cannot be updated with an ArticleDescriptor that has a different ID");
			}

			// Each block below follows the same pattern: it compares only when the descriptor
			// supplies a value, records the old and new values, and then assigns. Primitive fields
			// are compared by unboxing, reference fields with equals.
			if (descriptor.index != null && _index != descriptor.index)
			{
				changes.add(new PropertyChange<Article>(this, Article.INDEX, _index, descriptor.index));
				_index = descriptor.index;
			}

			// A null _serverId counts as different, so the first non-null value from a descriptor
			// is always recorded.
			if (descriptor.serverId != null && (_serverId == null || !_serverId.equals(descriptor.serverId)))
			{
				changes.add(new PropertyChange<Article>(this, "serverId", _serverId, descriptor.serverId));
				_serverId = descriptor.serverId;
			}

			if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion)
			{
				changes.add(new PropertyChange<Article>(this, "currentServerVersion",
						_currentServerVersion, descriptor.serverVersion));
				_currentServerVersion = descriptor.serverVersion;
			}

			if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize)
			{
				changes.add(new PropertyChange<Article>(this, "downloadSize", _downloadSize, descriptor.downloadSize));
				_downloadSize = descriptor.downloadSize.intValue();
			}

			if (descriptor.uncompressedSize != null && _uncompressedSize != descriptor.uncompressedSize)
			{
				changes.add(new PropertyChange<Article>(this, "uncompressedSize", _uncompressedSize,
						descriptor.uncompressedSize));
				_uncompressedSize = descriptor.uncompressedSize.intValue();
			}

			if (descriptor.md5 != null && (_md5 == null || !_md5.equals(descriptor.md5)))
			{
				changes.add(new PropertyChange<Article>(this, "md5", _md5, descriptor.md5));
				_md5 = descriptor.md5;
			}

			if (descriptor.orientations != null
					&& (_orientations == null || !_orientations.equals(descriptor.orientations)))
			{
				changes.add(new PropertyChange<Article>(this, Article.ORIENTATIONS, _orientations,
						descriptor.orientations));
				_orientations = descriptor.orientations;
			}

			if (descriptor.title != null && (_title == null || !_title.equals(descriptor.title)))
			{
				changes.add(new PropertyChange<Article>(this, Article.TITLE, _title, descriptor.title));
				_title = descriptor.title;
			}

			if (descriptor.description != null && (_description == null || !_description.equals(descriptor.description)))
			{
				changes.add(new PropertyChange<Article>(this, Article.DESCRIPTION, _description,
						descriptor.description));
				_description = descriptor.description;
			}

			if (descriptor.author != null && (_author == null || !_author.equals(descriptor.author)))
			{
				changes.add(new PropertyChange<Article>(this, Article.AUTHOR, _author, descriptor.author));
				_author = descriptor.author;
			}

			if (descriptor.kicker != null && (_kicker == null || !_kicker.equals(descriptor.kicker)))
			{
				changes.add(new PropertyChange<Article>(this, Article.KICKER, _kicker, descriptor.kicker));
				_kicker = descriptor.kicker;
			}

			if (descriptor.hasPhoto != null && _hasPhoto != descriptor.hasPhoto)
			{
				changes.add(new PropertyChange<Article>(this, Article.HAS_PHOTO, _hasPhoto, descriptor.hasPhoto));
				_hasPhoto = descriptor.hasPhoto;
			}

			if (descriptor.hasAudio != null && _hasAudio != descriptor.hasAudio)
			{
				changes.add(new PropertyChange<Article>(this, Article.HAS_AUDIO, _hasAudio, descriptor.hasAudio));
				_hasAudio = descriptor.hasAudio;
			}

			if (descriptor.hasSlideshow != null && _hasSlideshow != descriptor.hasSlideshow)
			{
				changes.add(new PropertyChange<Article>(this, Article.HAS_SLIDESHOW, _hasSlideshow,
						descriptor.hasSlideshow));
				_hasSlideshow = descriptor.hasSlideshow;
			}

			if (descriptor.hasVideo != null && _hasVideo != descriptor.hasVideo)
			{
				changes.add(new PropertyChange<Article>(this, Article.HAS_VIDEO, _hasVideo, descriptor.hasVideo));
				_hasVideo = descriptor.hasVideo;
			}

			if (descriptor.isAdvertisement != null && _isAdvertisement != descriptor.isAdvertisement)
			{
				changes.add(new PropertyChange<Article>(this, Article.IS_ADVERTISEMENT, _isAdvertisement,
						descriptor.isAdvertisement));
				_isAdvertisement = descriptor.isAdvertisement;
			}

			if (descriptor.hideFromToc != null && _hideFromToc != descriptor.hideFromToc)
			{
				changes.add(new PropertyChange<Article>(this, Article.HIDE_FROM_TOC, _hideFromToc,
						descriptor.hideFromToc));
				_hideFromToc = descriptor.hideFromToc;
			}

			if (descriptor.downloadPriority != null
					&& (_downloadPriority == null || !_downloadPriority.equals(descriptor.downloadPriority)))
			{
				changes.add(new PropertyChange<Article>(this, "downloadPriority", _downloadPriority,
						descriptor.downloadPriority));
				_downloadPriority = descriptor.downloadPriority;
			}

			if (descriptor.portraitPages != null && _portraitPages != descriptor.portraitPages)
			{
				changes.add(new PropertyChange<Article>(this, Article.PORTRAIT_PAGES, _portraitPages,
						descriptor.portraitPages));
				_portraitPages = descriptor.portraitPages;
			}

			if (descriptor.landscapePages != null && _landscapePages != descriptor.landscapePages)
			{
				changes.add(new PropertyChange<Article>(this, Article.LANDSCAPE_PAGES, _landscapePages,
						descriptor.landscapePages));
				_landscapePages = descriptor.landscapePages;
			}

			// oldSectionName was captured before the lock was taken. The section is re-associated
			// here, under the lock, while the old section's parts are updated only after the lock
			// is released.
			if (descriptor.section != null && !oldSectionName.equals(descriptor.section))
			{
				// Whoops changed sections, so notify Section collections of
				// the change
				Section newSection = sectionManifest.get(descriptor.section);

				associateSection(newSection, false);

				changes.add(new PropertyChange<Article>(this, "section", currentSection, newSection));
				oldSection = currentSection;
			}

			// List.equals compares element by element, so a new list with the same tiles records
			// no change.
			if (descriptor.portraitTiles != null
					&& (_portraitTiles == null || !_portraitTiles.equals(descriptor.portraitTiles)))
			{
				changes.add(new PropertyChange<Article>(this, Article.PORTRAIT_TILES, _portraitTiles,
						descriptor.portraitTiles));
				_portraitTiles = descriptor.portraitTiles;
			}

			if (descriptor.portraitLayoutPolicy != null
					&& (_portraitLayoutPolicy == null || !_portraitLayoutPolicy.equals(descriptor.portraitLayoutPolicy)))
			{
				changes.add(new PropertyChange<Article>(this, Article.PORTRAIT_LAYOUT_POLICY, _portraitLayoutPolicy,
						descriptor.portraitLayoutPolicy));
				_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
			}

			if (descriptor.isPortraitSmoothscrolling != null
					&& _isPortraitSmoothscrolling != descriptor.isPortraitSmoothscrolling)
			{
				changes.add(new PropertyChange<Article>(this, Article.PORTRAIT_SMOOTHSCROLLING,
						_isPortraitSmoothscrolling, descriptor.isPortraitSmoothscrolling));
				_isPortraitSmoothscrolling = descriptor.isPortraitSmoothscrolling;
			}

			if (descriptor.landscapeTiles != null
					&& (_landscapeTiles == null || !_landscapeTiles.equals(descriptor.landscapeTiles)))
			{
				changes.add(new PropertyChange<Article>(this, Article.LANDSCAPE_TILES, _landscapeTiles,
						descriptor.landscapeTiles));
				_landscapeTiles = descriptor.landscapeTiles;
			}

			if (descriptor.landscapeLayoutPolicy != null
					&& (_landscapeLayoutPolicy == null || !_landscapeLayoutPolicy
							.equals(descriptor.landscapeLayoutPolicy)))
			{
				changes.add(new PropertyChange<Article>(this, Article.LANDSCAPE_LAYOUT_POLICY, _landscapeLayoutPolicy,
						descriptor.landscapeLayoutPolicy));
				_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
			}

			if (descriptor.isLandscapeSmoothscrolling != null
					&& _isLandscapeSmoothscrolling != descriptor.isLandscapeSmoothscrolling)
			{
				changes.add(new PropertyChange<Article>(this, Article.LANDSCAPE_SMOOTHSCROLLING,
						_isLandscapeSmoothscrolling, descriptor.isLandscapeSmoothscrolling));
				_isLandscapeSmoothscrolling = descriptor.isLandscapeSmoothscrolling;
			}

			if (descriptor.targetDimensions != null
					&& (_targetDimensions == null || !_targetDimensions.equals(descriptor.targetDimensions)))
			{
				changes.add(new PropertyChange<Article>(this, Article.TARGET_DIMENSIONS, _targetDimensions,
						descriptor.targetDimensions));
				_targetDimensions = descriptor.targetDimensions;
			}

			if (descriptor.formatVersion != null
					&& (_formatVersion == null || !_formatVersion.equals(descriptor.formatVersion)))
			{
				changes.add(new PropertyChange<Article>(this, Article.FORMAT_VERSION, _formatVersion,
						descriptor.formatVersion));
				_formatVersion = descriptor.formatVersion;
			}

			if (descriptor.targetViewerVersion != null
					&& (_targetViewerVersion == null || !_targetViewerVersion.equals(descriptor.targetViewerVersion)))
			{
				changes.add(new PropertyChange<Article>(this, Article.TARGET_VIEWER_VERSION, _targetViewerVersion,
						descriptor.targetViewerVersion));
				_targetViewerVersion = descriptor.targetViewerVersion;
			}

			if (descriptor.portraitThumbnail != null
					&& (_portraitThumbnail == null || !_portraitThumbnail.equals(descriptor.portraitThumbnail)))
			{
				changes.add(new PropertyChange<Article>(this, Article.PORTRAIT_THUMBNAIL, _portraitThumbnail,
						descriptor.portraitThumbnail));
				_portraitThumbnail = descriptor.portraitThumbnail;
			}

			if (descriptor.landscapeThumbnail != null
					&& (_landscapeThumbnail == null || !_landscapeThumbnail.equals(descriptor.landscapeThumbnail)))
			{
				changes.add(new PropertyChange<Article>(this, Article.LANDSCAPE_THUMBNAIL, _landscapeThumbnail,
						descriptor.landscapeThumbnail));
				_landscapeThumbnail = descriptor.landscapeThumbnail;
			}

			if (descriptor.tocThumbnail != null
					&& (_tocThumbnail == null || !_tocThumbnail.equals(descriptor.tocThumbnail)))
			{
				changes.add(new PropertyChange<Article>(this, "tocThumbnail", _tocThumbnail, descriptor.tocThumbnail));
				_tocThumbnail = descriptor.tocThumbnail;
			}

			if (descriptor.lastUpdated != null && (_lastUpdated == null || !_lastUpdated.equals(descriptor.lastUpdated)))
			{
				changes.add(new PropertyChange<Article>(this, Article.LAST_UPDATED, _lastUpdated,
						descriptor.lastUpdated));
				_lastUpdated = descriptor.lastUpdated;
			}

			if (descriptor.alwaysDisplayOverlays != null
					&& _alwaysDisplayOverlays != descriptor.alwaysDisplayOverlays)
			{
				changes.add(new PropertyChange<Article>(this, Article.ALWAYS_DISPLAY_OVERLAYS,
						_alwaysDisplayOverlays, descriptor.alwaysDisplayOverlays));
				_alwaysDisplayOverlays = descriptor.alwaysDisplayOverlays;
			}

			if (descriptor.enableZooming != null && _enableZooming != descriptor.enableZooming)
			{
				changes.add(new PropertyChange<Article>(this, Article.ENABLE_ZOOMING, _enableZooming,
						descriptor.enableZooming));
				_enableZooming = descriptor.enableZooming;
			}
			
			// Tags, intents and other metadata are compared by value. A change only clears
			// _persisted; the blob itself is rebuilt later by persist.
			if (descriptor.tags != null && (_tags == null || !_tags.equals(descriptor.tags)))
			{
				changes.add(new PropertyChange<Article>(this, Article.TAGS, _tags, descriptor.tags));
				_tags = descriptor.tags;
			}
			
			if (descriptor.intents != null && (_intents == null || !_intents.equals(descriptor.intents)))
			{
				changes.add(new PropertyChange<Article>(this, Article.INTENTS, _intents, descriptor.intents));
				_intents = descriptor.intents;
			}
			
			if (descriptor.otherMetadata != null && (_otherMetadata == null || !_otherMetadata.equals(descriptor.otherMetadata)))
			{
				changes.add(new PropertyChange<Article>(
						this, Article.OTHER_METADATA, _otherMetadata, descriptor.otherMetadata));
				_otherMetadata = descriptor.otherMetadata;
			}
			
			if (descriptor.isTrustedContent != null && _isTrustedContent != descriptor.isTrustedContent)
			{
				changes.add(new PropertyChange<Article>(this, Article.IS_TRUSTED_CONTENT, _isTrustedContent,
						descriptor.isTrustedContent));
				_isTrustedContent = descriptor.isTrustedContent;
			}


			// Check to see if we need to update the persistence model
			if (!changes.isEmpty())
			{
				hasModification = true;
				_persisted.set(false);

				// Add calculated properties to changes
				changes.addAll(getCalculatedChanges(oldCalculatedProperties));
			}
		}
		finally
		{
			// The finally block runs even if an exception escapes, so changes applied before that
			// point are still dispatched. The section update and the signal both run after unlock,
			// so subscribers that call the read-locked getters do not run while the write lock is
			// held.
			_writeLock.unlock();

			if (oldSection != null)
			{
				updateSectionParts(oldSection);
			}

			// Send out the changed signal
			if (!changes.isEmpty())
			{
				_changedSignal.dispatch(changes);
			}
		}

		// Return if the property was modified
		return hasModification;
	}

	/**
	 * The section name is read before the read lock is taken. Tiles, the TOC thumbnail, target
	 * dimensions, both versions, intents and other metadata are not copied in either case.
	 */
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean forLocalArticle)
	{
		// Local variables
		ArticleInstallationDescriptor descriptor = null;

		// Name of the current section, if any
		String section = (_getSection() != null) ? _getSection().getName() : null;

		// Acquire read lock
		_readLock.lock();

		try
		{
			// The check sits inside the try, so the read lock is released even when this throws.
			if (this._id == null)
			{
				throw new IllegalArgumentException("Invalid article because its ID is null");
			}

			// Populate descriptor
			descriptor = new ArticleInstallationDescriptor();

			descriptor.id = this._id;
			descriptor.serverId = this._serverId;
			descriptor.serverVersion = this._currentServerVersion;
			descriptor.downloadSize = this._downloadSize;
			descriptor.uncompressedSize = this._uncompressedSize;
			descriptor.md5 = this._md5;
			descriptor.downloadPriority = this._downloadPriority;
			descriptor.orientations = this._orientations;
			descriptor.portraitLayoutPolicy = this._portraitLayoutPolicy;
			descriptor.isPortraitSmoothscrolling = this._isPortraitSmoothscrolling;
			descriptor.landscapeLayoutPolicy = this._landscapeLayoutPolicy;
			descriptor.isLandscapeSmoothscrolling = this._isLandscapeSmoothscrolling;
			descriptor.title = this._title;
			descriptor.author = this._author;
			descriptor.hasPhoto = this._hasPhoto;
			descriptor.hasVideo = this._hasVideo;
			descriptor.hasAudio = this._hasAudio;
			descriptor.hasSlideshow = this._hasSlideshow;
			descriptor.isAdvertisement = this._isAdvertisement;
			descriptor.hideFromToc = this._hideFromToc;
			descriptor.lastUpdated = this._lastUpdated;
			descriptor.section = section;
			descriptor.index = this._index;
			descriptor.kicker = this._kicker;
			descriptor.description = this._description;
			// This assigns the same list object, so the descriptor and the Article share one tags
			// list.
			descriptor.tags = this._tags;
			descriptor.isTrustedContent = this._isTrustedContent;

			// Add in extra fields if the descriptor is for a local Article
			if (forLocalArticle)
			{
				// Uses the field, not getRoot, so the root is null here if it was never supplied
				// or derived.
				descriptor.root = this._root;
				descriptor.portraitPages = this._portraitPages;
				descriptor.landscapePages = this._landscapePages;
				descriptor.portraitThumbnail = this._portraitThumbnail;
				descriptor.landscapeThumbnail = this._landscapeThumbnail;
				descriptor.enableZooming = this._enableZooming;
				descriptor.alwaysDisplayOverlays = this._alwaysDisplayOverlays;
				descriptor.installedVersion = this._installedVersion;
				descriptor.isInstalled = this._isInstalled;
				descriptor.localStorageId = this._localStorageId;
			}
			
		}
		finally
		{
			// Release read lock
			_readLock.unlock();
		}

		return descriptor;
	}

	/**
	 * The manifest-loaded flag is appended after the superclass's values. getCalculatedChanges
	 * expects it to be the next entry once the superclass has taken its own entries from the
	 * queue.
	 */
	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		Queue<Object> values = super.getCalculatedPropertyValues();

		values.add(isArticleManifestLoaded());

		return values;
	}

	@Override
	protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> oldValues)
	{
		List<PropertyChange<Article>> changes = super.getCalculatedChanges(oldValues);

		// An empty queue, or a null at its head, means the snapshot did not come from
		// getCalculatedPropertyValues, and the method throws.
		if (((Boolean) oldValues.peek()) != null)
		{
			boolean isArticleManifestLoaded = isArticleManifestLoaded();
			Object tileLoaded = oldValues.remove();

			// Only a flip adds a change. For example, a snapshot of false that is now true adds
			// IS_ARTICLE_MANIFEST_LOADED from false to true.
			if (((Boolean) tileLoaded).booleanValue() != isArticleManifestLoaded)
			{
				changes.add(new PropertyChange<Article>(this, Article.IS_ARTICLE_MANIFEST_LOADED, tileLoaded,
						isArticleManifestLoaded));
			}
		}
		else
		{
			// We should never get here
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}

		return changes;
	}

	/**
	 * Derived once as the folio root joined with the local storage id, then cached. A later change
	 * to the folio's root or the storage id does not affect it.
	 */
	@Override
	public File getRoot()
	{
		if (_root == null)
			_root = new File(_getFolio().getRoot(), getLocalStorageId());
		return _root;
	}

	/*
	 * Article properties
	 */

	/**
	 * Returns the index of the Article in its Section
	 * @return The index of the Article in its Section
	 */
	public int getIndex()
	{
		// Each getter holds the read lock only while reading one field. Collection getters return
		// the stored object itself, so a caller's changes to it bypass the lock and the change
		// signal.
		_readLock.lock();

		try
		{
			return _index;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The orientations that this Article supports.
	 */
	public SupportedOrientations getOrientations()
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

	/**
	 * The title of the Article.
	 */
	public String getTitle()
	{
		_readLock.lock();

		try
		{
			return _title;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The description of the Article.
	 */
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

	/**
	 * The author of the Article.
	 */
	public String getAuthor()
	{
		_readLock.lock();

		try
		{
			return _author;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The kicker of the Article.
	 */
	public String getKicker()
	{
		_readLock.lock();

		try
		{
			return _kicker;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if the Article contains standalone photos, false otherwise.
	 */
	public boolean hasPhoto()
	{
		_readLock.lock();

		try
		{
			return _hasPhoto;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if the Article contains one or more videos, false otherwise.
	 */
	public boolean hasVideo()
	{
		_readLock.lock();

		try
		{
			return _hasVideo;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if the Article contains audio, false otherwise.
	 */
	public boolean hasAudio()
	{
		_readLock.lock();

		try
		{
			return _hasAudio;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if the Article contains one or more slideshows, false otherwise.
	 */
	public boolean hasSlideshow()
	{
		_readLock.lock();

		try
		{
			return _hasSlideshow;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if the Article is an advertisement, false otherwise.
	 */
	public boolean isAdvertisement()
	{
		_readLock.lock();

		try
		{
			return _isAdvertisement;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if the Article should be excluded from the table of contents, false otherwise.
	 */
	public boolean hideFromToc()
	{
		_readLock.lock();

		try
		{
			return _hideFromToc;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The number of portrait pages in this Article.
	 */
	public int getPortraitPages()
	{
		_readLock.lock();

		try
		{
			return _portraitPages;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The number of landscape pages in this Article.
	 */
	public int getLandscapePages()
	{
		_readLock.lock();

		try
		{
			return _landscapePages;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The layout tiles for the Article in portrait mode.
	 */
	public List<Tile> getPortraitTiles()
	{
		_readLock.lock();

		try
		{
			return _portraitTiles;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The Article's layout policy for portrait orientations.
	 */
	public LayoutType getPortraitLayoutPolicy()
	{
		_readLock.lock();

		try
		{
			return _portraitLayoutPolicy;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Return true if the Article should be rendered in smooth-scrolling mode for portrait orientations.
	 */
	public boolean isPortraitSmoothscrolling()
	{
		_readLock.lock();

		try
		{
			return _isPortraitSmoothscrolling;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The layout tiles for the Article in landscape mode.
	 */
	public List<Tile> getLandscapeTiles()
	{
		_readLock.lock();

		try
		{
			return _landscapeTiles;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The Article's layout policy for landscape orientations.
	 */
	public LayoutType getLandscapeLayoutPolicy()
	{
		_readLock.lock();

		try
		{
			return _landscapeLayoutPolicy;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Return true if the Article should be rendered in smooth-scrolling mode in landscape orientations.
	 */
	public boolean isLandscapeSmoothscrolling()
	{
		_readLock.lock();

		try
		{
			return _isLandscapeSmoothscrolling;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The target dimensions of the Article.
	 */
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

	/**
	 * Gets the format version of the Article.
	 */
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

	/**
	 * Gets the target viewer version of the Article.
	 */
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

	/**
	 * The portrait thumbnail URI associated to this Article.
	 */
	public Uri getPortraitThumbnail()
	{
		_readLock.lock();

		try
		{
			// Thumbnails are stored as strings and parsed into a new Uri on each call. A null
			// string gives null.
			return (_portraitThumbnail == null) ? null : Uri.parse(_portraitThumbnail);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The landscape thumbnail URI associated to this Article.
	 */
	public Uri getLandscapeThumbnail()
	{
		_readLock.lock();

		try
		{
			return (_landscapeThumbnail == null) ? null : Uri.parse(_landscapeThumbnail);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The thumbnail URI associated to this Article that is to be used on the table of contents page.
	 */
	public Uri getTocThumbnail()
	{
		_readLock.lock();

		try
		{
			return (_tocThumbnail == null) ? null : Uri.parse(_tocThumbnail);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * When the Article's content was last updated.
	 */
	public Date getLastUpdated()
	{
		_readLock.lock();

		try
		{
			return _lastUpdated;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Returns true if navigation overlays should always be visible when article is loaded in the viewer.
	 */
	public boolean alwaysDisplayOverlays()
	{
		_readLock.lock();

		try
		{
			return _alwaysDisplayOverlays;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Returns true if the zooming is turned on.
	 */
	public boolean enableZooming()
	{
		_readLock.lock();

		try
		{
			return _enableZooming;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The tags associated with this Article.
	 */
	public List<String> getTags()
	{
		_readLock.lock();

		try
		{
			return _tags;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * 
	 * @return A list of the intents that are configured for the Article
	 */
	public List<String> getIntents()
	{
		_readLock.lock();
		
		try
		{
			return _intents;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * True if portrait or landscape tiles have been loaded, false otherwise.
	 */
	public boolean isArticleManifestLoaded()
	{
		_readLock.lock();

		try
		{
			// Either tile list being non-null counts as loaded, even an empty one.
			return (_portraitTiles != null || _landscapeTiles != null);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/*
	 * Operations
	 */

	/**
	 * Create an Operation to initiate a download transport operation for downloading this Article's content.
	 */
	public Operation<PartDownload.Progress> createDownload()
	{
		// Takes no lock and depends on _operationFactory having been injected.
		return _operationFactory.createPartDownload(this);
	}

	/**
	 * Gets the Article's other metadata key-value pairs
	 * @return The Article's other metadata key-value pairs
	 */
	public Map<String, String> getOtherMetadata()
	{
		_readLock.lock();

		try
		{
			return _otherMetadata;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	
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

	/**
	 * matchExactPosition forces a signal even when the position is unchanged; in that case the
	 * message carries equal old and new values. Otherwise a new position signals only if its
	 * interval index window differs. Example: with false passed in, a move inside the same window
	 * is stored and marks the Article unpersisted, but sends no signal.
	 */
	public void setScrollPosition(ScrollPosition newScrollPosition, Object sender, boolean matchExactPosition)
	{
		// Local variables
		ScrollPosition oldScrollPosition;
		// Other than the window test inside the try, matchExactPosition alone decides whether the
		// signal fires.
		boolean dispatch = matchExactPosition;
		ScrollPosition scrollPosition;

		_writeLock.lock();

		// Assign oldView
		oldScrollPosition = _scrollPosition;

		// Only set the new view if it is different
		try
		{
			if (!_scrollPosition.equals(newScrollPosition))
			{
				dispatch |= !_scrollPosition.equalsIntervalIndexWindow(newScrollPosition);

				_scrollPosition = newScrollPosition;

				_persisted.set(false);
			}

			// Store new view
			scrollPosition = newScrollPosition;
		}
		finally
		{
			_writeLock.unlock();
		}

		// The signal fires after the write lock is released, so subscribers may read the position
		// without blocking.
		if (dispatch)
		{
			// Create a new signal message so to notify all subscribers of such a change
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, scrollPosition, sender));
		}
	}

	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		// Returns null until postConstruct has created the signal.
		return _scrollPositionChangedSignal;
	}

	// Internal helpers
	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException
	{
		// Every Article instance routes through the single static DAO.
		return getDao();
	}

	/**
	 * One DAO shared by every Article, created on the first getDao call and reused afterwards.
	 */
	static Dao<Article, String> _dao = null;

	public static Dao<Article, String> getDao() throws SQLException
	{
		if (_dao == null)
		{

			_dao = _persistenceManager.createDao(Article.class);
		}

		return _dao;
	}
	
	/**
	 * If the Article has unsaved changes, serializes the collections (tags, intents, other metadata) into the
	 * collectionData column and persists the Article.
	 */
	@Override
	public void persist() throws SQLException {
		// Does nothing when the Article has no unsaved changes. The write order (tags, intents,
		// other metadata) must match the read order in postConstruct. Null collections are
		// serialized as null and read back as null. If serialization fails, the error is logged
		// and super.persist still stores the previous _collectionData.
		_readLock.lock();
		try
		{
			if (!_persisted.get())
			{
				// Persist unsupported column types
				try {
					ByteArrayOutputStream bytos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bytos);
					oos.writeObject(_tags);
					oos.writeObject(_intents);
					oos.writeObject(_otherMetadata);
					oos.close();
					_collectionData = Base64.encodeToString(bytos.toByteArray(), Base64.DEFAULT);
					bytos.close();
				} catch (IOException e) {
					DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
				}
				super.persist();
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Compares this part to another. When the base comparison considers them equal, Articles are ordered by
	 * their index, and an Article sorts after any other folio part.
	 * 
	 * @param other
	 *            The part to compare this <code>Article</code> against.
	 * @return A negative value if this Article occurs first, a positive value if it occurs later, 0 otherwise.
	 */
	@Override
	public int compareTo(FolioPart<?> other)
	{
		// Just used for sorting. -1 means the current object is smaller than
		// the other object (occurs first), 0 means
		// same weight, 1 means this object is greater (occurs later)
		int result = super.compareTo(other);

		// A non-zero result from the base comparison, or a null other, is returned unchanged.
		if (result != 0 || other == null)
		{
			// Parts are different, or sorting with null, just return the sort result
			return result;
		}

		// Two Articles that tie in the base comparison are ordered by index. For example, indices
		// 2 and 5 give a negative value, so index 2 sorts first.
		if (other instanceof Article)
		{
			// Other is an article, so sort with indices
			return Integer.compare(_index, ((Article) other)._index);
		}

		// A tie with an OtherFolioPart always places the Article after it.
		if (other instanceof OtherFolioPart)
		{
			return 1;
		}

		return result;
	}

	@Override
	public String toString()
	{
		// Uses getId, not the _id field directly.
		return "[Article " + getId() + "]";
	}
	
	/**
	 * Part of every installation descriptor, whether or not it is for a local Article.
	 */
	public boolean isTrustedContent()
	{
		_readLock.lock();
		try {
				return _isTrustedContent;
		}
		finally {
				_readLock.unlock();
		}
	}
	
	
}
