package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayStartTracker;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.ImageSequenceOverlay;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.syvatro.staug.folioview.gesture.OnGestureListener.Vector2D;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.UiUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A "360" overlay: shows one frame of an image sequence at a time, aspect-fit and centred. A
 * horizontal swipe scrubs through the frames (a swipe across the whole view passes every frame
 * once), a tap plays or pauses, and the overlay may play by itself after a delay. Frames decode on
 * the background executor through the same current/next/swap slots as AudioOverlayView, so at most
 * two decoded frames are held and a decode reuses the bitmap of the frame before last.
 */
public class ImageSequenceOverlayView extends View implements ITrackableOverlay, IOverlayView, HasOnGestureListener, HasOnDoubleTapListener {
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    FileUtils _fileUtils;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    /**
     * Frames in display order: the asset order, reversed when reverseImageOrder is set.
     */
    private final List<Asset> _frames;
    private final int _memoryEstimate;
    private final long _frameDurationMs;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OverlayStartTracker _tracker;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    // Playback, on the UI thread. Loops are counted each time playback passes the last frame.
    private boolean _isPlaying = false;
    /**
     * Reset to 0 by each play().
     */
    private int _loopsPlayed = 0;

    /**
     * Guards the frame index and the slots. "current" is drawn; "next" is decoding (_nextAsset
     * set, _nextOptions null) or decoded and waiting for onDraw (both set); "swap" holds the
     * options of the last current, reused by the next decode.
     */
    private final Object _swapLock = new Object();
    private int _frameIndex = 0;
    private boolean _decodingEnabled = false;
    private Asset _currentAsset = null;
    private BitmapFactory.Options _currentOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private BitmapFactory.Options _swapOptions = null;
    private final Rect _canvasRect = new Rect();

    private final Runnable _playStep = new Runnable() {
        @Override
        public void run() {
            if (!_isPlaying) {
                return;
            }
            int next = _frameIndex + 1;
            // Reached when playback passes the last frame; each pass counts one loop.
            if (next == _frames.size()) {
                _loopsPlayed++;
                // A loop count of 0 plays until stopped.
                if (_overlay.loopCount > 0 && _loopsPlayed >= _overlay.loopCount) {
                    stopPlaying();
                    // When set, playback stops on the last frame; otherwise it jumps back to the
                    // first.
                    if (!_overlay.autoPlayStopAtLast) {
                        showFrame(0);
                    }
                    return;
                }
                next = 0;
            }
            showFrame(next);
            // Re-posts itself; stopPlaying removes the pending post, and the _isPlaying check
            // stops a run already taken off the queue.
            postDelayed(this, _frameDurationMs);
        }
    };

    private final Runnable _decodeRunnable = new Runnable() {
        // Synchronized so two queued runs decode one after the other.
        @Override
        public synchronized void run() {
            Asset asset;
            BitmapFactory.Options options;
            synchronized (_swapLock) {
                asset = _nextAsset;
                // Null when decoding was disabled after the run was queued.
                if (asset == null) {
                    return;
                }
                // Taken out of the slot so enableDecoding(false) cannot recycle the bitmap this
                // decode writes into.
                options = _swapOptions;
                _swapOptions = null;
            }

            // Decoded outside the lock, so onDraw and showFrame do not wait on the file read or
            // download.
            options = decode(asset, options);

            boolean delivered = false;
            synchronized (_swapLock) {
                // Delivered only while decoding is still enabled, this is still the wanted asset
                // and the slot is empty; otherwise the result is dropped.
                if (_decodingEnabled && asset == _nextAsset && _nextOptions == null) {
                    _nextOptions = options;
                    delivered = true;
                    // onDraw moves the decoded frame into "current".
                    UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                } else if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                }
            }
            // A frame that failed to decode still counts, so the page holding it is not kept hidden.
            if (delivered) {
                // Outside the lock, as it dispatches the ready handlers.
                _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Copied, so reversing leaves the overlay's list untouched; the orientation is fixed for
        // this view's life.
        _frames = new ArrayList<Asset>(orientation == Orientation.PORTRAIT ? _overlay.portraitAssets : _overlay.landscapeAssets);
        if (_overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }
        // For example 25 frames per second gives 40 ms per frame.
        _frameDurationMs = Math.round(1000 / _overlay.framesPerSecond);

        // Two decoded frames can be held at once, current and next; the first frame's size stands
        // for all of them.
        int memorySize = 0;
        // Frames without a declared size give an estimate of 0.
        if (!_frames.isEmpty() && _frames.get(0).size != null) {
            Dimension size = _frames.get(0).size;
            // A single frame only ever holds one bitmap, so the estimate is not doubled.
            memorySize = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * Math.min(_frames.size(), 2);
        }
        _memoryEstimate = memorySize;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        _lifecycle = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableDecoding(true);
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                // Playback runs only in view; NEAR stops it but keeps decoding, so the shown frame
                // is ready when the view returns.
                stopPlaying();
                enableDecoding(true);
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                stopPlaying();
                // From FAR outwards the decoded frames are dropped and the view is hidden.
                enableDecoding(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stopPlaying();
                enableDecoding(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stopPlaying();
                enableDecoding(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopPlaying();
                // Loss of focus ends both playback and the tracked start.
                _tracker.trackStop();
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Called on the executor; playback runs on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        play(true);
                    }
                });
            }
        };

