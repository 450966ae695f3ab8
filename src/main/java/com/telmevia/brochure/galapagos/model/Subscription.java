package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.persistence.PostConstruct;
import com.telmevia.brochure.galapagos.purchasing.Product;
import com.telmevia.brochure.galapagos.purchasing.Receipt;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Internal representation of a subscription, persisted in the database.
 * Only the end date of a subscription can be updated; the product id and start date identify it.
 */
@SuppressWarnings("unused")
@DatabaseTable
public class Subscription implements Persistable, PostConstruct {
    /**
     * Column names double as the property names in change events and the labels in toString, so
     * renaming one changes all three.
     */
    public static final String PRODUCT_ID = "productId";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";

	@Inject
	LibraryModel _libraryModel;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    static PersistenceManager _persistenceManager;


    /**
     * Identity key of a subscription: product id plus start date, the same pair marked uniqueCombo
     * in the table. End date is left out, so an extended subscription keeps its key.
     */
    public static class SubscriptionHashKey {
        protected final String _productId;
        protected final Date _startDate;

        public SubscriptionHashKey(String productId, Date startDate) {
            _productId = productId;
            _startDate = startDate;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(_productId, _startDate);
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            if (o instanceof SubscriptionHashKey) {
                SubscriptionHashKey hashKey = (SubscriptionHashKey) o;
                isEqual = Objects.equal(_productId, hashKey._productId)
                        && Objects.equal(_startDate, hashKey._startDate);
            }
            return isEqual;
        }
    }

    /**
     * Created lazily on first use and shared by all instances; there is no synchronization, so two
     * first callers may each create a DAO.
     */
    static Dao<Subscription, Integer> _dao = null;
    public static Dao<Subscription, Integer> getDao() throws SQLException {
        if (_dao == null)
            _dao = _persistenceManager.createDao(Subscription.class, Integer.class);
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id = -1;

    private final Object _persistenceLock = new Object();
    /**
     * True means no insert is needed. persist flips it once, so only the first call reaches the
     * database.
     */
    protected AtomicBoolean _persisted = new AtomicBoolean(false);

	/*
	 * This signal is fired when a property on this subscription is changed.
	 */
	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
    private SubscriptionHashKey _hashKey;

    private boolean _hasPostConstructed = false;

    @DatabaseField(columnName = PRODUCT_ID, uniqueCombo = true)
    protected String _productId;

    @DatabaseField(columnName = START_DATE, uniqueCombo = true)
    protected Date _startDate;

    @DatabaseField(columnName = END_DATE)
    protected Date _endDate;


    /**
     * Constructor used when loading from the database or through injection; the instance counts as persisted.
     */
    Subscription() {
        // Rows loaded by the ORM arrive here, so they must not be written back by persist.
        _persisted.set(true);
    }



    /**
     * Internal constructor used to bootstrap subscriptions
     */
    Subscription(Receipt receipt) {
        // Only subscription receipts carry the start and end dates copied below.
        if (receipt.type != Product.Type.SUBSCRIPTION)
            throw new IllegalArgumentException("Subscription receipt needed.");
        _productId = receipt.productId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
        _persisted.set(false);
    }

    /**
     * This method is called immediately after an instance of this class is created.
     * Subscription objects must be singletons, so if a unique Subscription object is found here
     * then we need to use that instead of this newly created object.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // Registering under the database id makes the cache hold a single object per row.
        if (_id != -1) {
            // If we have an ID that means we've been retrieved from the database and we need to
            // check our cache to see if one of our objects already exists with this ID.  We do that
            // by simply adding ourselves to the cache (adding this = the singleton enforcement)
            try {
                ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
                cache.silentPut(Subscription.class, _id, this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
            }
        }

        // Built from the identity fields, which updateWith never changes, so it stays valid for
        // the object's life.
        _hashKey = new SubscriptionHashKey(_productId, _startDate);
		_changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        // Ensures postConstruct runs only once per instance.
        return !_hasPostConstructed;
    }

    /**
     * Combine updates to a subscription
     * @param modificationKey An instance of ModificationKey.class that proves we have permission to do
     *                        this
     * @param receipt The receipt to use for merging into this Subscription
     * @return boolean used to indicate whether or not this Subscription was updated
     */
    public boolean updateWith(ModificationKey modificationKey, Receipt receipt) {
        if (!validateKey(modificationKey))
            throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");

        boolean changeOccurred = false;
        List<PropertyChange<Subscription>> pcs = new ArrayList<>();

        // Identity fields must match exactly; a receipt for another subscription is rejected
        // rather than merged. A null productId in the receipt throws NullPointerException.
        if (!receipt.productId.equals(_productId) || !receipt.subscriptionStartDate.equals(_startDate)) {
            throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
        }

        // A null end date in the receipt never clears the stored one; only a different non-null
        // date counts as a change.
        if (receipt.subscriptionEndDate != null &&
                !receipt.subscriptionEndDate.equals(_endDate)) {
            changeOccurred = true;
            pcs.add(new PropertyChange<Subscription>(this, END_DATE, _endDate, receipt.subscriptionEndDate));
            _endDate = receipt.subscriptionEndDate;
        }

        // Listeners are only notified when something actually changed, with a list of one END_DATE
        // change.
        if (changeOccurred)
            _changedSignal.dispatch(pcs);

        return changeOccurred;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public String getProductId() {
        return _productId;
    }

    public SubscriptionHashKey getHashKey() {
        return _hashKey;
    }

	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(PRODUCT_ID, _productId)
                .add(START_DATE, _startDate)
                .add(END_DATE, _endDate)
                .toString();
    }

    /**
     * Unlike SubscriptionHashKey, this includes the end date, so equality changes when updateWith
     * moves it.
     */
    @Override
    public int hashCode() {
		return Objects.hashCode(
				_productId,
				_startDate,
				_endDate
		);
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof Subscription) {
            Subscription that = (Subscription) o;
            isEqual = Objects.equal(_productId, that._productId)
                    && Objects.equal(_startDate, that._startDate)
                    && Objects.equal(_endDate, that._endDate);
        }
        return isEqual;
    }


    @Override
    public void persist() throws SQLException {
        // getAndSet makes the check and mark atomic, so concurrent callers insert at most once;
        // later end-date changes are not written by this method.
        if (!_persisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                Subscription.getDao().createOrUpdate(this);
            }
        }
    }

    @Override
    public void unpersist() throws SQLException {
        // Does not reset _persisted, so a later persist call on this object does nothing.
        synchronized(_persistenceLock) {
            Subscription.getDao().delete(this);
        }
    }


    public boolean validateKey(ModificationKey modificationKey) {
        return _libraryModel.validateKey(modificationKey);
    }
}
