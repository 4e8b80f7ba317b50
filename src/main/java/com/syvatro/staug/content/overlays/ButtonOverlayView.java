/*
 * An image button overlay that shows an up-state and a down-state bitmap, chosen by orientation,
 * and reports taps as CLICK events through its event signal. Its lifecycle delegate manages
 * memory. Reaching near or in-view renders both bitmaps asynchronously. Going far, outside or
 * exit-far cancels and releases them, and exit-far also saves the pressed state into the data
 * store, which the constructor reads back. Once every present asset has a bitmap, a
 * StateListDrawable maps the pressed state to the down bitmap and everything else to the up
 * bitmap. Touches arrive through the listener returned by getOnGestureListener, since onTouchEvent
 * returns false. Pressed state also follows "selected" match bindings.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayStartTracker;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.AbstractRenderer;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.overlays.binding.IBindableOverlayView;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.ButtonOverlay;
import com.syvatro.staug.foliomodel.IOverlayBinding;
import com.syvatro.staug.foliomodel.MatchOverlayBinding;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {

    
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured at onDown. It is restored when the gesture turns into a scroll,
     * double tap or scale, and it limits start/stop tracking to presses that began unpressed.
     */
    private boolean _isPressedBeforeOnDown = false;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding; the tap handlers then leave the button
     * pressed so that handleMatch decides the final state.
     */
    private boolean _hasMatchBinding;

    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    /**
     * Each future is non-null from the moment its render starts until unloadAssets clears it,
     * which stops loadAssets from starting a second render for the same state.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    /**
     * Each bitmap held here owns a reference that unloadAssets releases.
     */
    private RefCountedBitmap _upStateBitmap = null;
    private RefCountedBitmap _downStateBitmap = null;
    private AbstractRenderer _upStateRenderer = null;
    private AbstractRenderer _downStateRenderer = null;

    /**
     * Set when both bitmaps arrive while the view has no handler. onAttachedToWindow then builds
     * the drawable, and compareAndSet ensures that only one attach consumes the flag.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    /**
     * Mirrors the last value passed to setPressed so onWindowFocusChanged can put it back.
     */
    private boolean _pressed;

    private final OverlayBindingActionService _bindingService;

    private final OverlayTracker _tracker;

    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    private final ThreadUtils _threadUtils;

    private ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Sum of the estimated sizes of both state bitmaps, fixed at construction and reported only
     * for IN_VIEW.
     */
    private final int _memoryEstimate;

    /**
     * True once the current gesture has become a long press, scroll, double tap or scale, or has
     * already clicked; onUp dispatches CLICK only while it is false.
     */
    private boolean _gestureHandled;

    ButtonOverlayView(Article article, ButtonOverlay button, IOverlayDataStore dataStore, Context context, Orientation orientation,
            OverlayBindingActionService bindingService, RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(context);
        _bindingService = bindingService;

        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(button, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = button;
        _orientation = orientation;

        // The accessibility description is set only when the model supplies one.
        if (button.contentDescriptionForAutomation != null) {
            setContentDescription(button.contentDescriptionForAutomation);
        }

        // Scan stops at the first match binding; a null bindings list leaves the flag false.
        _hasMatchBinding = false;
        if( _overlay.bindings != null ) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if( binding instanceof MatchOverlayBinding ) {
                    _hasMatchBinding = true;
                    break;
                }
            }
        }

        // A transparent background, FIT_XY and zero padding make the state bitmap fill the view
        // bounds exactly.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets.
        if( _orientation == Orientation.LANDSCAPE ) {
            _upStateAsset = button.landscapeNormalAsset;
            _downStateAsset = button.landscapeDownAsset;
        } else {
            _upStateAsset = button.portraitNormalAsset;
            _downStateAsset = button.portraitDownAsset;
        }

        // A missing asset leaves its renderer null; loadAssets then skips it and
        // allBitmapsAreLoaded counts it as loaded.
        if( _upStateAsset != null ) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }
        if( _downStateAsset != null ) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        // Applies a saved pressed state only if the store holds a Boolean for this overlay.
        restoreFromDataStore(dataStore);

        // Entering callbacks call super before loading, while leaving callbacks unload before
        // calling super. Exit-far saves isPressed() to the store after unloading.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {

            @Override
            public void onNear(int nearDistance, WindowLocation location) {
                super.onNear(nearDistance, location);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(int farDistance, WindowLocation location) {
                unloadAssets();
                super.onFar(farDistance, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };

        restoreFromDataStore(dataStore);

        // A missing asset contributes 0; for example, only an up asset of 200x100 gives the
        // estimate for 200x100 alone.
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height))
                + (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {

        // The host delivers gestures here; the listener keeps pressed highlighting, click dispatch
        // and tracking consistent across taps, scrolls and double taps.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                // With a match binding, the press stays until handleMatch changes it.
                if( !_hasMatchBinding ) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // Ignore long-presses
                _gestureHandled = true;
            }

            @Override
            public boolean onDown(MotionEvent e) {

                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");

                // Read before setPressed(true) so the state from before this touch is kept.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;

                // On any down event, button should be highlighted
                setPressed(true);
                // Only a press that starts from unpressed begins tracking, so tapping an already
                // selected button records no new start; onUp pairs trackStop with the same check.
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public boolean onUp(MotionEvent e) {

                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                if( !_hasMatchBinding ) {
                    setPressed(false);
                }

                // Don't fire off multiple redundant button-taps if we interpreted this as a scroll
                if( !_gestureHandled ) {
                    // Setting the flag after dispatch stops any later onUp in the same gesture
                    // from clicking again.
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D currentVelocity) {

                // While scrolling, button should return to original state prior to that
                setPressed(_isPressedBeforeOnDown);

                // If we're beginning to map a scroll gesture - dont' fire off click events.
                _gestureHandled = true;

                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");

                // A double tap undoes the highlight from onDown and suppresses the click on the
                // following onUp.
                setPressed(_isPressedBeforeOnDown);

                _gestureHandled = true;

                return true;
            }
        };

    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * A pinch restores the pre-touch state and suppresses the click. Returning false tells the
     * ScaleGestureDetector not to continue this scale gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Each call refreshes both renderers' priority from the delegate but starts a render only
     * where no future exists. Repeated onNear and onInView calls therefore reuse renders already
     * in flight. If everything is already loaded, it only marks the content ready.
     */
    private void loadAssets() {
        if( allBitmapsAreLoaded() ) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }
        if( _upStateRenderer != null ) {
            _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if( _upStateFuture == null ) {
                _upStateFuture = startRendering(_upStateRenderer);
            }
        }
        if( _downStateRenderer != null ) {
            _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if( _downStateFuture == null ) {
                _downStateFuture = startRendering(_downStateRenderer);
            }
        }
    }

    /**
     * The callback stores the result in the slot matching the renderer. Once every present asset
     * has a bitmap, it schedules updateDrawable on the view's handler.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {

            @Override
            public void onSuccess(RefCountedBitmap result) {
                // This relies on the enum order of LifecycleState. A result arriving after the
                // view dropped below NEAR is released at once instead of being stored.
                if( _lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal() ) {
                    result.release();
                    return;
                }
                if( renderer == _downStateRenderer) {
                    _downStateBitmap = result;
                } else if( renderer == _upStateRenderer) {
                    _upStateBitmap = result;
                }
                if( allBitmapsAreLoaded() ) {
                    // With no handler the view is not attached, so post cannot be used; the flag
                    // defers the drawable build to onAttachedToWindow.
                    if (ButtonOverlayView.this.getHandler() != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {

                                updateDrawable();
                            }
                        });
                    } else {
                        _updateDrawableOnAttach.set(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so only real failures are
                // logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if( _updateDrawableOnAttach.compareAndSet(true, false) ) {
            updateDrawable();
        }
    }

    /**
     * A state without an asset counts as loaded; for example, with no down asset and the up bitmap
     * present, this returns true.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null);
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches every state,
     * so it must be added after the pressed entry or the down bitmap would never show.
     */
    private void updateDrawable() {
        StateListDrawable states = new StateListDrawable();
        if( _downStateBitmap != null ) {
            Drawable d = new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap());
            states.addState(new int[]{android.R.attr.state_pressed}, d);
        }
        if( _upStateBitmap != null ) {
            Drawable d = new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap());
            states.addState(new int[]{}, d);
        }
        setImageDrawable(states);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Returning false leaves raw touches unconsumed; taps are handled only through the gesture
     * listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The drawable is cleared first so the view stops drawing bitmaps about to be released.
     * Futures and renderers are cancelled so late results are not stored, and futures are nulled
     * so loadAssets can start fresh.
     */
    private void unloadAssets() {

        setImageDrawable(null);
        if( _downStateFuture != null ) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if( _downStateRenderer != null ) {
            _downStateRenderer.cancel();
        }
        if( _downStateBitmap != null ) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if( _upStateFuture != null ) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if( _upStateRenderer != null ) {
            _upStateRenderer.cancel();
        }
        if( _upStateBitmap != null ) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {

        // This is self-managed by this button overlay view
        return false;
    }

    /**
     * Bitmaps are held only while in view for this accounting; every other state reports 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
        case IN_VIEW:
            return _memoryEstimate;
        default:
            return 0;

        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Saves the current pressed state as a Boolean, which restoreFromDataStore reads back.
     */
    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * A null or non-Boolean value leaves the pressed state unchanged.
     */
    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object retrievedValue = dataStore.retrieveDataForOverlay(getData());
        if( retrievedValue instanceof Boolean ) {
            Boolean selected = (Boolean)retrievedValue;
            setPressed(selected);
        }
    }

    /**
     * Only the "selected" attribute is applied; other attributes are ignored. postSetPressed is
     * used so this works from any thread.
     */
    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean matchOn) {
        if( binding.attributeToSet.equals("selected") ) {
            postSetPressed(matchOn);
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Builds an event carrying the type and this view, then dispatches it to every subscriber of
     * the event signal.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
    }

    /**
     * The Android View base class clears the pressed state when the window loses focus. Restoring
     * the saved value keeps a selected button selected.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(wasPressed);
    }

    /**
     * Keeps _pressed in step with the view's pressed state for onWindowFocusChanged.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        _pressed = pressed;
    }

    /**
     * Applies immediately on the main thread; otherwise it posts to the view's queue, where
     * setPressed runs later on the UI thread.
     */
    private void postSetPressed(final boolean pressed) {
        if( _threadUtils.isMainThread() ) {
            setPressed(pressed);
            return;
        }
        post(new Runnable() {

            @Override
            public void run() {
                setPressed(pressed);
            }
        });
    }
}
