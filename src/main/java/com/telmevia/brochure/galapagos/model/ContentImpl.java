/*
 * Abstract base for persisted content that tracks a server version, an installed version, an
 * installed flag, all running operations and at most one state-changing operation, all guarded by
 * a read-write lock. Mutators need the ModificationKey that matches the current one; that key is
 * handed to the state-changing operation and replaced when the operation completes. Each change
 * marks the object dirty through _persisted and dispatches PropertyChange lists on _changedSignal.
 * Those lists include changes to the derived canDownload, canArchive and canUpdate values, found
 * by snapshotting them before and after. postConstruct must run after injection, because it
 * creates the signal that every mutator dispatches on.
 */
package com.telmevia.brochure.galapagos.model;

import android.content.Context;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.persistence.PostConstruct;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.KeyValidator;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@SuppressWarnings("unused")
public abstract class ContentImpl<T> implements Content<T>, KeyValidator, PostConstruct {

    /**
     * Set by postConstruct, so shouldPostConstruct reports true only until the first call.
     */
    private boolean _hasPostConstructed = false;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;


    /**
     * These strings are both database column names and property names in dispatched PropertyChange
     * entries; the three CAN_ names label derived values only and are never columns.
     */
    public static final String CAN_ARCHIVE = "canArchive";
    public static final String CAN_DOWNLOAD = "canDownload";
    public static final String CAN_UPDATE = "canUpdate";
    public static final String CURRENT_SERVER_VERSION = "currentServerVersion";
    public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";
    public static final String INSTALLED_VERSION = "installedVersion";
    public static final String IS_INSTALLED = "isInstalled";
    public static final String LOCAL_STORAGE_ID = "localStorageId";
    public static final String ROOT = "localRoot";
    public static final String TEMP_FILE = "tempFile";

    /**
     * validateKey compares by identity, and operationComplete swaps in a fresh instance, so every
     * key handed out earlier stops validating.
     */
    protected ModificationKey modificationKey = new ModificationKey();
    /**
     * Null until postConstruct, so any mutator that dispatches before then fails with a
     * NullPointerException.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock   = _lock.readLock();
    protected final Lock _writeLock  = _lock.writeLock();

    /**
     * Keyed by operation id, so registering a second operation with the same id replaces the
     * first.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means no known server version; markForDeletion resets it to -1, which makes canUpdate
     * false.
     */
    @DatabaseField(columnName = CURRENT_SERVER_VERSION)
    protected int _currentServerVersion = -1;

    /**
     * -1 means nothing installed: canDownload requires -1 and canUpdate requires a value above -1.
     */
    @DatabaseField(columnName = INSTALLED_VERSION)
    protected int _installedVersion = -1;

    @DatabaseField(columnName = IS_INSTALLED)
    protected boolean _isInstalled = false;

