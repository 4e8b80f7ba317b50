package com.syvatro.staug.content;

import android.graphics.Rect;

import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HorizontalJustification;
import com.syvatro.staug.foliomodel.ScalingBehavior;
import com.syvatro.staug.foliomodel.VerticalJustification;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Renders an asset into a ref-counted bitmap, either synchronously or as a task on the shared
 * scheduler of its asset type, ordered by the load priority of the content that shows it. The
 * layout setters and the viewport only matter to renderers that can render part of an asset at a
 * scale (PDF); the others ignore them and always render the whole asset.
 */
public abstract class AbstractRenderer {

    private final PrioritizedTaskScheduler<LoadPriority> _scheduler;
    /**
     * Null until setLoadPriority is called; renderAsync hands the scheduler whatever is set at
     * that moment.
     */
    private LoadPriority _loadPriority = null;
    private ListenableFuture<RefCountedBitmap> _future = null;

    protected AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> scheduler) {
        _scheduler = scheduler;
    }

    /**
     * Renders on the calling thread. The caller owns the returned bitmap's reference.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException;

    /**
     * Schedules render() at the current load priority. The callback runs on the thread that
     * finishes the task; an error thrown by render(), OutOfMemoryError included, reaches
     * onFailure, and so does the CancellationException of a cancelled render.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
        ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                return render();
            }
        });
        // With the direct executor the callback also runs on the thread that calls cancel(), while
        // that thread holds this renderer's lock.
        Futures.addCallback(task, callback, MoreExecutors.directExecutor());
        // Only the latest task is remembered; a render started by an earlier renderAsync call can
        // no longer be cancelled here.
        _future = task;
        // A later setLoadPriority replaces the field only; it does not reach a task already handed
        // to the scheduler.
        _scheduler.schedule(task, _loadPriority);
        return task;
    }

    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        _loadPriority = loadPriority;
    }

    /**
     * Cancels, and interrupts, the last render started by renderAsync.
     */
    public synchronized void cancel() {
        if (_future != null) {
            // true also interrupts a render() already running on the scheduler's thread.
            _future.cancel(true);
            // Cleared so a second cancel() does nothing.
            _future = null;
        }
    }

    /**
     * Releases what the renderer holds between renders; by default only the pending render.
     */
    public void unload() {
        // An override that still calls super.unload() also cancels the pending render.
        cancel();
    }

    /**
     * False means the scaling and viewport setters below have no effect.
     */
    public boolean isViewportScalable() {
        return false;
    }

    /**
     * @param anchorScalingFactor  the scale the content is laid out at
     * @param displayScalingFactor the scale it is shown at now
     */
    public void setScalingFactor(float anchorScalingFactor, float displayScalingFactor) {
        // Whole-asset renderers always render at the asset's own size.
    }

    public void setViewport(Rect viewport) {
        // Whole-asset renderers have no viewport.
    }

    /**
     * @return the part of the scaled content to render, or null for the whole asset
     */
    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        // Whole-asset renderers take the size from the decoded file.
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Whole-asset renderers leave scaling to the view.
    }

    public void setWindowSize(Dimension windowSize) {
        // Whole-asset renderers leave fitting to the view.
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        // Whole-asset renderers leave placement to the view.
    }

    public void setVerticalJustification(VerticalJustification verticalJustification) {
        // Whole-asset renderers leave placement to the view.
    }
}
