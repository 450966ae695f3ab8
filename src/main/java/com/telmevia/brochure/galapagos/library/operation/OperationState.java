package com.telmevia.brochure.galapagos.library.operation;

/**
 * States of an {@link Operation}. The declaration order matters: Operation.isDone() treats
 * COMPLETED and every state declared after it as done, and waitForCompletion() rejects every
 * state declared before ACTIVE. ORMLite stores the state by name.
 */
public enum OperationState {
    /**
     * Any state added after COMPLETED counts as done. Renaming a state breaks stored rows, because
     * they hold the name.
     */
    INITIALIZED,
    ACTIVE,
    PAUSED,
    COMPLETED,
    CANCELLED,
    SUSPENDED,
    FAILED
}
