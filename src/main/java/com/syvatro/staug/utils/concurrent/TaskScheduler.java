package com.syvatro.staug.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * <p>
 * A scheduler for running long running tasks on a background thread. The tasks will be queued up and executed as capacity allows.
 * </p>
 */
public class TaskScheduler {

    private final Set<Runnable>                 _runningTasks    = new LinkedHashSet<Runnable>();
    private boolean                             _isPaused        = false;
    /**
     * Maps each running task to its future so cancel can find it. Entries are removed in
     * onTaskComplete.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper   = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    private final Executor                      _executor;
    private final BlockingQueue<Runnable>       _queue;
    private final int                           _maxSimultaneousTasks;

    /**
     * The queue is owned by the caller and holds tasks that could not start yet. Its ordering
     * decides which one runs next.
     */
    TaskScheduler(Executor executor, BlockingQueue<Runnable> tasks, int maxSimultaneousTasks) {
	// With zero slots no task could ever start, and every task would sit in the queue forever.
	if (maxSimultaneousTasks < 1) {
	    throw new IllegalArgumentException("Must be able to run at least 1 task!");
	}
        _executor = executor;
	_queue = tasks;
	_maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Schedule the given task to run on the executor. The task starts immediately if fewer than the maximum number of
     * simultaneous tasks are running and the scheduler is not paused; otherwise it is queued.
     */
    public synchronized void schedule(Runnable task) {
        // The task is added to the map and the set before it reaches the executor. A direct
        // executor may finish it and call onTaskComplete before execute returns.
        if (hasCapacityToRun() && !_isPaused) {
            ListenableFutureTask<Void> wrapped = wrap(task);
            _taskToWrapper.put(task, wrapped);
            _runningTasks.add(task);
            _executor.execute(wrapped);
        } else {
            // Any capacity limit on the queue makes add throw instead of blocking.
            _queue.add(task);
        }
    }

    /**
     * Resume processing scheduled tasks.
     */
    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Starts queued tasks until the simultaneous limit is reached. Each completion then
            // pulls the next one.
            while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
                runNextTask();
            }
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    /**
     * @return whether or not we are currently paused.
     */
    public synchronized boolean isPaused() {
        return _isPaused;
    }

    /**
     * Cancel the given task.
     * <P>Note cancelling does not guarantee that the job will actually stop.
     */
    public synchronized void cancel(Runnable task) {
        // A task still waiting in the queue has no wrapper, so this call does nothing for it.
        ListenableFuture<Void> wrapper = _taskToWrapper.get(task);
        if (wrapper != null) {
            wrapper.cancel(true);
        }
    }

    /**
     * Cancel all tasks.
     */
    public synchronized void cancelAll() {
        _queue.clear();

        // Removing tasks from the set here means the completion listener, which runs during
        // wrapper.cancel, finds nothing to remove. The queue was cleared first so that listener
        // also starts no new task.
        Iterator<Runnable> it = _runningTasks.iterator();
        while (it.hasNext()) {
            Runnable task = it.next();
            ListenableFuture<Void> wrapper = _taskToWrapper.get(task);
            it.remove();
            wrapper.cancel(true);
        }
    }

    /**
     * Get a snapshot of the currently running tasks. This returns a copy and will not be updated.
     */
    synchronized Set<Runnable> getRunningTasks() {
	return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
	return (_runningTasks.size() < _maxSimultaneousTasks);
    }

    private synchronized void onTaskComplete(Runnable task) {
	// Runs on whichever thread completes or cancels the future, because the listener uses the
	// same-thread executor. Being synchronized keeps it consistent with schedule.
	_taskToWrapper.remove(task);
	_runningTasks.remove(task);
	runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
	// A null result gives a Void future. The listener runs after normal completion, after an
	// exception and after cancellation alike.
	ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
	wrapper.addListener(new Runnable() {
	    @Override
	    public void run() {
		onTaskComplete(task);
	    }
	}, MoreExecutors.directExecutor());
	return wrapper;
    }

    private synchronized void runNextTask() {
	if (!_isPaused) {
	    Runnable task = _queue.poll();
	    if (task != null) {
		// Capacity has just been freed, so schedule will normally run the task rather than put it
		// back in the queue.
		schedule(task);
	    }
	}
    }
}
