package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.IPlayableContent;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.content.overlays.binding.IOverlayActionTarget;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.MediaUtils;
import com.syvatro.staug.utils.UiUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Draws one image from the overlay's play or pause asset list, picked from audio progress, and
 * forwards taps to an AudioPlayable that may outlive this view. Images decode on the background
 * executor and reach the UI thread through a three-slot rotation guarded by _swapLock.
 */
public class AudioOverlayView extends View implements ITrackableOverlay, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener
{
    private final com.syvatro.staug.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    // Data.
    private final Article _article;
    private final AudioOverlay _overlay;

    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final int _memoryEstimate;

    // Audio playback.
    private final AudioPlayable _audioPlayable;

    // Lifecycle
    private final OverlayLifecycleDelegate _lifecycle;

    // Gesture detection.
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    // Escape hatch for auto-start.
    private boolean _preventAutoStart = false;

    // Rendering.
    private BitmapFactory.Options _currentOptions = null;
    /**
     * Slot rules: "current" is drawn, "next" is decoding or decoded and waiting for onDraw, and
     * "swap" is the options left over from the last current, reused by the next decode. _nextAsset
     * set with _nextOptions null means a decode is in flight. Both set means a decoded image
     * awaits the next draw.
     */
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;

    /**
     * Guards every slot field, _pendingProgressUpdate and the reads of _progressUpdatesEnabled on
     * the decode thread.
     */
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();

    // Image updates.
    private boolean _progressUpdatesEnabled = false;

    /**
     * Only the latest values are kept. Earlier updates that arrive during a swap are overwritten,
     * not queued.
     */
    private class PendingProgressUpdate
    {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    private PendingProgressUpdate _pendingProgressUpdate = null;
    private final ThreadUtils _threadUtils;

