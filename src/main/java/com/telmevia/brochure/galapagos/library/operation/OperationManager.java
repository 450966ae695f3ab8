package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps every live operation of the application, keyed by id. Operations register themselves in
 * postConstruct and are removed when they complete; listeners watch the map's add and remove
 * signals.
 */
@Singleton
public class OperationManager {

    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    @Inject
    public OperationManager() {
    }

    /**
     * Returns the live map itself, not a copy; reads through it are not guarded by this lock.
     */
    public synchronized SignalingMap<String, Operation<?>> getCurrentOperations() {
        return _currentOperations;
    }

    public synchronized void registerOperation(Operation<?> operation) {
        // put replaces any operation already registered under the same id.
        _currentOperations.put(operation.getId(), operation);
    }

    public synchronized void operationComplete(Operation<?> operation) {
        // Removes whatever is registered under this id now, even if that is a different operation
        // with the same id.
        _currentOperations.remove(operation.getId());
    }
}