    /**
     * Tells whether _currentStateChangingOperation has been resolved from its stored id into a
     * full operation; it starts false for rows loaded from the database.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * As an ORMLite foreign field, only the operation's id is stored, so a loaded row holds a
     * placeholder carrying just that id until _getCurrentStateChangingOperation replaces it.
     */
    @DatabaseField(columnName = CURRENT_STATE_CHANGING_OPERATION, foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = TEMP_FILE, dataType =  DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = ROOT, dataType =  DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * false means there are unsaved changes; _unpersisted becomes true once the row is deleted and
     * blocks later writes.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Primary key; new instances get a random UUID, and getTempFile and getRoot reuse it as a file
     * name.
     */
    @DatabaseField(columnName = LOCAL_STORAGE_ID, id=true)
    protected String _localStorageId;

    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    protected static class NewInstanceKey {}

    /**
     * Used when a row is loaded, so the object starts clean and its operation reference is still
     * unresolved.
     */
    ContentImpl() {
        _persisted.set(true);
    }

    /**
     * A new object gets a fresh id, has no stored operation to resolve, and starts dirty so the
     * first persist inserts it.
     */
    public ContentImpl(NewInstanceKey key) {
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Puts this object into the DAO's object cache under its class and id. The cast requires the
     * DAO to use a ModelObjectCache. A SQLException from getInternalDao is logged, not thrown.
     */
    @SuppressWarnings("unchecked")
    protected void addToCache(Class<T> clazz) {
        try {
            Dao<T, String> dao = getInternalDao();

            ModelObjectCache cache = (ModelObjectCache) dao.getObjectCache();
            cache.silentPut(clazz, _localStorageId, getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    /**
     * Returns the live map, not a copy; the read lock covers only reading the reference.
     */
    @Override
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    /**
     * Only the first call, decided by getAndSet, looks up the operation by the placeholder's id,
     * sets its owner and adds it to _currentOperations. If the lookup returns null, the field
     * becomes null. After a SQLException the placeholder stays and the flag is already set, so no
     * retry happens. Synchronizing on the flag makes concurrent first callers wait for the load.
     */
    protected Operation<?> _getCurrentStateChangingOperation() {
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            if(!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
                if(_currentStateChangingOperation != null) {
                    try {
                        _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());

                        if(_currentStateChangingOperation != null) {
                            _currentStateChangingOperation.setOwner(this);
                            _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }
            }
        }

        // A thread already holding the write lock, as registerOperation and operationComplete do,
        // may still take this read lock, because ReentrantReadWriteLock allows a writer to acquire
        // read access.
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Snapshots the derived values, then handles a state-changing operation. An existing one
     * blocks the new one only when it is a different object with a different id. The same id is
     * accepted, so a reloaded copy of the stored operation can be registered again.
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        Queue<Object> oldValues = null;
        List<PropertyChange<T>> changes = null;

        _writeLock.lock();
        try {
            oldValues = getCalculatedPropertyValues();

            if(operation.isStateChanging()) {
                Operation<?> currentOperation = _getCurrentStateChangingOperation();

                // Example: the current operation has id "a" and a distinct object with id "a"
                // arrives. Both conditions fail, no exception is thrown, and the identity check
                // below then makes the new object current.
                if(currentOperation != null && !currentOperation.equals(operation) &&
                        !currentOperation.getId().equals(operation.getId())) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }

                // Managed because I call it with the lock
                if(_getCurrentStateChangingOperation() != operation) {
                    _currentStateChangingOperation = operation;

                    _persisted.set(false);
                    // The old value is reported as null even when an operation with the same id
                    // was current before.
                    changes = PropertyChange.createList(getTyped(), CURRENT_STATE_CHANGING_OPERATION, null, _getCurrentStateChangingOperation());
                }

                // The key is handed over on every registration of a state-changing operation, even
                // when it was already current.
                operation.provideKey(modificationKey);

                if (changes != null) {
                    // persist on the executor thread takes the read lock, so it waits until this
                    // method releases the write lock.
                    backgroundPersist();
                }
            }

            // Every operation is tracked by id, state-changing or not.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();

            // Derived changes are computed and dispatched only after the write lock is released.
            if(changes != null) {

                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Wraps persist in a FutureTask with a null result and runs it on the executor. Errors are
     * logged, and the future is not kept, so callers cannot wait on it.
     */
    private void backgroundPersist() {
              FutureTask<Boolean> task = new FutureTask<Boolean>(
                      new Runnable() {
                          @Override
                          public void run() {
                              try {
                                  persist();
                              } catch(SQLException e) {
                                  DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
                              }
                          }
                      }, null        );


              _executor.execute(task);
    }

    /**
     * Removes the operation by id. If it is the current state-changing operation, compared by
     * identity, it is cleared and the key is renewed. Afterwards persist runs synchronously
     * outside the lock in every case; it does nothing when nothing is dirty.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        Queue<Object> oldValues = null;
        List<PropertyChange<T>> changes = null;

        _writeLock.lock();
        try {
            oldValues = getCalculatedPropertyValues();

            _currentOperations.remove(operation.getId());

            // Managed because I call it with the lock
            if(_getCurrentStateChangingOperation() == operation) {

                _currentStateChangingOperation = null;

                _persisted.set(false);
                modificationKey = new ModificationKey();

                // Reports the completed operation as the old value and null as the new value.
                changes = PropertyChange.createList(getTyped(), CURRENT_STATE_CHANGING_OPERATION, operation, null);
            }
        }finally {
            _writeLock.unlock();

            if(changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

        try {
            persist();
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }

    @Override
    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void markForDeletion(ModificationKey key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        List<PropertyChange<T>> changes = null;

        int version = _currentServerVersion;
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();

            _currentServerVersion = -1;

            _persisted.set(false);
        } finally {
            _writeLock.unlock();

            changes = PropertyChange.createList(getTyped(), CURRENT_SERVER_VERSION, version, _currentServerVersion);

            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }
    }

    @Override
    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public boolean canDownload() {
        boolean canDownload = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try {
            canDownload = canDownload && !_isInstalled && _installedVersion == -1;
        } finally {
            _readLock.unlock();
        }

        return canDownload;
    }

    @Override
    public boolean canArchive() {
        boolean canDelete = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try{
            canDelete = canDelete && _isInstalled;
        } finally {
            _readLock.unlock();
        }
        return canDelete;
    }

    @Override
    public boolean canUpdate() {
        boolean canUpdate = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try{
            canUpdate = canUpdate && _installedVersion > -1 && _currentServerVersion != -1 && _installedVersion != _currentServerVersion ;
        } finally {
            _readLock.unlock();
        }

        return canUpdate;
    }

    @Override
    public void setInstalledVersion(ModificationKey key, int version) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (_installedVersion != version) {
                Queue<Object> oldValues = getCalculatedPropertyValues();

                changes.add(new PropertyChange<T>(getTyped(), INSTALLED_VERSION, _installedVersion, version));

                _installedVersion = version;

                _persisted.set(false);

                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();

            if(changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    @Override
    public void setInstalled(ModificationKey key, boolean installed) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if(_isInstalled != installed ) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

            Queue<Object> oldValues = getCalculatedPropertyValues();
            changes.add(new PropertyChange<T>(getTyped(), IS_INSTALLED, _isInstalled, installed));
            _writeLock.lock();
            try {
                _isInstalled = installed;

                _persisted.set(false);
            } finally {
                _writeLock.unlock();

                changes.addAll(getCalculatedChanges(oldValues));
                if(changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }

            }
        }
    }

    @Override
    public File getTempFile(ModificationKey key) throws IOException {
        _writeLock.lock();
        try {
            if (!validateKey(key)) {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }

            if (_tempFile == null ||
                    !_tempFile.exists()) {

                Context context = MainApplication.getAppContext();
                File cacheDir = context.getCacheDir();

                _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
                _persisted.set(false);
            }

            return _tempFile;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Lazily assigns a path named by the id under the app's external files directory; no directory
     * is created here.
     */
    public File getRoot() {
        _writeLock.lock();

        try{
            if(_root == null) {

                Context context = MainApplication.getAppContext();
                File rootFolder = context.getExternalFilesDir(null);
                _root = new File(rootFolder, getLocalStorageId());
                _persisted.set(false);
            }

            return _root;
        } finally{
            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * May trigger the one-time lazy load of the stored operation.
     */
    public boolean isNewStateChangingOperationAllowed() {
        return _getCurrentStateChangingOperation() == null;
    }

    /**
     * Snapshots canDownload, canArchive and canUpdate in that order, which getCalculatedChanges
     * consumes in the same order.
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> oldValues = new LinkedList<Object>();
        oldValues.add(canDownload());
        oldValues.add(canArchive());
        oldValues.add(canUpdate());

        return oldValues;
    }

    /**
     * Compares each snapshot value with the current value and adds a change for each one that
     * differs. It throws when a slot is missing or null. Example: before setInstalled(true) the
     * values were true, false, false; afterwards they are false, true, false, which yields
     * CAN_DOWNLOAD and CAN_ARCHIVE changes.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> calculatedChanges = new ArrayList<PropertyChange<T>>();

        if(oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        Object oldValue = oldValues.remove();
        if(safeAssign((Boolean)oldValue) != canDownload()) {
            calculatedChanges.add(new PropertyChange<T>(getTyped(), CAN_DOWNLOAD, oldValue, canDownload()));
        }

        if(oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        oldValue = oldValues.remove();
        if(safeAssign((Boolean)oldValue) != canArchive()) {
            calculatedChanges.add(new PropertyChange<T>(getTyped(), CAN_ARCHIVE, oldValue, canArchive()));
        }

        if(oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        oldValue = oldValues.remove();
        if(safeAssign((Boolean)oldValue) != canUpdate()) {
            calculatedChanges.add(new PropertyChange<T>(getTyped(), CAN_UPDATE, oldValue, canUpdate()));
        }

        return calculatedChanges;
    }

    /**
     * These overloads give false for a null Boolean and -1 for a null Integer or Long.
     */
    protected boolean safeAssign(Boolean value) {
        return value != null ? value.booleanValue() : false;
    }

    protected int safeAssign(Integer value) {
        return value != null ? value.intValue() : -1;
    }

    protected long safeAssign(Long value) {
        return value != null ? value.longValue() : -1L;
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        _readLock.lock();
        try {
            return key == modificationKey;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private T getTyped() {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            if(!_persisted.getAndSet(true) &&
                    !_unpersisted.get()) {
                getInternalDao().createOrUpdate(getTyped());
            }
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            if(!_unpersisted.getAndSet(true)) {
                getInternalDao().delete(getTyped());
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Subclasses supply the DAO for their concrete type, keyed by the String id.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;
}