    /**
     * onProgress is also replayed from onDraw while _swapLock is already held, which is fine
     * because Java monitors are reentrant.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener()
    {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress)
        {
            synchronized (_swapLock)
            {
                // If we're already in the middle of a swap, set a pending progress update and return immediately.
                if (_nextAsset != null || _nextOptions != null)
                {
                    // While a swap is in progress no second decode starts, so at most one decode
                    // is ever outstanding.
                    if (_pendingProgressUpdate == null)
                        _pendingProgressUpdate = new PendingProgressUpdate();

                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                    return;
                }

                // Clear any pending update.
                _pendingProgressUpdate = null;

                // Find the new asset to be rendered, if any, and queue up a swap.
                List<Asset> assets = (isPlaying && currentProgress != 0) ? _pauseAssets : _playAssets;
                // Pause assets are used only while playing and past position zero. Play assets
                // cover the reset, paused and just-started states.
                if (assets != null && assets.isEmpty() == false)
                {
                    // A zero or negative maxProgress maps to the first frame instead of dividing
                    // by zero.
                    float progress = (maxProgress > 0) ? ((float) currentProgress / (float) maxProgress) : 0.0f;

                    // Find the asset to use.
                    int assetIndex = (int)(progress * assets.size());

                    // Progress 1.0 gives index == size. Clamping keeps it in range. For example,
                    // with 4 assets, 0.5 gives index 2 and 1.0 gives 4, clamped to 3.
                    assetIndex = Math.max(0, Math.min(assetIndex, assets.size() - 1));
                    Asset newAsset = assets.get(assetIndex);

                    // Identity comparison skips decoding when progress still maps to the frame
                    // already shown or pending.
                    if (newAsset != null && newAsset != _nextAsset && newAsset != _currentAsset)
                    {
                        _nextAsset = newAsset;
                        // The same Runnable instance is queued each time. Its state comes only
                        // from the fields read under the lock.
                        _executor.execute(_decodeRunnable);

                        DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                    }
                }
            }
        }
    };

    private final Runnable _decodeRunnable = new Runnable()
    {
        // The method is synchronized so two queued runs of this one instance decode one after the
        // other, not at once.
        @Override
        public synchronized void run()
        {
            // Capture the desired image synchronously.
            Asset nextAsset;
            BitmapFactory.Options inOptions;
            synchronized (_swapLock)
            {
                nextAsset = _nextAsset;
                // A null asset means updates were disabled after the run was queued.
                if (nextAsset == null)
                    return;

                // Taking the swap options and nulling them under the lock ensures only one decode
                // can reuse that bitmap.
                inOptions = _swapOptions;
                _swapOptions = null;
            }

            // Decode the image in the background, reusing the swap options.
            BitmapFactory.Options outOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), nextAsset, inOptions);

            // Post back to the UI thread, but don't invalidate if progress updates are now disabled.
            synchronized (_swapLock)
            {
                // Updates may have been turned off while decoding ran outside the lock. In that
                // case the fresh bitmap goes nowhere, so it is recycled here.
                if (_progressUpdatesEnabled)
                {
                    // Make sure we always cache the outOptions in case we later use it in a render.
                    _nextOptions = outOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                }
                else if (outOptions.inBitmap != null)
                {
                    // Dispose of the bitmap since it will not be rendered.
                    outOptions.inBitmap.recycle();
                }
            }
        }
    };

    public AudioOverlayView(Context context,
                            Article article,
                            AudioOverlay overlay,
                            Orientation textOrientation,
                            final OverlayBindingActionService bindingActionService,
                            BackgroundExecutor executor,
                            ActivityLifecycleService activityLifecycleService,
                            final ThreadUtils threadUtils,
                            MediaUtils mediaUtils,
                            MediaPlaybackManager mediaPlaybackManager,
                            InstantViewingUtils instantViewingUtils,
                            com.syvatro.staug.image.BitmapFactory bitmapFactory,
                            BitmapUtils bitmapUtils,
                            SignalFactory signalFactory)
    {
        super(context);

        // Keep a reference to the article and overlay for logging/tracking.
        _article = article;
        _overlay = overlay;

        // Standard dependencies.
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape have asset lists. Any other orientation fails construction.
        switch (textOrientation)
        {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + textOrientation + " for overlay " + _overlay.id);
        }

        // Estimate the memory needed for up to two cached pause assets.
        int memorySize = 0;
        // This matches the two decoded bitmaps that can be held at once, current and next. The
        // first pause asset's size stands for all of them. For example, 5 assets of one size give
        // twice the single-bitmap estimate.
        int maxCachedCount = 2;
        if (_pauseAssets != null && _pauseAssets.isEmpty() == false)
        {
            Dimension size = _pauseAssets.get(0).size;
            if (size != null)
            {
                int assetCount = Math.min(_pauseAssets.size(), maxCachedCount);
                memorySize = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * assetCount;
            }
        }
        _memoryEstimate = memorySize;

        // Check to see if this overlay was previously in focus. If it was, we need to prevent auto-start.
        IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
        // The playable is reused when the focused content belongs to this same overlay instance,
        // so playback state survives the view being recreated.
        if (focusContent instanceof AudioPlayable && ((AudioPlayable) focusContent).getAudioOverlay() == _overlay)
        {
            _audioPlayable = (AudioPlayable) focusContent;

            // If the overlay is in any state other than reset, we prevent auto-start (it will have autoplayed the
            // first time we saw it). If we have paused it already -> keep it paused, otherwise it may auto-start when
            // it comes back into view.
            if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.RESET)
                _preventAutoStart = true;
        }
        else
        {
            // Create a new audio playable.
            OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            // The pause-asset count is passed along, with 0 when there are none.
            _audioPlayable = new AudioPlayable(_overlay,
                                               _pauseAssets == null ? 0 : _pauseAssets.size(),
                                               tracker,
                                               threadUtils,
                                               mediaUtils,
                                               mediaPlaybackManager,
                                               instantViewingUtils);
        }

        // Create overlay lifecycle delegate.
        _lifecycle = new OverlayLifecycleDelegate(this,
                                                  bindingActionService,
                                                  _overlay.autoStart,
                                                  _overlay.autoStartDelay,
                                                  executor,
                                                  activityLifecycleService,
                                                  signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();

                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int yOffset, WindowLocation horizontalAlignment)
            {
                super.onNear(yOffset, horizontalAlignment);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int yOffset, WindowLocation onLeft)
            {
                super.onFar(yOffset, onLeft);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();

                // Once focus is lost, the next view for this overlay starts from RESET and may
                // auto-start again.
                _preventAutoStart = false;

                // Reset comes before release so the play state is RESET before resources go.
                _audioPlayable.getPlayDelegate().reset();
                _audioPlayable.getPlayDelegate().release();
            }

            @Override
            public void onAutoStart()
            {
                super.onAutoStart();

                if (_preventAutoStart == false)
                {
                    // Tracking and playback must run on the UI thread. Posting keeps the start
                    // signal and play() in the same order as the direct path below.
                    if (threadUtils.isMainThread() == false)
                    {
                        threadUtils.postOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Send the view duration signal.
                                _audioPlayable.getTracker().trackStart(true);
                                // Auto-play the media.
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    }
                    else
                    {
                        // Send the view duration signal.
                        _audioPlayable.getTracker().trackStart(true);
                        // Auto-play the media.
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public ReadyState getReadyState()
            {
                return ReadyState.FULL;
            }

            // This also covers the blocker that enableProgressUpdates(false) adds for this view.
            @Override
            public boolean addVisibilityBlocker(Object blocker)
            {
                // Ignore visibility granting blockers until we have stopped playing.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
                    return false;

                return super.addVisibilityBlocker(blocker);
            }
        };

        // Create a gesture listener for taps.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent event)
            {
                // If we are not in view, we should not intercept touch. Otherwise we will grab the touch and
                // suppress scrolling even though we can't perform any action.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev)
            {
                // If we are not in view, ignore taps.
                if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
                    return false;

                // Start the overlay manually.
                _lifecycle.manuallyStart();

                // manuallyStart runs before the toggle so the lifecycle records the user start
                // even when the tap pauses.
                IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                switch (playDelegate.getPlayState())
                {
                    case RESET:
                    case PAUSED:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                        playDelegate.play();
                        break;
                    case PLAYING:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                        playDelegate.pause();
                        break;
                    // Any play state other than RESET, PAUSED or PLAYING is treated as a
                    // programming error.
                    default:
                        throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                }

                // Consume the tap.
                return true;
            }
        };
    }

    /**
     * Enabled only in IN_VIEW and NEAR, disabled in FAR, OUTSIDE and on exiting FAR. Both
     * directions return early when the state already matches, so repeated lifecycle calls are
     * harmless.
     */
    private void enableProgressUpdates(boolean enabled)
    {
        if (enabled)
        {
            // If we have already enabled progress updates, short-circuit out.
            if (_progressUpdatesEnabled)
                return;

            // Set enabled state.
            _progressUpdatesEnabled = true;

            // Remove our visibility blocker.
            _lifecycle.removeVisibilityBlocker(this);

            // Register for progress updates if possible.
            if (_playAssets != null && _playAssets.size() > 0 || _pauseAssets != null && _pauseAssets.size() > 0)
                _audioPlayable.setProgressListener(_progressListener);
        }
        else
        {
            // If we have already disabled progress updates, short-circuit out.
            if (_progressUpdatesEnabled == false)
                return;

            // Set disabled state.
            _progressUpdatesEnabled = false;

            // Add our visibility blocker.
            _lifecycle.addVisibilityBlocker(this);

            // Stop listening for progress updates.
            _audioPlayable.setProgressListener(null);

            // Clear all our progress caches.
            synchronized (_swapLock)
            {
                // Recycle any pending bitmap.
                _nextAsset = null;
                // Disabling drops every decoded bitmap, so the next enable starts with an empty
                // rotation and redecodes on the first progress callback.
                if (_nextOptions != null && _nextOptions.inBitmap != null)
                {
                    _nextOptions.inBitmap.recycle();
                    _nextOptions = null;
                }
                _nextOptions = null;

                // Recycle any current bitmap.
                _currentAsset = null;
                if (_currentOptions != null && _currentOptions.inBitmap != null)
                {
                    _currentOptions.inBitmap.recycle();
                    _currentOptions = null;
                }
                _currentOptions = null;

                if (_swapOptions != null && _swapOptions.inBitmap != null)
                {
                    _swapOptions.inBitmap.recycle();
                    _swapOptions = null;
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycle;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Layer types are ignored.
        return false;
    }

    /**
     * The estimate is reported only in IN_VIEW and NEAR, where updates are enabled and bitmaps can
     * be held. Every other state reports 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        switch (lifecycleState)
        {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
        }

        return 0;
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    /**
     * The delegate is told done() only after the playable has run the action on the UI thread.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent)
    {
        // Execute the action on the UI thread, then signal completion.
        _threadUtils.postOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        Bitmap bitmap = null;
        // Drawing holds the lock so a disable on another thread cannot recycle the bitmap
        // mid-draw.
        synchronized (_swapLock)
        {
            if (_nextOptions != null)
            {
                bitmap = _nextOptions.inBitmap;

                // The old current becomes the swap slot, and the pending replay below hands it
                // straight to the next decode.
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                _nextOptions = null;
                _nextAsset = null;

                // If we have any pending progress updates, fire them now. This will trigger a decode and sneak our
                // prev swap options into _swapOptions.
                if (_pendingProgressUpdate != null)
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
            }
            else if (_currentOptions != null && _currentOptions.inBitmap != null)
            {
                bitmap = _currentOptions.inBitmap;
            }

            // onDraw() may still be called after progress updates are disabled, so only render while they are enabled.
            if (bitmap != null && _progressUpdatesEnabled)
            {
                // Aspect-fit scaling. For a 300x200 view and a 100x100 bitmap, the scale is 2, so
                // the drawn size is 200x200.
                float scale = Math.min((float) getMeasuredWidth() / (float) bitmap.getWidth(), (float) getMeasuredHeight() / (float) bitmap.getHeight());
                int width = Math.round(scale * bitmap.getWidth());
                int height = Math.round(scale * bitmap.getHeight());
                // The subtraction divides as integers before Math.round, so odd remainders are
                // truncated. In the example above, left is 50 and top is 0.
                int left = Math.round((getMeasuredWidth() - width) / 2);
                int top = Math.round((getMeasuredHeight() - height) / 2);

                _canvasRect.set(left, top, width + left, height + top);

                // Render the bitmap into the canvas space center aligned.
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

}
