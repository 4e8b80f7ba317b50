/*
 * Keeps a map of running operations keyed by id, guarded by a read-write lock, and hands out ids
 * to operations that arrive without one. Ids come from a UUID task that is kept one step ahead on
 * the background executor, so a registration usually finds an id ready.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.signal.collection.SignalingHashMap;
import com.syvatro.staug.signal.collection.SignalingMap;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the currently running Operations by their id
 */
@Singleton
public class OperationManager {
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * The pending id request; it is replaced only inside generateOperationId, which runs under the
     * write lock.
     */
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor) {
        _executor = executor;

        // Starts the first id request at once so the first registration need not wait for UUID
        // generation.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    /**
     * The read lock covers only fetching the field; the caller gets the live map itself, not a
     * copy.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
            // If id generation fails, the exception is logged, the id stays null, and the
            // operation is still stored under that id.
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
		}
    }

    void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			// Removes by the operation's current id, so the id must not change between register
			// and complete.
			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}
    }

    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            // Blocks until the pending UUID is ready; the finally block then queues a fresh
            // request even when get throws.
            return _uuidRequest.get();
        } finally {
            // Start another task in the background while we give the id to the new task.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }
}
