/*
 * Shows one asset as a bitmap produced by its renderer, and loads or frees that bitmap as the
 * lifecycle delegate reports how far the view is from the screen. The constructor injects
 * dependencies from the application graph, then builds a delegate whose callbacks set
 * `_shouldRenderAsset` and either call `loadContent` or `unloadInternal`. `loadContent` renders
 * synchronously on the main thread or starts one async render future at a time. Results go through
 * `postBitmap`, which moves to the main thread, stores `_postedBitmap` and invalidates. `onDraw`
 * then takes ownership of it as `_canvasBitmap`. Scale and viewport updates can schedule
 * re-renders through `postLoadContent`, and its state fields are only touched on the main thread.
 */
package com.syvatro.staug.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.UiUtils;
import com.syvatro.staug.utils.concurrent.CalledFromWrongThreadException;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Last viewport passed to setScalingFactor or setViewportWhenScaled, set empty for null;
     * postBitmap compares it with the rendered bitmap's viewport.
     */
    protected final Rect _currentViewport = new Rect();
    /**
     * Pending async render; null when none is running or after postBitmap or cancelAndReset, and
     * loadContent only starts a new one when this is null or done.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    /**
     * Set when a bitmap arrives while the view has no handler (not attached), so
     * onAttachedToWindow can invalidate later.
     */
    private boolean _needsToPostDrawableOnAttach = false;
    /**
     * Bitmap waiting for the next onDraw, which moves it into _canvasBitmap; each is released
     * before being replaced or cleared.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;

    /**
     * Display scale the current bitmap should match; onDraw compares it exactly with the bitmap's
     * own scaling factor.
     */
    protected float _scalingFactor = 1.0f;
    /**
     * Multiplies both incoming scale factors in setScalingFactor; nothing in this class changes it
     * from 1.0.
     */
    protected float _scalingFactorAdjuster = 1.0f;
    protected float _anchorScalingFactor = 1.0f;
    /**
     * True from the start of a scale gesture until setScalingFactor is called with isScaleEnding,
     * and blocks reloads in setViewportWhenScaled.
     */
    private boolean _scaleActive = false;

    /**
     * True once a bitmap has been delivered, so loadContent skips work; cleared by cancelAndReset
     * and postLoadContent.
     */
    protected boolean _isBitmapRendered = false;

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Bytes estimated once from the asset size; getMemoryEstimate reports it or zero depending on
     * lifecycle state.
     */
    private final int _memoryEstimate;

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public AssetView(final Context context, Asset asset, AbstractRenderer renderer,
                     final LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // asset.size is required because the memory estimate below reads its width and height.
        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        } else if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        } else if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        // PDF assets are estimated at the folio anchor scale, e.g. a 1000x800 asset with anchor
        // scale 1.5 is estimated as 1500x1200 pixels.
        float adjResScale = 1f;
        if (_asset instanceof PdfAsset) {
            adjResScale = _folioViewModel.getCurrentFolioAnchorScale();
        }

        // Only PDF foreground tiles use RGB_565 (2 bytes per pixel); all other cases use ARGB_8888
        // (4 bytes per pixel).
        final Bitmap.Config bc = (_asset instanceof PdfAsset) &&
                (_contentType == LoadPriority.ContentType.TILE_FOREGROUND) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * adjResScale),
                Math.round(_asset.size.height * adjResScale), bc);

        // Each override calls super first and removes any pending _loadAndUnloadRunnable. It marks
        // that runnable completed so a later delayed post can be scheduled again, and sets
        // _shouldRenderAsset for runnables posted afterwards.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                // Priority carries the state and distance so the renderer can order this load
                // against others before loadContent starts it.
                _renderer.setLoadPriority(new LoadPriority(contentType,
                        IContentLifecycle.LifecycleState.NEAR, distance));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType,
                        IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int distance, WindowLocation screen) {
                super.onFar(distance, screen);
                // Background tiles and overlays keep rendering while FAR, at FAR priority; every
                // other type is unloaded, which matches the zero FAR estimate in
                // getMemoryEstimate.
                switch (contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        _renderer.setLoadPriority(new LoadPriority(contentType,
                                IContentLifecycle.LifecycleState.FAR, distance));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = false;
                        unloadInternal();
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };

        // Starts blocked; the blocker is removed only when a bitmap is posted or the ready state
        // becomes FULL.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public void onImmediateScreenEnter() {
        // Background types render synchronously on entering the screen so they show without
        // waiting for an async render; other types do nothing here.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
        }
    }

    @Override
    public void onImmediateScreenExit() {

    }

    public enum ThreadPreference {
        MAIN,
        BACKGROUND
    }

    /**
     * False while _loadAndUnloadRunnable is posted but not yet run; it keeps delayed posts from
     * stacking.
     */
    private boolean _loadRunnableCompleted = true;

    /**
     * The immediate path always cancels the in-flight render and posts with no delay. The delayed
     * path posts with a 500 ms delay, and only if no runnable is already pending.
     */
    private void postLoadContent(boolean shouldDelay) {
        // The flags below are shared with the runnable and callbacks without locking, so the main
        // thread is required.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. " +
                    "Variables not protected");
        }
        if (!shouldDelay) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else {
            if (_loadRunnableCompleted) {
                _loadRunnableCompleted = false;
                _isBitmapRendered = false;
                _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
            }
        }
    }

    private boolean _shouldRenderAsset = false;

    /**
     * Runs on the UI thread: it renders in the background if the asset should be shown and resets
     * otherwise. The finally block clears the pending flag even if either throws.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                _loadRunnableCompleted = true;
            }
        }
    };

    /**
     * Skips when a bitmap is already rendered. For a scalable-viewport renderer it also skips when
     * the display scale equals the anchor scale, e.g. 2.0 vs 1.0 renders but 1.0 vs 1.0 does not.
     */
    private void loadContent(ThreadPreference preference) {
        if (!_isBitmapRendered && (!_renderer.isViewportScalable() ||
                _scalingFactor != _anchorScalingFactor)) {

            if (preference == ThreadPreference.MAIN) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()",
                        SystemClock.uptimeMillis(), hashCode());
                // Cancelled so a pending async result does not also reach postBitmap after this
                // synchronous one.
                if (_future != null) {
                    _future.cancel(true);
                }

                try {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW,
                            "Rendering on ui thread: %s : %d : %s  : %s",
                            getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
                    // render() blocks the UI thread until the bitmap is ready; its failures are
                    // caught below and reset the view.
                    postBitmap(_renderer.render());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e,
                            "Interrupted while synchronously displaying poster!");
                    cancelAndReset();
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e,
                            "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();
                } catch (final OutOfMemoryError e){
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - " +
                                    "thread: %s, lifecycle state: %s, Asset: %s",
                            preference, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    // Reset first so this view's bitmaps are released before the memory manager is
                    // told about the failure.
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            } else {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync()",
                        SystemClock.uptimeMillis(), hashCode());
                // Only one async render runs at a time, and none is started once the view is
                // OUTSIDE.
                if ((_future == null || _future.isDone()) && _lifecycleDelegate.getLifecycleState()
                        != IContentLifecycle.LifecycleState.OUTSIDE) {
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                        @Override
                        public void onSuccess(final RefCountedBitmap bitmap) {
                            // May be called off the main thread; postBitmap moves itself onto the
                            // main thread.
                            AssetView.this.postBitmap(bitmap);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // Out-of-memory is reported to the memory manager, cancellations from
                            // cancel(true) are ignored, and other errors are only logged; none of
                            // these paths reset the view.
                            if (t instanceof OutOfMemoryError) {
                                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - " +
                                                "thread: %s, lifecycle state: %s, Asset: %s",
                                        preference, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                _memoryManager.onOutOfMemory(_asset,
                                        _lifecycleDelegate.getLifecycleState());
                            } else if (!(t instanceof CancellationException)) {
                                DpsLog.w(DpsLogCategory.FOLIO_VIEW, t, "Failed to render Asset, " +
                                        "lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(),
                                        _asset.uri);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    // Don't allow changing layer type
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Full estimate when in view; when NEAR for all types except viewport tiles and overlays; when
     * FAR only for background types; zero for EXIT_FAR and OUTSIDE. Any other state throws.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;
            case NEAR:
                switch (_contentType) {
                    case TILE_VIEWPORT:
                    case OVERLAY_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }

            case FAR:
                switch (_contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        return _memoryEstimate;
                    default:
                        return 0;
                }

            case EXIT_FAR:
            case OUTSIDE:
                return 0;

            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }
    }

    @Override
    public void setScalingFactor(final float currentAnchorScalingFactor,
                                 final float currentDisplayScalingFactor, final Rect viewport,
                                 boolean isScaleEnding) {
        // Both factors are multiplied by the adjuster, so with the default 1.0 they pass through
        // unchanged.
        float displayScalingFactor = _scalingFactorAdjuster * currentDisplayScalingFactor;
        final float anchorScalingFactor = _scalingFactorAdjuster * currentAnchorScalingFactor;

        _anchorScalingFactor = anchorScalingFactor;
        _scaleActive = !isScaleEnding;

        // Non-scalable renderers get the anchor factor for both arguments and return before
        // validation or viewport handling, so a zero factor is accepted here.
        if (!_renderer.isViewportScalable()) {
            _scalingFactor = displayScalingFactor;
            _renderer.setScalingFactor(anchorScalingFactor, anchorScalingFactor);
            return;
        }

        if (displayScalingFactor <= 0f) {
            throw new IllegalArgumentException("Scaling factor must be greater than 0");
        }

        // Exact float comparison; the renderer is only updated when the factor really changes.
        if (displayScalingFactor != _scalingFactor) {
            _scalingFactor = displayScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
        }

        // Rect.equals returns false for null, so a null viewport always empties the current rect
        // and passes null to the renderer.
        if (!_currentViewport.equals(viewport)) {
            if (viewport != null) {
                _currentViewport.set(viewport);
            } else {
                _currentViewport.setEmpty();
            }

            _renderer.setViewport(viewport);
        }

        if (isScaleEnding) {
            // The old bitmap was rendered at another scale, so it is released before deciding
            // whether to reload.
            cancelAndReset();
            // At the anchor scale loadContent would skip anyway for this renderer, so only the
            // visibility blocker is restored.
            if (_scalingFactor == _anchorScalingFactor) {
                _lifecycleDelegate.addVisibilityBlocker(this);
            } else {
                if (isRelativeRectInViewBounds(viewport)) {
                    if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        postLoadContent(false);
                    }
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, boolean isScaleEnding) {
        // Only renderers with a scalable viewport track viewport changes.
        if (!_renderer.isViewportScalable()) {
            return;
        }

        boolean viewportChanged = !_currentViewport.equals(viewport);
        // At scale end an unchanged viewport needs no work; during the gesture the update still
        // runs.
        if (!viewportChanged && isScaleEnding) {
            return;
        }

        if (viewport != null) {
            _currentViewport.set(viewport);
        } else {
            _currentViewport.setEmpty();
        }

        // While a render is in flight only _currentViewport is updated; postBitmap later compares
        // it with the result and re-requests if they differ.
        if (_future == null || _future.isDone()) {
            _renderer.setViewport(viewport);
            if (!_scaleActive && (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
                    && isRelativeRectInViewBounds(viewport)) {
                // At scale end the reload is delayed 500 ms; otherwise it is posted at once,
                // cancelling the in-flight render.
                postLoadContent(isScaleEnding);
            } else {
                cancelAndReset();
            }
        }
    }

    private void postBitmap(final RefCountedBitmap bitmap) {
        // Off the main thread the call re-posts itself to the UI thread with no delay, so every
        // state change below runs on the main thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            }, 0, false);
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap",
                    SystemClock.uptimeMillis(), hashCode());

            _isBitmapRendered = true;
            _future = null;

            // Same object delivered again: it must not be released, since it is the only posted
            // copy.
            if (_postedBitmap == bitmap) {
                // rendered twice, no need to post again
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (bitmap != null) {
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                // No handler means the view is not attached; invalidation is deferred to
                // onAttachedToWindow.
                if (getHandler() != null) {
                    _lifecycleDelegate.removeVisibilityBlocker(this);
                    UiUtils.postInvalidateWithCompatibility(AssetView.this);
                } else {
                    _needsToPostDrawableOnAttach = true;
                }

                boolean rendererViewportEmpty = _renderer.getViewport() == null ||
                        _renderer.getViewport().isEmpty();

                boolean currentViewportEmpty = _currentViewport == null ||
                        _currentViewport.isEmpty();

                // Full readiness when either viewport is empty or the bitmap's viewport is within
                // the 3-pixel tolerance of the current one.
                if (rendererViewportEmpty || currentViewportEmpty || equalRectWithinThreshold(_currentViewport,
                        bitmap.getViewport())) {
                    setReadyState(IContentLifecycle.ReadyState.FULL);
                } else {
                    // A scalable renderer is pointed at the newer viewport and a delayed reload is
                    // scheduled; for other renderers the ready state stays as it was.
                    if (_renderer.isViewportScalable()) {
                        _renderer.setViewport(_currentViewport);
                        postLoadContent(true);
                    }
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_needsToPostDrawableOnAttach) {
            _needsToPostDrawableOnAttach = false;
            UiUtils.postInvalidateWithCompatibility(AssetView.this);
        }
    }

    /**
     * E.g. in a 100x100 view, (-10,0,5,20) is inside since right 5 > 0, but (100,0,150,20) is not
     * since left 100 is not < 100.
     */
    protected boolean isRelativeRectInViewBounds(Rect relativeRect) {
        return relativeRect != null && !relativeRect.isEmpty() &&
                // It's within the view horizontally
                (relativeRect.right > 0) && (relativeRect.left < getWidth()) &&
                // It's within the view vertically
                (relativeRect.bottom > 0) && (relativeRect.top < getHeight());
    }

    /**
     * Clears the rendered flag and sets the ready state to NONE, which adds the visibility
     * blocker. It then cancels both the future and the renderer and releases the posted and drawn
     * bitmaps.
     */
    private void cancelAndReset() {
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }

        _renderer.cancel();

        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        // Visibility is only toggled when a drawn bitmap existed, since only then does the screen
        // show stale content.
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            final int visibility = getVisibility();
            setBackgroundColor(Color.TRANSPARENT);
            if (visibility == View.VISIBLE) {
                // Toggle visibility so the cleared content is redrawn
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike cancelAndReset, this also tells the renderer to unload.
     */
    private void unloadInternal() {
        cancelAndReset();
        _renderer.unload();
    }

    private void setReadyState(IContentLifecycle.ReadyState value) {
        _lifecycleDelegate.setReadyState(value);
        // FULL removes this view's visibility blocker; any other state adds it.
        if (value == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    private boolean equalRectWithinThreshold(Rect a, Rect b) {
        // Strict comparison: a difference of 2 pixels passes, 3 fails. Right and bottom are
        // checked through width and height.
        int tolerance = 3;
        return Math.abs(a.left - b.left) < tolerance &&
                Math.abs(a.top - b.top) < tolerance &&
                Math.abs(a.width() - b.width()) < tolerance &&
                Math.abs(a.height() - b.height()) < tolerance;
    }


    /**
     * Reused by each draw instead of allocating a new Rect per frame.
     */
    protected final Rect _canvasBitmapRect = new Rect();

    @Override
    public void onDraw(Canvas canvas) {
            // The posted bitmap becomes the drawn one and the previous drawn bitmap is released,
            // so at most two are held between posts and draws.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }
            if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                // Viewport bitmaps are drawn into their own viewport rect, but only when rendered
                // at exactly the current display scale; otherwise only a transparent clear is
                // issued.
                if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
                    if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                        canvas.drawBitmap(_canvasBitmap.getBitmap(), null,
                                _canvasBitmap.getViewport(), null);
                        DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",
                                _canvasBitmap.getViewport(),_asset.uri);
                    } else {
                        canvas.drawColor(Color.TRANSPARENT);
                        DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, " +
                                "clearing viewport canvas - asset: %s", _asset.uri);
                    }
                } else {
                    // Bitmaps without a viewport, or from non-scalable renderers, are stretched to
                    // the whole view size.
                    int width = getWidth();
                    int height = getHeight();
                    _canvasBitmapRect.set(0, 0, width, height);
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s",
                            _canvasBitmapRect, _asset.uri);
                }
            } else {
                canvas.drawColor(Color.TRANSPARENT);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s",
                        _asset.uri);
            }
        }

}
