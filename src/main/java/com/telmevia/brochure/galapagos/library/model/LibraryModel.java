/*
 * Holds the library state (folios, subscriptions, the active subscription and the server's
 * last-modified date) and starts update, sign-in, sign-out and subscribe operations against it. At
 * most one state-changing operation may be registered at a time. registerOperation hands that
 * operation the current ModificationKey, and the add, remove and set methods accept only that
 * exact key, which operationComplete replaces when the operation ends. Folios and subscriptions
 * are read from their DAOs on first access, and changes are published on _changedSignal as
 * PropertyChange lists. A request that arrives while a LibraryUpdate is running cancels or
 * suspends that update and runs from the update's removed signal.
 */
package com.telmevia.brochure.galapagos.library.model;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.operation.LibraryUpdate;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.library.operation.OperationOwner;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.operation.SignIn;
import com.telmevia.brochure.galapagos.library.operation.SignOut;
import com.telmevia.brochure.galapagos.library.operation.Subscribe;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.purchasing.PurchasingService;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.KeyValidator;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@Singleton
@ThreadSafe
public class LibraryModel implements OperationOwner, KeyValidator
{
    @Inject
    SignalFactory _signalFactory;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;

    /**
     * validateKey compares this by identity, and operationComplete swaps in a fresh instance, so a
     * key held by a finished operation stops working.
     */
    @GuardedBy("this")
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Holds every registered operation by id, whether or not it changes state; operationComplete
     * removes the entry.
     */
    @GuardedBy("this")
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * This is non-null while a state-changing operation is registered; update, signIn, signOut and
     * subscribe start new operations only while it is null.
     */
    @GuardedBy("this")
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * The first _getFolios call sets this before loading, and the flag object also serves as the
     * lock that keeps that first load to one thread.
     */
    @GuardedBy("this")
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    /**
     * Plays the same load-once role for subscriptions; isCurrentlySubscribed reads it to decide
     * whether to trigger the load.
     */
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    @GuardedBy("this")
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    @GuardedBy("this")
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();

    @GuardedBy("this")
    private String _serverLastModifiedDate = null;
    /**
     * Holds the first subscription found with no end date, or null; it carries
     * _subscriptionChangedHandler, so setting its end date triggers a recheck.
     */
    @GuardedBy("this")
    private Subscription _activeSubscription = null;

