package com.syvatro.staug.utils.concurrent;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * <p>
 * A scheduler that runs at most a given number of tasks at a time on an executor and starts the
 * most urgent waiting task whenever a slot frees up.
 * </p>
 * <p>
 * Priority direction: the priority with the lower compareTo sorts first and is the more urgent
 * one (as RequestFulfiller and content.LoadPriority order them, so an IN_VIEW LoadPriority runs
 * before a NEAR one). A null priority is the least urgent of all. Tasks of equal priority run in
 * the order they were scheduled.
 * </p>
 * <p>
 * With {@link PreemptionOptions#ALLOWED}, a task that is more urgent than a running one while no
 * slot is free cancels (and interrupts) the least urgent running task; the owner of that task sees
 * it cancelled and may schedule it again. A task cancelled by its owner while still waiting is
 * dropped from the queue.
 * </p>
 * <p>
 * Tasks are started and cancelled outside the scheduler's lock, so task listeners may take their
 * own locks and schedule again.
 * </p>
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>> {

    public enum PreemptionOptions {
        ALLOWED,
        NOT_ALLOWED
    }

    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    private final PreemptionOptions _preemptionOptions;
    /**
     * Waiting tasks, most urgent first; Entry.compareTo breaks ties by sequence.
     */
    private final PriorityQueue<Entry> _queue = new PriorityQueue<Entry>();
    /**
     * Holds at most _maxSimultaneousTasks entries. A preempted entry stays here until its listener
     * removes it, so it keeps its slot until then.
     */
    private final Set<Entry> _runningTasks = new LinkedHashSet<Entry>();
    private long _sequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
        // With zero slots no task could ever start.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
        _preemptionOptions = preemptionOptions;
    }

    /**
     * Schedule the task with the given priority (null = least urgent). It starts at once when a
     * slot is free, otherwise it waits in the queue.
     */
    public void schedule(ListenableFutureTask<?> task, P priority) {
        final Entry entry;
        Entry toStart = null;
        Entry toPreempt = null;
        synchronized (this) {
            // The sequence keeps tasks of equal priority in first-come order.
            entry = new Entry(task, priority, _sequence++);
            if (_runningTasks.size() < _maxSimultaneousTasks) {
                _runningTasks.add(entry);
                toStart = entry;
            } else {
                _queue.add(entry);
                if (_preemptionOptions == PreemptionOptions.ALLOWED) {
                    toPreempt = findTaskToPreempt(entry);
                }
            }
        }

        // The listener also runs when the owner cancels the task, so a cancelled waiting task
        // leaves the queue at once.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(entry);
            }
        }, MoreExecutors.directExecutor());

        if (toStart != null) {
            // Started outside the lock, so an executor that runs the task inline does not hold the
            // scheduler's lock.
            _executor.execute(toStart.task);
        }
        if (toPreempt != null) {
            // Its completion listener frees the slot and starts the most urgent waiting task.
            toPreempt.task.cancel(true);
        }
    }

    /**
     * Drops every waiting task and cancels every running one.
     */
    public void cancelAll() {
        List<Entry> toCancel;
        synchronized (this) {
            // Copied under the lock and cancelled outside it, because cancelling fires listeners
            // that take the lock. Running entries stay in _runningTasks until their own listeners
            // remove them.
            toCancel = new ArrayList<Entry>(_queue);
            toCancel.addAll(_runningTasks);
            _queue.clear();
        }
        for (Entry entry : toCancel) {
            entry.task.cancel(true);
        }
    }

    /**
     * The least urgent running task, if the new entry is more urgent than it and it is not
     * already being preempted.
     */
    private Entry findTaskToPreempt(Entry entry) {
        Entry victim = null;
        for (Entry running : _runningTasks) {
            // The highest compareTo is the least urgent. Entries already being preempted are
            // skipped, so two new tasks never cancel the same one.
            if (!running.preempted && (victim == null || running.compareTo(victim) > 0)) {
                victim = running;
            }
        }
        // Only a strictly more urgent entry preempts; a new entry of equal priority has a later
        // sequence and never wins.
        if (victim != null && entry.compareTo(victim) < 0) {
            victim.preempted = true;
            return victim;
        }
        return null;
    }

    private void onTaskComplete(Entry entry) {
        Entry next = null;
        synchronized (this) {
            // A running entry frees a slot, and the most urgent waiting one takes it. An entry
            // that was not running was still waiting, and is simply dropped.
            if (_runningTasks.remove(entry)) {
                next = _queue.poll();
                if (next != null) {
                    _runningTasks.add(next);
                }
            } else {
                _queue.remove(entry);
            }
        }
        if (next != null) {
            _executor.execute(next.task);
        }
    }

    private class Entry implements Comparable<Entry> {
        final ListenableFutureTask<?> task;
        final P priority;
        final long sequence;
        boolean preempted = false;

        Entry(ListenableFutureTask<?> task, P priority, long sequence) {
            this.task = task;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(Entry other) {
            int r;
            if (priority == null || other.priority == null) {
                // Null sorts after every non-null priority (null against X gives 1 - 0 = 1); two
                // nulls tie and fall through to the sequence.
                r = (priority == null ? 1 : 0) - (other.priority == null ? 1 : 0);
            } else {
                r = priority.compareTo(other.priority);
            }
            // Sequences are unique, so two distinct entries never compare equal and the order is
            // total.
            return r != 0 ? r : Long.compare(sequence, other.sequence);
        }
    }
}
