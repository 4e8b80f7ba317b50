/*
 * Hands out preview bitmaps for folios, merging concurrent requests for the same descriptor into
 * one RequestFulfiller, which draws on the memory cache, the disk cache and the remote provider
 * through two prioritized schedulers. A caller gets a RequestFuture from getPreviewFuture and
 * passes it to submit, which attaches it to an existing or a new fulfiller kept in a concurrent
 * map. When a fulfiller finishes, its bitmap is written to the memory or disk cache in the
 * background. That happens only if the folio is in the matching list and the width matches the
 * configured width for its orientation. The orientation, width and folio-list setters restart the
 * prefetchers.
 */
package com.syvatro.staug.library.preview;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProvider {

    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    /**
     * These are built once by the dependency factory in the constructor, and the same instances
     * are handed to every fulfiller created in submit.
     */
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    /**
     * A reset replaces these, cancelling the previous instance first. Each stays null until a
     * reset finds all of its preconditions met.
     */
    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    /**
     * A null or empty list keeps that cache's prefetcher from starting, and it stops finished
     * previews from being cached there.
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    /**
     * A width of 0 or less counts as unset when deciding whether a prefetcher may start.
     */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    /**
     * While this is null, neither prefetcher is started.
     */
    private Orientation _highPriorityOrientation = null;

    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler
            = new Signal.Handler<RequestFulfiller.Result>() {
        @Override
        public void onDispatch(RequestFulfiller.Result result) {
            RequestFulfiller fulfiller = result.fulfiller;
            PreviewDescriptor descriptor = fulfiller.getDescriptor();
            RefCountedBitmap previewBitmap = result.previewBitmap;
            fulfiller.getDoneSignal().remove(this);
            // The two-argument remove drops the entry only if it still maps to this fulfiller, so
            // a newer fulfiller already installed for the same descriptor stays in place.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);

            if (previewBitmap != null) {
                // Hold an extra retain on the bitmap while deciding whether it should be cached.
                previewBitmap.retain();
                // Holds the provider's lock so that the widths and folio lists cannot change
                // between the match check and the decisions to cache.
                synchronized (FolioPreviewProvider.this) {
                    // For example, a PORTRAIT descriptor of width 768 is cached while
                    // _portraitWidth is 768, but once setPortraitWidthToCache(1024) has run, the
                    // same result is not cached.
                    if (descriptorMatchesCurrentConfiguration(descriptor)) {
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        }

                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                        }
                    }
                }
                // Each cacheInBackgroundThread call takes its own retain, so this matching release
                // can happen as soon as scheduling is decided.
                previewBitmap.release();
            }
        }
    };

    /**
     * Every submitted future gets this handler. When a future ends cancelled, the handler detaches
     * it from the fulfiller currently mapped for its descriptor. A future that completes normally
     * needs no action here.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler
            = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(com.syvatro.staug.library.preview.FolioPreviewProvider.RequestFuture future) {
            if (future.isCancelled()) {
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
                if (fulfiller != null) {
                    fulfiller.removeRequestFuture(future);
                }
            }
        }
    };

    /**
     * Holds at most one fulfiller per descriptor. Entries go in through putIfAbsent in submit and
     * come out through _fulfillerDoneHandler when the fulfiller finishes.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap
            = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();



    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
                         SignalFactory signalFactory,
                         BackgroundExecutor executor) {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;
        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();

        // Remote and disk loads get separate schedulers, built the same way on the shared
        // executor, and both are passed to every new fulfiller.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<>(
                _executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);

        _diskLoadScheduler = new PrioritizedTaskScheduler<>(
                _executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * Returns a future which can be used to obtain the preview of the given folio.
     *
     * @param descriptor The dimensions of the preview desired.
     * @return A future which will contain the preview image when done.
     */
    public RequestFuture getPreviewFuture(
            PreviewDescriptor descriptor,
            PreviewLoadPriority priority) {
        // Each future gets its own RequestCallable, which only returns what setFinalResult stored.
        // The future does nothing until it is passed to submit.
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    /**
     * Attaches the future to the fulfiller for its descriptor, repeating until the add succeeds.
     * Two races are handled. Another thread may install a fulfiller between the lookup and
     * putIfAbsent. A fulfiller that is found may already be done and refuse new futures. In both
     * cases the local reference is cleared and the lookup starts again.
     */
    public void submit(RequestFuture future) {
        // Add signaler so a cancelled future is removed from its fulfiller
        future.getDoneSignal().add(_requestFutureCleanupHandler);

        PreviewDescriptor descriptor = future.getDescriptor();
        RequestFulfiller fulfiller = null;
        boolean futureAdded = false;
        while (!futureAdded) {
            while (fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller == null) {
                    // No fulfiller found, create a new one
                    fulfiller = new RequestFulfiller(
                            descriptor,
                            _memoryCache,
                            _diskCache,
                            _remoteProvider,
                            _diskLoadScheduler,
                            _remoteLoadScheduler,
                            _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            android.os.Process.myTid(),
                            descriptor,
                            System.identityHashCode(fulfiller));
                    // The done handler is attached before the fulfiller is published in the map,
                    // so it is already in place when any other thread can reach that fulfiller.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    RequestFulfiller currentFulfiller =
                            _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

                    // But wait, if putIfAbsent already had a fulfiller (which must have been added
                    // since we last checked) then we need to start over to make sure our new
                    // request gets added
                    if (currentFulfiller != null) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller " +
                                        "since current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(),
                                descriptor,
                                System.identityHashCode(currentFulfiller));
                        // The losing fulfiller never received a future, so it is simply discarded
                        // and the next pass picks up the one that won.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }

                    // Re-enters the inner loop. If the fulfiller was installed it is non-null and
                    // the loop exits; if it lost the race it is null and the lookup repeats.
                    continue;
                }

                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller));
            }

            futureAdded = fulfiller.addRequestFuture(future);
            if (!futureAdded) {
                // Just because we found a fulfiller doesn't mean it isn't done already.
                // If addRequestFuture returns false, it signals that it's done and we'll start over
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. " +
                                "Starting over.",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller));

                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                fulfiller = null;
                continue;
            }

            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                    android.os.Process.myTid(),
                    descriptor,
                    System.identityHashCode(fulfiller));
        }

    }

    /**
     * Restarts both prefetchers on every call, even when the orientation is unchanged.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        _highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int portraitWidth) {
        // Returns early only when the same nonzero width is set again. Setting 768 twice restarts
        // once, but setting 0 twice restarts both times.
        if (_portraitWidth != 0 && _portraitWidth == portraitWidth) {
            return;
        }

        _portraitWidth = portraitWidth;
        resetBothPrefetchers();
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
        // The caller's list is wrapped rather than copied, and only the memory prefetcher is
        // restarted.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);
        resetDiskPrefetcher();
    }

    /**
     * Empties the in-memory folio list, so finished previews stop being cached in memory. It
     * cancels both prefetchers without starting new ones, and then trims the memory cache against
     * the now empty list. The disk list is left as it is, so a later setter call can restart disk
     * prefetching.
     */
    public synchronized void stopCachingAndClearMemoryCache() {
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException e) {
            // Catch and eat. We were cancelled.
        }
    }

    /**
     * Always cancels the current prefetcher. It starts a new one only when an orientation is set,
     * the folio list is non-empty and at least one width is positive; otherwise the field keeps
     * the cancelled instance.
     */
    private synchronized void resetMemoryPrefetcher() {
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        if (_highPriorityOrientation == null
                || _foliosToCacheInMemory == null
                || _foliosToCacheInMemory.isEmpty()
                || (_portraitWidth <= 0 && _landscapeWidth <= 0)) {
            return;
        }

        // The widths, list and orientation are captured as they are now, and any later setter call
        // builds a replacement prefetcher instead of updating this one.
        _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                _memoryCache,
                this,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(
                        PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                _portraitWidth,
                _landscapeWidth,
                _foliosToCacheInMemory,
                _highPriorityOrientation);

        _memoryCachePrefetcher.start();
    }


    /**
     * Follows the same rules as resetMemoryPrefetcher, using the disk list, the disk cache and
     * DISK_PRE_CACHE priorities.
     */
    private synchronized void resetDiskPrefetcher() {
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        if (_highPriorityOrientation == null
                || _foliosToCacheOnDisk == null
                || _foliosToCacheOnDisk.isEmpty()
                || (_portraitWidth <= 0 && _landscapeWidth <= 0)) {
            return;
        }

        _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                _diskCache,
                this,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(
                        PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                _portraitWidth,
                _landscapeWidth,
                _foliosToCacheOnDisk,
                _highPriorityOrientation);

        _diskCachePrefetcher.start();
    }

    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    // A preview descriptor matches the current configuration if its width equals the width
    // currently being cached for its orientation
    private synchronized boolean descriptorMatchesCurrentConfiguration(
            PreviewDescriptor descriptor) {
        // Any other orientation never matches. An unset width of 0 matches only a descriptor whose
        // width is also 0.
        Orientation orientation = descriptor.orientation;
        return (orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
                || (orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
    }

    private synchronized void cacheInBackgroundThread(
            final RefCountedBitmap bitmap,
            final PreviewDescriptor descriptor,
            final PreviewCache cache) {
        // Retain our bitmap until we're done caching in background thread
        bitmap.retain();

        _executor.execute(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                cache.cachePreview(
                        bitmap,
                        descriptor);
                return null;
            }
        }) {
            // FutureTask calls done whether cachePreview returns, throws or the task is cancelled,
            // so the retain taken above is always balanced.
            @Override
            protected void done() {
                bitmap.release();
            }
        });
    }

    /**
     * call returns whatever setFinalResult stored. RequestFuture.setFinalResult stores the value
     * and then runs the future, and the volatile field carries it into the future's result.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            _refCountedBitmap = refCountedBitmap;
        }
    }

    /**
     * A FutureTask whose result is supplied through setFinalResult instead of being computed. Its
     * done signal fires on completion or cancellation, and that signal is how
     * _requestFutureCleanupHandler learns that a future was cancelled.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {

        private final PreviewDescriptor _descriptor;
        private volatile RequestCallable _callable;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(RequestCallable callable,
                      PreviewDescriptor descriptor,
                      PreviewLoadPriority priority,
                      SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * Sets the result and completes this future. Intended to be called only once.
         */
        public void setFinalResult(RefCountedBitmap final_) {
            _callable.setFinalResult(final_);
            // FutureTask.run invokes the callable only while the future is still pending, so on a
            // future that was already cancelled, the bitmap never becomes its result. The callable
            // is dropped afterwards.
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        @Override
        protected void done() {
            // The signal is dispatched after FutureTask has settled the state, so handlers see the
            // final isCancelled value and result.
            super.done();
            _doneSignal.dispatch(this);
        }
    }
}
