package com.syvatro.staug.library.operation;

/**
 * OperationOwner can be given new operations and be told when operations are completed.
 */
public interface OperationOwner {
    /**
     * Called when an operation starts so it can be tracked.
     */
    void registerOperation(Operation<?> operation);
    void operationComplete(Operation<?> operation);
}
