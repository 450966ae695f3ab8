package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;

/**
 * Something that operations run on behalf of (the library model or a piece of content). An
 * operation registers with its owner through setOwner and reports back when it is done.
 */
public interface OperationOwner {

    /**
     * All operations currently registered with this owner, keyed by operation id.
     */
    SignalingMap<String, Operation<?>> getCurrentOperations();

    /**
     * The one state-changing operation currently running on this owner, or null.
     */
    Operation<?> getCurrentStateChangingOperation();

    /**
     * The owner keys the operation by its id, so the id must be set before this is called.
     */
    void registerOperation(Operation<?> operation);

    /**
     * After this the operation is no longer in getCurrentOperations().
     */
    void operationComplete(Operation<?> operation);
}
