/*
 * Resolves one preview descriptor for any number of waiting request futures by trying the memory
 * cache, then a disk load, then a remote load, and giving the same bitmap (or null) to every
 * future. The first future added starts the work. Later adds and removals only reprioritise the
 * pending load: they reschedule it at the best remaining priority and cancel the previous task.
 * Each load task reports back through a listener that either moves from disk to remote or
 * completes. Completion marks the state DONE, fills every future, fires the done signal and
 * cancels any pending task.
 */
package com.syvatro.staug.library.preview;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

class RequestFulfiller {

  /**
   * Payload of the done signal; previewBitmap is null when nothing was found or when every request
   * was withdrawn.
   */
  public static class Result {
    Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
      this.fulfiller = fulfiller;
      this.previewBitmap = previewBitmap;
    }

    public final RequestFulfiller fulfiller;
    public final RefCountedBitmap previewBitmap;
  }

  public RequestFulfiller(PreviewDescriptor descriptor,
      PreviewCache memoryCache,
      PreviewCache diskCache,
      PreviewProvider remoteProvider,
      PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
      PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
      SignalFactory signalFactory) {
    _descriptor = descriptor;
    _memoryCache = memoryCache;
    _diskCache = diskCache;
    _remoteProvider = remoteProvider;
    _diskLoadScheduler = diskLoadScheduler;
    _remoteLoadScheduler = remoteLoadScheduler;

    _doneSignal = signalFactory.createSignal();
  }

  /**
   * Returns false once the fulfiller is DONE or when the same future is already registered.
   * Removing the last future always completes the fulfiller, so a set size of one after adding
   * only happens on the first add, which starts the cache lookup. A later future whose priority
   * compares lower than the current best gets the pending load rescheduled at that better
   * priority.
   */
  public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture requestFuture) {
    // Read before the add so the new future's priority is compared with the previous best rather
    // than with itself.
    PreviewLoadPriority oldPriority = getHighestRequestPriority();
    boolean addSuccess = false;
    if (_state != State.DONE && _requestFutures.add(requestFuture)) {
      addSuccess = true;
      if (_requestFutures.size() == 1) {
        beginWork();
      } else {
        if (oldPriority != null && requestFuture.getPriority().compareTo(oldPriority) < 0) {
          updateCurrentLoadTask();
        }
      }
    }

    return addSuccess;
  }

  /**
   * Removing the last future completes the fulfiller with a null result. If the removed future
   * compared strictly better than every remaining one, the load is rescheduled at the remaining
   * best, less urgent, priority.
   */
  public void removeRequestFuture(FolioPreviewProvider.RequestFuture requestFuture) {
    synchronized (this) {
      if (_state != State.DONE) {
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.",
            _descriptor, requestFuture.getPriority().toString());
        if (_requestFutures.remove(requestFuture)) {
          PreviewLoadPriority newPriority = getHighestRequestPriority();
          if (newPriority == null) {
            // getHighestRequestPriority returns null only for an empty set, so outstanding futures
            // with no priority found is treated as a broken invariant.
            if (_requestFutures.size() != 0) {
              throw new IllegalStateException(
                  "Couldn't find next priority, yet there are outstanding requests!");
            } else {
              handleCompletion(null);
            }
          } else {
            if (requestFuture.getPriority().compareTo(newPriority) < 0) {
              updateCurrentLoadTask();
            }
          }
        }
      }
    }
  }

  public PreviewDescriptor getDescriptor() {
    return _descriptor;
  }

  public Signal<Result> getDoneSignal() {
    return _doneSignal;
  }

  /**
   * Internal / private helpers
   */

  private synchronized PreviewLoadPriority getHighestRequestPriority() {
    // Lower compareTo means more urgent: for futures with priorities a and b where b.compareTo(a)
    // < 0, b is returned. An empty set yields null.
    PreviewLoadPriority highestPriority = null;
    for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
      PreviewLoadPriority futurePriority = future.getPriority();
      if (highestPriority == null || futurePriority.compareTo(highestPriority) < 0) {
        highestPriority = futurePriority;
      }
    }
    return highestPriority;
  }

  /**
   * Runs only while no load task exists. A memory-cache hit is retained first because
   * handleCompletion releases its result after dispatching. A miss, including an interrupted
   * lookup that leaves memoryBitmap null, moves on to the disk stage.
   */
  private synchronized void beginWork() {
    if (_currentTask == null) {
      RefCountedBitmap memoryBitmap = null;
      try {
        memoryBitmap = _memoryCache.getPreview(_descriptor);
      } catch (InterruptedException e) {
        DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e,
            "Retrieval from the memory cache isn't expected to be interruptable!");
      }

      if (memoryBitmap != null) {
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
            "[%s] [Request Context] [%s] Loaded from memory cache.",
            android.os.Process.myTid(), _descriptor);
        memoryBitmap.retain();
        handleCompletion(memoryBitmap);
      } else {
        _state = State.LOADING_FROM_DISK;
        updateCurrentLoadTask();
      }
    }
  }

  /**
   * Builds a load task for the current stage, schedules it at the best outstanding priority, makes
   * it current and cancels the task it replaces. Only the disk and remote stages are valid here.
   */
  private synchronized void updateCurrentLoadTask() {
    final PreviewProvider provider;
    PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;
    if (_state == State.LOADING_FROM_DISK) {
      DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Request Context] [%s] Updating task to load from disk.",
          android.os.Process.myTid(), _descriptor);
      provider = _diskCache;
      scheduler = _diskLoadScheduler;
    } else if (_state == State.LOADING_REMOTE_RESOURCE) {
      DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Request Context] [%s] Updating task to remote load.",
          android.os.Process.myTid(), _descriptor);
      provider = _remoteProvider;
      scheduler = _remoteLoadScheduler;
    } else {
      throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
    }

    final AtomicReference<RefCountedBitmap> bitmap = new AtomicReference<RefCountedBitmap>(null);
    final ListenableFutureTask<RefCountedBitmap> task =
        ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
          @Override
          public RefCountedBitmap call() throws Exception {
            bitmap.set(provider.getPreview(_descriptor));
            return bitmap.get();
          }
        });
    // Because of the direct executor, the listener runs on whichever thread completes or cancels
    // the task. It takes the fulfiller's lock so its state changes are serialised with the public
    // methods.
    task.addListener(new Runnable() {
      @Override
      public void run() {
        synchronized (RequestFulfiller.this) {
          if (task.isCancelled()) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                android.os.Process.myTid(), _descriptor, System.identityHashCode(this));
            // A cancelled task that is no longer current was replaced or cleaned up here and is
            // ignored. One still current was cancelled from elsewhere, so the load restarts for
            // the remaining futures or completes with null.
            if (_currentTask == task) {
              if (_requestFutures.size() > 0) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                    android.os.Process.myTid(), _descriptor);
                updateCurrentLoadTask();
              } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Task preempted and no more futures.",
                    android.os.Process.myTid(), _descriptor);
                handleCompletion(null);
              }
            }
          } else {
            RefCountedBitmap result = null;
            try {
              // Provider failures arrive wrapped, so the interruption check looks at the
              // exception's cause; any other failure leaves result null.
              result = task.get();
            } catch (Exception e) {
              // A remote load that was interrupted without being cancelled is resubmitted while
              // requests are still outstanding.
              if (e.getCause() instanceof InterruptedException
                  && !task.isCancelled()
                  && _state == State.LOADING_REMOTE_RESOURCE
                  && _requestFutures.size() > 0) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                    android.os.Process.myTid(), _descriptor);
                updateCurrentLoadTask();
                return;
              }
            }

            // An empty disk result moves on to the remote stage in place of completing.
            if (result == null && _state == State.LOADING_FROM_DISK) {
              _state = State.LOADING_REMOTE_RESOURCE;
              updateCurrentLoadTask();
            } else {
              // A null result here means the load failed or found nothing.
              DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                  "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                  android.os.Process.myTid(), _descriptor, System.identityHashCode(result), _state);
              handleCompletion(result);
            }
          }
        }
      }
    }, MoreExecutors.directExecutor());

    PreviewLoadPriority priority = getHighestRequestPriority();
    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
        "[%s] [Request Context] [%s] Starting task [%s]",
        android.os.Process.myTid(), _descriptor, System.identityHashCode(task));
    scheduler.schedule(task, priority);

    // The new task becomes current before the old one is cancelled. The old task's listener, which
    // runs synchronously inside cancel, then sees it is no longer current and does nothing.
    FutureTask<RefCountedBitmap> oldTask = _currentTask;
    _currentTask = task;
    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
        "[%s] [Request Context] [%s] Current task now [%s]",
        android.os.Process.myTid(), _descriptor, System.identityHashCode(task));
    if (oldTask != null) {
      DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Request Context] [%s] Cancelling task [%s]",
          android.os.Process.myTid(), _descriptor, System.identityHashCode(oldTask));
      oldTask.cancel(true);
    }
  }

  /**
   * Futures are filled in the order they were added, since the set is a LinkedHashSet. Signal
   * listeners receive the result before this fulfiller's reference to it is released.
   */
  private synchronized void handleCompletion(RefCountedBitmap result) {
    _state = State.DONE;
    for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
      DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
          android.os.Process.myTid(), _descriptor, System.identityHashCode(result),
          System.identityHashCode(future));
      future.setFinalResult(result);
    }

    _doneSignal.dispatch(new Result(this, result));

    if (result != null) {
      result.release();
    }

    // Cancelling here makes the finished task's own listener a no-op, since cleanUp clears
    // _currentTask before cancelling.
    cleanUp();
  }

  /**
   * Empties the future set and cancels any pending task. With the state already DONE, later add
   * and remove calls are ignored.
   */
  private synchronized void cleanUp() {
    _requestFutures.clear();
    if (_currentTask != null) {
      DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
          "[%s] [Request Context] [%s] Cleaning up current task [%s]",
          android.os.Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
      FutureTask<RefCountedBitmap> task = _currentTask;
      _currentTask = null;
      task.cancel(true);
    }
  }

  /**
   * States only move forward: INITIALIZED to LOADING_FROM_DISK to LOADING_REMOTE_RESOURCE, with
   * DONE reachable from each of them.
   */
  private enum State {
    INITIALIZED,
    LOADING_FROM_DISK,
    LOADING_REMOTE_RESOURCE,
    DONE
  }

  private State _state = State.INITIALIZED;

  /**
   * Outstanding requests in insertion order; the set rejects duplicates.
   */
  private final Set<FolioPreviewProvider.RequestFuture> _requestFutures =
      new LinkedHashSet<FolioPreviewProvider.RequestFuture>();
  /**
   * The pending load task; null before the disk stage starts and after cleanUp.
   */
  private FutureTask<RefCountedBitmap> _currentTask = null;

  private final PreviewDescriptor _descriptor;
  private final PreviewCache _memoryCache;
  private final PreviewCache _diskCache;
  private final PreviewProvider _remoteProvider;
  private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
  private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;

  private final SignalFactory.SignalImpl<Result> _doneSignal;
}