    /**
     * Holds a pending sign-in while a cancelled LibraryUpdate is being removed; the handler clears
     * the field after it runs.
     */
    private Signal.Handler<Operation<Void>> _chainedSignInHandler = null;
    /**
     * signOut adds this once to a cancelled LibraryUpdate's removed signal, so the sign-out starts
     * only after the update is gone.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            _signOut();
        }
    };
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> propertyChanges)
        {
            // Rechecks once for each endDate change in the batch, so a list with two such changes
            // recomputes twice.
            for (PropertyChange<Subscription> change : propertyChanges)
            {
                if (change.getPropertyName().equals("endDate"))
                {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };
    private Signal.Handler<Operation<Void>> _chainedSubscribeHandler = null;
    /**
     * The signal carries only the new value, so the old value is reported as its negation: a true
     * arrives as a change from false to true.
     */
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(Boolean authenticationValue)
        {
            boolean newValue = authenticationValue.booleanValue();
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, IS_SIGNED_IN, Boolean.valueOf(!newValue), Boolean.valueOf(newValue)));
        }
    };
    /**
     * Only a COMPLETED sign-in triggers a library update; any other end state leaves the library
     * untouched.
     */
    private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            if (OperationState.COMPLETED.equals(operation.getState()))
            {
                update();
            }
        }
    };
    /**
     * Mirrors _signInFinishedHandler for subscribe operations: only a COMPLETED subscribe triggers
     * update.
     */
    private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            if (OperationState.COMPLETED.equals(operation.getState()))
            {
                update();
            }
        }
    };

    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
    final AuthenticationProvider _authenticationProvider;

    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
    {
        // Uses the constructor argument because the injected _signalFactory field is still null
        // until member injection runs after construction.
        _changedSignal = signalFactory.createSignal();

        _authenticationProvider = authenticationProvider;
        // No code here removes this handler, so the authentication provider keeps a reference to
        // the model.
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }
    
    /**
     * @return A Map of all Folios.  The Map and Folios it contains can be monitored for changes 
     *         using the signals on SignalingHashMap and Folio.  THIS MAP CANNOT BE MODIFIED EXTERNALLY
     */
    public SignalingMap<String, Folio> getFolios()
    {
        SignalingHashMap<String, Folio> folios;
        try
        {
            // On an SQLException this falls back to the current in-memory map, which is empty if
            // nothing has been loaded yet.
            folios = _getFolios();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            folios = _folios;
        }
        return folios;
    }

    /**
     * @return A Map of all Folios.
     * @throws SQLException
     */
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException
    {
        synchronized (_haveLoadedFolios)
        {
            // getAndSet lets only the first caller load. The flag is set before loading, so a load
            // that throws is not attempted again.
            if (_haveLoadedFolios.getAndSet(true) != true)
            {
                // Takes the model lock inside the flag lock, in the same order that
                // _getSubscriptions uses.
                synchronized (this)
                {
                    try
                    {
                        for (Folio folio : Folio.getDao())
                        {
                            _folios.put(folio.getId(), folio);
                        }
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
        }
        // Returns the live map rather than a copy, so callers see later puts and removes.
        return _folios;
    }
    
    /**
     * @return A Map of all Subscriptions.  The Map and Subscriptions it contains can be monitored for changes 
     *         using the signals on SignalingHashMap and Subscription.  THIS MAP CANNOT BE MODIFIED EXTERNALLY
     */
    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions()
    {
        return _getSubscriptions();
    }

    /**
     * @return A Map of all Subscriptions.
     */
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions()
    {
        synchronized (_haveLoadedSubscriptions)
        {
            // The flag is set before the load, so the nested _getSubscriptions call made by
            // refreshIsCurrentlySubscribed returns the map at once instead of loading again.
            if (_haveLoadedSubscriptions.getAndSet(true) != true)
            {
                try
                {
                    synchronized (this)
                    {
                        for (Subscription subscription : Subscription.getDao())
                        {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // Runs after the loop so the active subscription reflects what was just
                        // read; the reentrant monitors let it take this lock again.
                        refreshIsCurrentlySubscribed();
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }

    /**
     * @return A signal that is dispatched on Changes to the LibraryModel.
     *         CAUTION: This includes Changes to its member variables don't listen and perform expensive operations
     */
    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * @param modificationKey - must be the modification key provided to the currentStateChangingOperation
     * @param folios - list of folios to add
     */
    public void addFolios(ModificationKey modificationKey, final List<Folio> folios)
    {
        // The key is checked before any work, so a wrong or stale key throws without touching the
        // map.
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try
        {
            // Builds the whole batch first so putAll adds it in one call; when the list has
            // duplicate ids, the last folio wins.
            Map<String, Folio> folioMap = new HashMap<String, Folio>();
            for (Folio folio : folios)
            {
                folioMap.put(folio.getId(), folio);
            }
            // Forces the initial load before merging, so the new folios go into the
            // already-populated map.
            SignalingHashMap<String, Folio> folioHashMap = _getFolios();
            synchronized (this)
            {
                folioHashMap.putAll(folioMap);
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }
    
    /**
     * @param modificationKey  - if you don't have this then you can't modify the list/folios or modify the folios contained with
     * @param folios   - list of folios to remove
     */
    public void removeFolios(ModificationKey modificationKey, final List<Folio> folios)
    {
        // Passes if the caller holds the model key; otherwise every folio must accept the key
        // itself, and the first refusal ends the loop. With three folios where the second refuses,
        // validated ends false and the call throws. An empty list with a wrong model key also
        // throws, because the loop never runs.
        boolean validated = validateKey(modificationKey);
        if (!validated)
        {
            for (Folio folio : folios)
            {
                validated = folio.validateKey(modificationKey);
                if (!validated)
                {
                    break;
                }
            }
        }

        if (!validated)
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try
        {
            List<String> folioIds = new ArrayList<String>();
            for (Folio folio : folios)
            {
                folioIds.add(folio.getId());
            }
            SignalingHashMap<String, Folio> folioHashMap = _getFolios();
            synchronized (this)
            {
                folioHashMap.removeAll(folioIds);
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }
    
    /**
     * @param modificationKey - must be the modification key provided to the currentStateChangingOperation
     * @param subscriptions - list of subscriptions to add
     */
    public void addSubscriptions(ModificationKey modificationKey, final List<Subscription> subscriptions)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Keys each subscription by its hash key, so subscriptions with equal keys collapse to the
        // last one in the list.
        Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription subscription : subscriptions)
        {
            subscriptionMap.put(subscription.getHashKey(), subscription);
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionHashMap = _getSubscriptions();
        synchronized (this)
        {
            subscriptionHashMap.putAll(subscriptionMap);
            // Recomputed right after the change, because an added subscription with no end date
            // can become the active one.
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * @param modificationKey  - if you don't have this then you can't modify the list/subscriptions or modify the subscriptions contained with
     * @param subscriptions   - list of subscriptions to remove
     */
    public void removeSubscriptions(ModificationKey modificationKey, final List<Subscription> subscriptions)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<Subscription.SubscriptionHashKey> subscriptionIds = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription subscription : subscriptions)
        {
            subscriptionIds.add(subscription.getHashKey());
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionHashMap = _getSubscriptions();
        synchronized (this)
        {
            subscriptionHashMap.removeAll(subscriptionIds);
            // An active subscription that was removed is replaced here by another open-ended
            // subscription, or cleared to null.
            refreshIsCurrentlySubscribed();
        }
    }
    
    public LibraryUpdate update()
    {
        LibraryUpdate libraryUpdateOperation = null;
        // Returns null without starting anything when a state-changing operation is already
        // registered.
        Operation<?> currentStateOperation = getCurrentStateChangingOperation();
        if (currentStateOperation == null)
        {
            libraryUpdateOperation = _operationFactory.createUpdate(this);
            try
            {
                libraryUpdateOperation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                // A double start is logged and reported to the caller as null, the same as a
                // refused start.
                libraryUpdateOperation = null;
            }
        }
        return libraryUpdateOperation;
    }
    
    /**
     * Run the signIn Operation.  Can be called at any time, however if you call it while a blocking operation 
     * is running,  it may not actually run and will return null
     * @param username Email that identifies a user
     * @param password   Password for that user
     * @return The SignIn Operation if the operation was able to run.  Otherwise null
     */
    public SignIn signIn(final String username, final String password)
    {
        SignIn signInOperation = null;
        Operation<?> stateChangingOperation = getCurrentStateChangingOperation();
        if (stateChangingOperation == null)
        {
            signInOperation = _signIn(username, password);
        }
        else if (stateChangingOperation instanceof LibraryUpdate)
        {
            _chainedSignInHandler = new Signal.Handler<Operation<Void>>()
            {
                @Override
                public void onDispatch(Operation<Void> operation)
                {
                    _signIn(username, password);
                    
                    // Cleared so the field only ever holds a sign-in that is still pending.
                    _chainedSignInHandler = null;
                }
            };
            LibraryUpdate libraryUpdateOperation = (LibraryUpdate)stateChangingOperation;
            // Added before cancel, so the handler is in place even if removal is signalled during
            // the cancel call itself.
            libraryUpdateOperation.getRemovedSignal().addOnce(_chainedSignInHandler);
            libraryUpdateOperation.cancel();
        }
        return signInOperation;
    }
    
    private SignIn _signIn(final String username, final String password)
    {
        SignIn signInOperation = null;
        // Checked again because a chained call runs later, and another state-changing operation
        // may have registered in between.
        if (getCurrentStateChangingOperation() == null)
        {
            signInOperation = _operationFactory.createSignIn(username, password);
            // Added before start, so even a fast completion reaches _signInFinishedHandler.
            signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
            try
            {
                signInOperation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                signInOperation = null;
            }
        }
        return signInOperation;
    }
    /**
     * Run the signOut Operation.  Can be called at any time, however if you call it while a blocking operation 
     * is running,  it may not actually run and will return null
     * @return The SignOut Operation if the operation was able to run.  Otherwise null
     */
    public SignOut signOut()
    {
        SignOut signOutOperation = null;
        Operation<?> stateChangingOperation = getCurrentStateChangingOperation();
        if (stateChangingOperation == null)
        {
            signOutOperation = _signOut();
        }
        else if (stateChangingOperation instanceof LibraryUpdate)
        {
            LibraryUpdate libraryUpdateOperation = (LibraryUpdate)stateChangingOperation;
            // The shared handler calls _signOut directly, so the SignOut it creates is never
            // returned to this caller.
            libraryUpdateOperation.getRemovedSignal().addOnce(_chainedSignOutHandler);
            libraryUpdateOperation.cancel();
        }
        return signOutOperation;
    }
    
    private SignOut _signOut()
    {
        SignOut signOutOperation = null;
        if (getCurrentStateChangingOperation() == null)
        {
            signOutOperation = _operationFactory.createSignOut();
            try
            {
                signOutOperation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                signOutOperation = null;
            }
        }
        return signOutOperation;
    }

    /**
     * Run the subscribe Operation.  This can be called at any time.
     * @param productId Product to subscribe to
     * @param purchaseResponse   Purchase response for that product
     */
    public void subscribe(final String productId, final PurchasingService.PurchaseResponse purchaseResponse)
    {
        final Operation<?> stateChangingOperation = getCurrentStateChangingOperation();
        // Returns nothing, so a caller cannot tell whether the subscribe ran at once, was chained,
        // or was dropped.
        if (stateChangingOperation == null)
        {
            _subscribe(productId, purchaseResponse);
        }
        else if (stateChangingOperation instanceof LibraryUpdate)
        {
            _chainedSubscribeHandler = new Signal.Handler<Operation<Void>>()
            {
                @Override
                public void onDispatch(Operation<Void> operation)
                {
                    _subscribe(productId, purchaseResponse);

                    _chainedSubscribeHandler = null;
                }
            };

            LibraryUpdate libraryUpdateOperation = (LibraryUpdate)stateChangingOperation;
            libraryUpdateOperation.getRemovedSignal().addOnce(_chainedSubscribeHandler);
            // Unlike signIn and signOut, this suspends the update rather than cancelling it before
            // the subscribe runs.
            libraryUpdateOperation.suspend();
        }
    }

    @SuppressWarnings("unchecked")
    private void _subscribe(final String productId, final PurchasingService.PurchaseResponse purchaseResponse)
    {
        // If another state-changing operation registered first, the subscribe is dropped without
        // any signal.
        if (getCurrentStateChangingOperation() == null)
        {
            Subscribe subscribeOperation = _operationFactory.createSubscribe(this, productId, purchaseResponse);
            subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
            try
            {
                subscribeOperation.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
    }
    
    // KeyValidator and OperationOwner Implementation
    @Override
    public synchronized boolean validateKey(ModificationKey modificationKey)
    {
        // This is an identity comparison: only the exact instance handed out by registerOperation
        // passes, and even that instance fails once operationComplete replaces it.
        return modificationKey == _modificationKey;
    }

    @Override
    public synchronized SignalingMap<String, Operation<?>> getCurrentOperations()
    {
        return _currentOperations;
    }

    @Override
    public synchronized Operation<?> getCurrentStateChangingOperation()
    {
        return _currentStateChangingOperation;
    }

    @Override
    public synchronized void registerOperation(Operation<?> operation)
    {
        List<PropertyChange<LibraryModel>> propertyChanges = null;
        // Operations that do not change state are only recorded in _currentOperations and never
        // receive the key.
        if(operation.isStateChanging())
        {
            if(_currentStateChangingOperation != null)
            {
                // Throwing here leaves _currentOperations unchanged, because the put comes later.
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            _currentStateChangingOperation = operation;
            operation.provideKey(_modificationKey);
            
            propertyChanges = PropertyChange.createList(LibraryModel.this,
                                         LibraryModel.CURRENT_STATE_CHANGING_OPERATION, 
                                         null,
                                         _currentStateChangingOperation);
        }
        
        _currentOperations.put(operation.getId(), operation);
        if (propertyChanges != null)
        {
            // Dispatched while the model lock is held, so listeners run under that lock.
            _changedSignal.dispatch(propertyChanges);
        }
    }
    
    @Override
    public synchronized void operationComplete(Operation<?> operation)
    {
        _currentOperations.remove(operation.getId());
        // Identity check: completing an operation that never held the slot only removes it from
        // the map.
        if(_currentStateChangingOperation == operation)
        {
            _currentStateChangingOperation = null;
            // A fresh key invalidates the one the finished operation held, so it can no longer
            // modify the model.
            _modificationKey = new ModificationKey();
            
            List<PropertyChange<LibraryModel>> propertyChanges = PropertyChange.createList(LibraryModel.this,
                                                                            LibraryModel.CURRENT_STATE_CHANGING_OPERATION, 
                                                                            operation,
                                                                            null);
            
            _changedSignal.dispatch(propertyChanges);
        }
    }
    
    public synchronized String getServerLastModifiedDate()
    {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey modificationKey, String serverLastModifiedDate)
    {
        // The key is checked outside the block because validateKey takes the lock itself.
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        synchronized (this)
        {
            _serverLastModifiedDate = serverLastModifiedDate;
        }
    }
  
    public boolean isSignedIn()
    {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed()
    {
        // Triggers the load on the first call, so the answer reflects stored subscriptions.
        if (!_haveLoadedSubscriptions.get())
        {
            _getSubscriptions();
        }
        return (_activeSubscription != null);
    }

    /**
     * Scans in map iteration order for the first subscription with a null end date, makes it
     * active, and moves the endDate listener from the old active subscription to it. For example,
     * if active A gets an end date and B has none, B becomes active and listeners see false to
     * true. If none qualify while one was active, it is cleared and listeners see true to false.
     */
    private void refreshIsCurrentlySubscribed()
    {
        boolean selectedValue = false;
        boolean changedValue = false;

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionHashMap = _getSubscriptions();
        synchronized (this)
        {
            Iterator<Subscription> iter = subscriptionHashMap.values().iterator();
            except: for (; iter.hasNext(); )
            {
                Subscription subscription = iter.next();
                if (subscription.getEndDate() == null)
                {
                    selectedValue = true;
                    if (_activeSubscription != subscription)
                    {
                        changedValue = true;
                        if (_activeSubscription != null)
                        {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        subscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break except;
                }
            }
            if ((!selectedValue) && (_activeSubscription != null))
            {
                changedValue = true;
                _activeSubscription = null;
            }
        }

        // Dispatched after the lock is released; the old value is always the negation of the new
        // one.
        if (changedValue)
        {
            _changedSignal.dispatch(PropertyChange.createList(this, IS_CURRENTLY_SUBSCRIBED, !selectedValue, selectedValue));
        }
    }
    

    /**
     * Persists every subscription and then every folio, loading them first if needed; the first
     * SQLException ends both loops, so later items are not persisted in that call.
     */
    public void persist()
    {
        try
        {
            for (Subscription subscription : _getSubscriptions().values())
            {
                subscription.persist();
            }
            for (Folio folio : _getFolios().values())
            {
                folio.persist();
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }

    /**
     * These are the property names used in the PropertyChange lists sent on _changedSignal.
     */
    public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";
    public static final String IS_SIGNED_IN = "isSignedIn";
    public static final String IS_CURRENTLY_SUBSCRIBED = "isCurrentlySubscribed";
}