        // Handles one gesture at a time. The first clear movement decides whether this overlay
        // takes a horizontal swipe; once taken, it keeps every movement of that gesture.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            int cumulativeScroll = 0;
            Boolean consumeScrolls = null;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false leaves the gesture to others; taking it resets the per-gesture
                // state below.
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                        && _frames.size() > 1 && (_overlay.swipeEnabled || _overlay.tapEnabled)) {
                    cumulativeScroll = 0;
                    consumeScrolls = null;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!_overlay.tapEnabled || _lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }
                // A tap counts as a manual start whether it plays or pauses.
                _lifecycle.manuallyStart();
                if (_isPlaying) {
                    stopPlaying();
                } else {
                    play(false);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling is swallowed only when this gesture was taken as a horizontal swipe.
                return consumeScrolls != null && consumeScrolls;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D distance) {
                if (!_overlay.swipeEnabled || Boolean.FALSE.equals(consumeScrolls)) {
                    return null;
                }
                if (consumeScrolls == null) {
                    // Equal movement, zero included, leaves the gesture undecided; a clearly
                    // vertical one is given up for the rest of the gesture.
                    if (Math.abs(distance.x) <= Math.abs(distance.y)) {
                        if (Math.abs(distance.y) > Math.abs(distance.x)) {
                            consumeScrolls = false;
                        }
                        return null;
                    }
                    consumeScrolls = true;
                }
                ScrollDescriptor result = new ScrollDescriptor();
                // Both axes are consumed, so the vertical part of a taken swipe does not move the
                // page.
                result.consumed.set(distance.x, distance.y);
                return result;
            }

            @Override
            public Vector2D doScroll(Vector2D worldScroll, Vector2D distance, ScrollDescriptor descriptor) {
                // Moving the finger left (positive distance) goes to the following frames.
                cumulativeScroll += distance.x;
                // Example: width 720 with 36 frames gives 20 px per frame; a 50 px drag steps 2
                // frames and keeps 10 px. At least 1 so a view narrower than the frame count, or
                // of width 0, does not divide by zero.
                int pixelsPerFrame = Math.max(1, getWidth() / _frames.size());
                int steps = cumulativeScroll / pixelsPerFrame;
                if (steps != 0) {
                    // Integer division truncates toward zero, so a -50 px drag steps 2 frames back
                    // and keeps -10 px.
                    cumulativeScroll -= steps * pixelsPerFrame;
                    stopPlaying();
                    _lifecycle.manuallyStart();
                    _tracker.trackStart(false);

                    int count = _frames.size();
                    int index = _frameIndex + steps;
                    // Circular view wraps both ways, e.g. with 36 frames index -1 gives 35 and 37
                    // gives 1; otherwise the index is clamped to the first or last frame.
                    showFrame(_overlay.circularViewEnabled ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1)));
                }
                return descriptor.consumed;
            }
        };
    }

    private void play(boolean autoStarted) {
        // With fewer than two frames there is nothing to animate.
        if (_isPlaying || _frames.size() < 2) {
            return;
        }
        _isPlaying = true;
        _loopsPlayed = 0;
        _tracker.trackStart(autoStarted);
        // Playing from the last frame starts over.
        if (_frameIndex == _frames.size() - 1) {
            showFrame(0);
        }
        // The first step comes one frame duration later; the current frame stays until then.
        postDelayed(_playStep, _frameDurationMs);
    }

    private void stopPlaying() {
        _isPlaying = false;
        removeCallbacks(_playStep);
    }

    private void showFrame(int index) {
        synchronized (_swapLock) {
            // Set even while a decode is in flight; onDraw starts the latest wanted frame after
            // the swap.
            _frameIndex = index;
            decodeFrameIfNeeded();
        }
    }

    /**
     * Under _swapLock. Starts decoding the wanted frame unless a decode is already in flight or
     * waiting to be drawn; onDraw calls this again after each swap, so only the latest wanted frame
     * is decoded.
     */
    private void decodeFrameIfNeeded() {
        if (_decodingEnabled && !_frames.isEmpty() && _nextAsset == null && _nextOptions == null) {
            Asset wanted = _frames.get(_frameIndex);
            // Identity comparison; a frame already shown is not decoded again.
            if (wanted != _currentAsset) {
                _nextAsset = wanted;
                // One shared runnable is queued each time; its synchronized run keeps two runs
                // from decoding at once.
                _executor.execute(_decodeRunnable);
            }
        }
    }

    /**
     * Decoding runs in IN_VIEW and NEAR. Disabling drops every decoded frame and hides the view
     * until decoding is enabled again.
     */
    private void enableDecoding(boolean enabled) {
        synchronized (_swapLock) {
            if (_decodingEnabled == enabled) {
                return;
            }
            _decodingEnabled = enabled;
            if (enabled) {
                decodeFrameIfNeeded();
            } else {
                // A queued run finds no asset and returns; a run still decoding will not deliver
                // while decoding stays disabled and recycles its own result.
                _nextAsset = null;
                _currentAsset = null;
                recycle(_nextOptions);
                recycle(_currentOptions);
                recycle(_swapOptions);
                _nextOptions = null;
                _currentOptions = null;
                _swapOptions = null;
            }
        }
        if (enabled) {
            // The blocker goes as soon as decoding is enabled; the ready state, not visibility,
            // tells when the first frame is there.
            _lifecycle.removeVisibilityBlocker(this);
            // With no frames there is nothing to wait for.
            if (_frames.isEmpty()) {
                _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
        } else {
            // Blocker and ready state change outside the lock, since they touch the view and
            // dispatch handlers.
            _lifecycle.addVisibilityBlocker(this);
            _lifecycle.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    private static void recycle(BitmapFactory.Options options) {
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
        }
    }

    /**
     * Decodes a frame, reusing the bitmap in the given options when it has the frame's size. The
     * result travels back in inBitmap (null when decoding failed). An instant viewable folio
     * fetches frames missing on disk.
     */
    private BitmapFactory.Options decode(Asset asset, BitmapFactory.Options options) {
        Bitmap reusable = options != null ? options.inBitmap : null;
        // Reuse needs an exact size match; a frame of unknown size never reuses, and an unfit
        // bitmap is recycled here.
        if (reusable != null && (asset.size == null || reusable.getWidth() != asset.size.width || reusable.getHeight() != asset.size.height)) {
            reusable.recycle();
            reusable = null;
        }
        options = _bitmapUtils.createOptionsToRecycle(reusable, 1);

        String filePath = asset.uri.getPath();
        Bitmap bitmap = null;
        try {
            if (_article.getFolio().isInstantViewable() && !_fileUtils.pathExists(filePath)) {
                byte[] data = _instantViewingUtils.onDemandDownloadRasterAsset(filePath);
                // Null data leaves the bitmap null, handled like a failed decode.
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
        } catch (OutOfMemoryError e) {
            // The frame is then left empty; the memory manager is told with the current lifecycle
            // state.
            _memoryManager.onOutOfMemory(this, _lifecycle.getLifecycleState());
        }
        // From here inBitmap carries the result rather than the bitmap offered for reuse.
        options.inBitmap = bitmap;
        return options;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (_swapLock) {
            // The swap happens only here, so a decode never writes into the bitmap being drawn;
            // the old current goes to "swap" for the next decode.
            if (_nextOptions != null) {
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;
                // Frames asked for while this one decoded.
                decodeFrameIfNeeded();
            }

            Bitmap bitmap = _currentOptions != null ? _currentOptions.inBitmap : null;
            if (bitmap != null && _decodingEnabled) {
                // Aspect-fit, centred.
                float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                int width = Math.round(scale * bitmap.getWidth());
                int height = Math.round(scale * bitmap.getHeight());
                // Example: an 800x600 view and a 1000x500 frame give scale 0.8, an 800x400 rect,
                // left 0 and top 100.
                int left = (getWidth() - width) / 2;
                int top = (getHeight() - height) / 2;
                _canvasRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer types are ignored.
        return false;
    }

    /**
     * Frames are held only in IN_VIEW and NEAR.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Only the states in which decoding is enabled count.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
        }
        return 0;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }
}
