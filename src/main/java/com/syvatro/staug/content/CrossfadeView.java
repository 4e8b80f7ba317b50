/*
 * A ViewGroup that stacks an optional background, a required foreground and an optional viewport
 * child, each an IContent, and sizes every visible child to fill it. Its own lifecycle delegate
 * forwards each lifecycle callback to the children and derives this view's ready state from the
 * foreground's, falling back to the background's readiness. When the foreground reports that its
 * last visibility blocker was removed, the foreground fades in over the configured duration and
 * the background is then hidden. A fade requested off the UI thread while the view is detached is
 * deferred to onAttachedToWindow. Scaling calls are passed down to the children, and the viewport
 * child gets a rectangle computed relative to this view.
 */
package com.syvatro.staug.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.UiUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Shows a background view until the foreground view is ready, then crossfades to the foreground view
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    /**
     * These are the three children. Only the foreground is required, and a non-null viewport is
     * always an IScalableContent, which the constructor checks.
     */
    protected final IContent _viewportView;
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    /**
     * Fade length in milliseconds, passed to AlphaAnimation.setDuration. Zero or less hides the
     * background at once with no fade, and a negative value also stops a deferred fade from being
     * replayed on attach.
     */
    private final int _crossfadeDuration;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    /**
     * Stays null when there is no background view.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;

    /**
     * Set when a fade is requested off the UI thread while the view has no Handler;
     * onAttachedToWindow consumes it. The object is also the lock that keeps this check-and-set
     * atomic against attach and cancel.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from the moment a fade is requested until it is cancelled. crossfadeToForegroundView
     * does nothing while this is false, so a cancel that runs before a posted fade turns that fade
     * into a no-op.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * Last viewport scale applied. It starts at 1.0, so a first call with scale 1.0 is skipped
     * unless ignoreFrontPageScaleTest is set.
     */
    private float _viewportViewScale = 1.0f;
    /**
     * Scratch rectangles reused by both scaling methods, and only touched while holding the lock
     * on this.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    @Inject
    ThreadUtils _threadUtils;

    public CrossfadeView(
            Context context,
            LoadPriority.ContentType contentType,
            IContent backgroundView,
            IContent foregroundView,
            IContent viewportView,
            SignalFactory signalFactory,
            int crossfadeDuration) {

        // The super call comes first. Injection from the application graph follows at once, so
        // _threadUtils is set before any ready handler or crossfade helper can use it.
        super(context);

        ((MainApplication) this.getContext().getApplicationContext()).getApplicationGraph().inject(this);

        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }

        // The viewport child is later cast to IScalableContent in both scaling methods.
        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;

        // When the foreground drops below FULL, any requested or running fade is cancelled before
        // the combined state is recomputed. This keeps content that is no longer fully ready from
        // replacing the background.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent iContent) {
                if (iContent.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    // Cancel crossfade, then update ready status
                    postCancelCrossfadeToForegroundView();
                }

                updateReadyState();
            }
        };

        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        if (_backgroundView != null) {
            // Index -1 appends, giving the child order background, foreground, viewport. Later
            // children draw on top, so the foreground sits above the background and its fade-in
            // gradually covers it.
            addView(_backgroundView.getView(), -1);

            // Background readiness only matters while the foreground is NONE; see
            // updateReadyState.
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent iContent) {
                    updateReadyState();
                }
            };

            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
        }

        addView(_foregroundView.getView(), -1);

        if (_viewportView != null) {
            addView(_viewportView.getView(), -1);
        }

        // Each lifecycle callback is forwarded to the background, the foreground and the viewport,
        // in that order, before the base delegate handles it. The children have therefore moved
        // state by the time this view's own delegate reacts.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }

                super.onInView();
            }

            @Override
            public void onNear(int velocity, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(velocity, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(velocity, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(velocity, windowLocation);
                }

                super.onNear(velocity, windowLocation);
            }

            @Override
            public void onFar(int velocity, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(velocity, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(velocity, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(velocity, windowLocation);
                }

                // The children may have changed readiness while moving to far, so the combined
                // state is recomputed before the base onFar runs.
                CrossfadeView.this.updateReadyState();

                super.onFar(velocity, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }

                // Leaving the window drops readiness to NONE, whatever the children report;
                // onExitFar does the same.
                setReadyState(IContentLifecycle.ReadyState.NONE);

                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }

                setReadyState(IContentLifecycle.ReadyState.NONE);

                super.onExitFar();
            }

            @Override
            public boolean addVisibilityBlocker(Object o) {
                // The background is made visible again, since a finished fade leaves it GONE, so
                // it shows while the foreground is blocked. Only the foreground's result is
                // returned, and the viewport's result is ignored.
                if (_backgroundView != null) {
                    _backgroundView.getView().setVisibility(VISIBLE);
                }

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(o);
                }

                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(o);
            }

            @Override
            public boolean removeVisibilityBlocker(Object o) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(o);
                }

                // If foreground view has no more visibility blockers
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(o)) {
                    // A true result from the foreground starts the fade with the configured
                    // duration; the viewport's result plays no part.
                    CrossfadeView.this.postCrossfadeToForegroundView(_crossfadeDuration);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /*
     * Show the background view immediately while the foreground view is not fully ready
     */
    @Override
    public void onImmediateScreenEnter() {
        // If the background view needs to show immediately
        if (_backgroundView instanceof OnImmediateScreenChangeListener &&
                _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            // instanceof is false for a null background, so this branch also covers a
            // CrossfadeView that has no background.
            _backgroundView.getView().setVisibility(VISIBLE);
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
        // Do nothing
    }

    /**
     * Maps the foreground's state onto this view's state. FULL and PARTIAL pass straight through.
     * NONE becomes PARTIAL when a background exists and is in any state other than NONE, and stays
     * NONE otherwise. Example: foreground NONE with background FULL gives PARTIAL; foreground
     * PARTIAL with background NONE gives PARTIAL.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                // If there is a background view
                if (_backgroundView != null) {
                    // If the background view signals that it is ready to be viewed
                    if (_backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                    } else {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    /**
     * Marks the fade as requested before dispatching it. On the UI thread the fade runs at once.
     * Elsewhere it is posted to the view's Handler, or, when getHandler() is null because the view
     * is detached, left as a flag for onAttachedToWindow. The lock keeps attach from slipping
     * between the Handler check and the flag update.
     */
    private void postCrossfadeToForegroundView(final int crossfadeDuration) {
        _crossfadeToForegroundInitiated.set(true);

        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView(crossfadeDuration);
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                // Crossfade later, when attached
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            crossfadeToForegroundView(crossfadeDuration);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs only on the UI thread and only while a fade is still requested. With a positive
     * duration it attaches an alpha 0-to-1 animation to the foreground; fill-after keeps the
     * foreground opaque afterwards, and the end listener hides the background. With zero or a
     * negative duration the background is hidden at once.
     */
    private void crossfadeToForegroundView(final int crossfadeDuration) {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        if (_crossfadeToForegroundInitiated.get()) {
            if (crossfadeDuration > 0) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(crossfadeDuration);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hide the background view once the crossfade is complete
                        if (_backgroundView != null) {
                            _backgroundView.getView().setVisibility(GONE);
                        }
                    }
                });
                // setAnimation only attaches the animation. Setting the start time to now makes it
                // play from the next frame the foreground draws.
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

                _foregroundView.getView().setAnimation(animation);
            } else if (_backgroundView != null) {
                // Remove the background view immediately if there is no fade
                _backgroundView.getView().setVisibility(GONE);
            }
        }
    }

    /**
     * Mirrors postCrossfadeToForegroundView: it runs directly on the UI thread and posts when
     * attached. When detached it only clears the pending-on-attach flag, so no deferred fade is
     * replayed.
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                // Drop any crossfade pending until attach
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // getAndSet clears the request and returns whether one existed, so the animation is
        // cleared once and repeated cancels do nothing. The background's visibility is left as it
        // is.
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attach runs on the UI thread, so re-entering postCrossfadeToForegroundView here runs the
        // fade directly. The flag is consumed, so each deferred request fires at most once, and a
        // negative duration drops it.
        synchronized (_needsCrossfadeOnAttach) {
            // If the view wants to crossfade later
            if (_needsCrossfadeOnAttach.getAndSet(false)) {
                if (_crossfadeDuration >= 0) {
                    postCrossfadeToForegroundView(_crossfadeDuration);
                }
            }
        }
    }

    @Override
    public void setScalingFactor(float scalingFactor, float viewportViewScale, Rect maxContentBounds, boolean ignoreFrontPageScaleTest) {
        // Does work only when the viewport scale changed or the check is bypassed, and only for a
        // positive scale. Example: with a current scale of 1.0, a call with 1.0 and
        // ignoreFrontPageScaleTest false does nothing, while 0.5 stores 0.5, rescales the children
        // and requests a layout. The background and foreground receive null bounds.
        synchronized (this) {
            if (ignoreFrontPageScaleTest || viewportViewScale != _viewportViewScale) {
                if (viewportViewScale > 0.0f) {
                    _viewportViewScale = viewportViewScale;

                    if (_backgroundView != null) {
                        ((IScalableContent) _backgroundView).setScalingFactor(scalingFactor, viewportViewScale, null, ignoreFrontPageScaleTest);
                    }

                    ((IScalableContent) _foregroundView).setScalingFactor(scalingFactor, viewportViewScale, null, ignoreFrontPageScaleTest);

                    if (_viewportView != null) {
                        // Uses this view's current layout position, so the result depends on this
                        // view having been laid out within maxContentBounds.
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

                        //Set the viewport for the child view relative to this parent view's viewport
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, maxContentBounds, _viewportRect);

                        ((IScalableContent) _viewportView).setScalingFactor(scalingFactor, viewportViewScale, _viewportRect, ignoreFrontPageScaleTest);
                    }

                    requestLayout();
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect maxContentBounds, boolean ignoreViewportScaleCheck) {
        // Only the viewport child gets a new viewport, computed the same way as in
        // setScalingFactor; the background and foreground are not told.
        synchronized (this) {
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

                //Set the viewport for the child view relative to this parent view's viewport
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, maxContentBounds, _viewportRect);

                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, ignoreViewportScaleCheck);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Reports false and leaves the children's layer types untouched.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums the children's estimates for the same state. Example: foreground 100, background 40
        // and no viewport give 140.
        int total = _foregroundView.getMemoryEstimate(lifecycleState);

        if (_backgroundView != null) {
            total += _backgroundView.getMemoryEstimate(lifecycleState);
        }

        if (_viewportView != null) {
            total += _viewportView.getMemoryEstimate(lifecycleState);
        }

        return total;
    }

    /*
    Every child is measured against and laid out to fill this view's full size
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored and the size taken as is, so an UNSPECIFIED spec yields
        // whatever size it carries.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int height = getHeight();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // GONE children, such as the background after a fade, are skipped. The rest all get
            // the same full bounds, so they overlap exactly.
            if (child.getVisibility() != View.GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }
}
