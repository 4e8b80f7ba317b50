/*
 * Runs overlay action runnables on a supplied executor while letting at most a fixed number run at
 * once; the rest wait in a FIFO queue. Each started runnable is wrapped in a ListenableFutureTask
 * whose listener, on completion or cancellation, drops it from the running set and the
 * runnable-to-wrapper map and starts the next queued runnable. Queued and running work can be
 * cancelled by id, by id and event type, or all together. All access to the queue, running set,
 * map and pause flag goes through synchronized methods on this instance.
 */
package com.syvatro.staug.content.overlays.binding;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Handles queuing up tasks + limiting number of tasks that can run simultaneously.
 */
class OverlayActionTaskScheduler {

	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;
		QueuedRunnable(Runnable pRunnable, String pId, OnEventOverlayBinding.Type pEventType) {
			runnable = pRunnable;
			id = pId;
			event = pEventType;
		}
	}

	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;
		Wrapper(ListenableFutureTask<Void> pTask, String pId, OnEventOverlayBinding.Type pEventType) {
			task = pTask;
			id = pId;
			event = pEventType;
		}
		void cancel() {
			task.cancel(true);
		}
	}

	/**
	 * Holds runnables that found no free slot, in submission order; it is unbounded, so offer only
	 * fails at Integer.MAX_VALUE entries.
	 */
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	/**
	 * Runnables currently handed to the executor; its size is what the capacity limit is checked
	 * against.
	 */
	private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
	private boolean _isPaused = false;
	/**
	 * Maps each running runnable to its wrapper, so cancellation can find the future and match on
	 * id and event type.
	 */
	private Map<Runnable,Wrapper> _runnableToWrapper = new LinkedHashMap<>();

	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		// A limit of 0 would queue every task forever, because nothing would ever complete to
		// drain the queue.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule(final Runnable runnable, String id, OnEventOverlayBinding.Type eventType) {
		// For example, with a limit of 2 and 2 running, a third call is queued; when one finishes,
		// the size drops to 1 and runNextTask starts it.
		if (hasCapacityToRun()
			&& !_isPaused) {
			final Wrapper wrapper = wrap(runnable, id, eventType);
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			// Registration happens before execute, so a listener firing at once on completion
			// always finds the map and set entries to remove.
			_executor.execute(wrapper.task);
		}
		else {
			if (!_queue.offer(new QueuedRunnable(runnable, id, eventType))) {
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}

	public synchronized void cancelTasksById(String id) {
		Iterator<QueuedRunnable> queueIter = _queue.iterator();
		while (queueIter.hasNext()) {
			final QueuedRunnable queuedRunnable = queueIter.next();
			// Queued entries must have a non-null id, or equals throws here.
			if (queuedRunnable.id.equals(id)) {
				queueIter.remove();
			}
		}

		// This iterates a copy because wrapper.cancel runs the completion listener on this thread,
		// and that listener can remove from and add to _runningTasks.
		Iterator<Runnable> runningTaskIter = new ArrayList<>(_runningTasks).iterator();
		while (runningTaskIter.hasNext()) {
			final Runnable runningTask = runningTaskIter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningTask);
			if (wrapper != null
				&& wrapper.id.equals(id)) {
				_runnableToWrapper.remove(runningTask);
				_runningTasks.remove(runningTask);
				// Cancelling frees a slot, so the listener's runNextTask may immediately start a
				// queued task that does not match this id.
				wrapper.cancel();
			}
		}
	}

	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type eventType) {
		Iterator<QueuedRunnable> queueIter = _queue.iterator();
		while (queueIter.hasNext()) {
			final QueuedRunnable queuedRunnable = queueIter.next();
			if (queuedRunnable.id.equals(id)
				&& queuedRunnable.event == eventType) {
				queueIter.remove();
			}
		}

		Iterator<Runnable> runningTaskIter = new ArrayList<>(_runningTasks).iterator();
		while (runningTaskIter.hasNext()) {
			final Runnable runningTask = runningTaskIter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningTask);
			if (wrapper != null
				&& wrapper.id.equals(id)
				&& wrapper.event == eventType) {
				_runnableToWrapper.remove(runningTask);
				_runningTasks.remove(runningTask);
				wrapper.cancel();
			}
		}
	}

	public synchronized void cancelAll() {
		// The queue is cleared first so that the listener triggered by each cancel finds nothing
		// to run. Without that, it would add to _runningTasks while this loop iterates it.
		_queue.clear();
		Iterator<Runnable> runningTaskIter = _runningTasks.iterator();
		while (runningTaskIter.hasNext()) {
			final Runnable runningTask = runningTaskIter.next();
			final Wrapper wrapper = _runnableToWrapper.get(runningTask);
			// Removing through the iterator before cancel keeps the listener's own remove a no-op
			// on an entry already gone.
			runningTaskIter.remove();
			if (wrapper != null) {
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable task, String pId) {
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized Wrapper wrap(
		final Runnable task,
		final String pId,
		final OnEventOverlayBinding.Type pEventType)
	{
		// The null is the future's result value. Cancelling with true interrupts the task if it is
		// running, or prevents it from starting if the executor has not run it yet.
		final ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);

		// directExecutor runs this on whichever thread completes or cancels the future, which is
		// why the cancel paths re-enter onTaskComplete while still holding this monitor.
		futureTask.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task, pId);
			}
		}, MoreExecutors.directExecutor());

		return new Wrapper(futureTask, pId, pEventType);
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			// Starts at most one queued task per completion, through schedule, which rechecks
			// capacity and requeues the task at the tail if no slot is free.
			QueuedRunnable task = _queue.poll();
			if (task != null) {
				// Schedule it to run
				schedule(task.runnable, task.id, task.event);
			}
		}
	}
}
