package com.syvatro.staug.library.preview;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Fills one cache for a list of folios: on a background thread it trims the cache to the list,
 * then requests each folio's preview through the provider, one at a time, for the high priority
 * orientation first. The provider's done handler does the caching. Once cancelled it stops and
 * withdraws its outstanding request.
 */
public class PreviewPrefetcher {

    private final PreviewCache _cache;
    private final FolioPreviewProvider _provider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final List<Folio> _foliosToPrefetch;
    private final Orientation _highPriorityOrientation;
    private final BackgroundExecutor _executor;

    /**
     * The FutureTask runs prefetch at most once. A task cancelled before the executor reaches it
     * never calls prefetch. An InterruptedException from prefetch stays inside the task and does
     * not reach the executor.
     */
    private final FutureTask<Void> _task = new FutureTask<Void>(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            prefetch();
            return null;
        }
    });

    /**
     * The signal factory is not used: the provider's futures carry their own signals.
     */
    public PreviewPrefetcher(PreviewCache cache,
                             FolioPreviewProvider provider,
                             PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                             int portraitWidth,
                             int landscapeWidth,
                             List<Folio> foliosToPrefetch,
                             Orientation highPriorityOrientation,
                             SignalFactory signalFactory,
                             BackgroundExecutor executor) {
        _cache = cache;
        _provider = provider;
        _priorityGenerator = priorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        // Not copied here. prefetch copies the list when it runs, so changes made until then are
        // seen.
        _foliosToPrefetch = foliosToPrefetch;
        _highPriorityOrientation = highPriorityOrientation;
        _executor = executor;
    }

    public void start() {
        // Calling start again does not fetch again: the task has already run or been cancelled.
        _executor.execute(_task);
    }

    /**
     * Interrupts the background thread, which cancels the request it waits for.
     */
    public void cancel() {
        // Before the task runs, this prevents it from running at all.
        _task.cancel(true);
    }

    private void prefetch() throws InterruptedException {
        // Copying takes the synchronized list's lock once, so the loop needs no lock.
        final List<Folio> folios = new ArrayList<Folio>(_foliosToPrefetch);
        // Trimming comes before any request, so folios dropped from the list leave the cache even
        // if the fetches are cancelled. An interrupt during the trim ends the run here.
        _cache.trimCache(folios);

        final Orientation lowPriorityOrientation = _highPriorityOrientation == Orientation.PORTRAIT
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        // Every folio is requested in the high priority orientation before any folio in the other
        // one.
        for (Orientation orientation : new Orientation[] { _highPriorityOrientation, lowPriorityOrientation }) {
            final int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
            // A width of zero or less skips that orientation entirely.
            if (width <= 0) {
                continue;
            }

            for (Folio folio : folios) {
                // Each request takes a fresh sequence, so within this generator's reason the
                // requests rank in loop order.
                FolioPreviewProvider.RequestFuture future = _provider.getPreviewFuture(
                        new PreviewDescriptor(folio, orientation, width), _priorityGenerator.getNext());
                _provider.submit(future);
                // Waiting for each request before submitting the next keeps at most one
                // outstanding request per prefetcher. An interrupt while waiting leaves the loops
                // through the finally.
                try {
                    // The result is only borrowed here; the provider has cached it by now.
                    future.get();
                } catch (ExecutionException e) {
                    // A failed folio is logged and skipped, and the loop goes on with the next
                    // one.
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Prefetcher] [%s] Prefetch failed.", future.getDescriptor());
                } finally {
                    // Does nothing once the future is done; after an interrupt it withdraws the
                    // request from its fulfiller.
                    future.cancel(true);
                }
            }
        }
        // Reached only when both orientations finish without an interrupt.
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Prefetcher] Done with %d folios.", folios.size());
    }
}
