package com.syvatro.staug.library.operation;

/**
 * Represents the state of an Operation.
 */
public enum OperationState {
    /**
     * Lifecycle states an operation can be in.
     */
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED,
    SUSPENDED
}
