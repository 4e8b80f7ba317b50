/*
 * Extends the shared content lifecycle of an overlay view in two ways. It registers the overlay
 * with the binding action service while the overlay is in view, near or far. It also offers an
 * optional auto-start that calls onAutoStart once the overlay is in view, focused and unblocked.
 * Lifecycle callbacks either try to create a DelayedStarter or cancel it. The starter runs on the
 * given executor or inline, may wait, then rechecks state before firing. A pause of a
 * FolioActivity cancels a pending start through the activity-paused signal, and onExitFar removes
 * that handler.
 */
package com.syvatro.staug.content.overlays;

import android.app.Activity;

import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate  extends ContentLifecycleDelegate {
    private final ActivityLifecycleService _activityLifecycleService;
    private boolean _autoStart;
    private int _autoStartDelay;
    /**
     * While non-null, autoStart creates no new starter, whether this one is pending or has already
     * fired; only resetAutoStart or a successful cancel clears it.
     */
    private DelayedStarter _starter;
    /**
     * May be null only when the delay is zero or below; a positive delay always goes through
     * execute.
     */
    private Executor _executor;
    private OverlayBindingActionService _bindingService; // can be null
    private final Signal.Handler<Activity> _activityPausedHandler;

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;
        // The paused handler is attached only when a lifecycle service is given; both final fields
        // are set in each branch, so the null constructor leaves them null.
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;
            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity data) {
                    // Only pauses of a FolioActivity cancel a pending start; pauses of other
                    // activities are ignored.
                    if (data instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };
            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    @Override
    public void onInView() {
        // The overlay is registered again on each of in-view, near and far. autoStart runs after
        // super.onInView, so canAutoStart reads the state that call leaves behind.
        registerWithBindingService();
        super.onInView();
        autoStart();
    }

    /**
     * Hook for subclasses, empty by default; DelayedStarter.run calls it, which is the executor's
     * thread when one was given.
     */
    public void onAutoStart() {}

    // If you manually start some content before it auto starts, call this.
    public void manuallyStart() {
        // When not in view, this only logs an error and leaves any starter as it is.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        } else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int from, WindowLocation location) {
        registerWithBindingService();
        super.onNear(from, location);
        // Cancelling leaves a starter that already fired in place, so the overlay will not
        // auto-start again until onUnfocus resets it.
        cancelAutoStart();
    }

    @Override
    public void onFar(int from, WindowLocation location) {
        registerWithBindingService();
        super.onFar(from, location);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();
        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Resetting clears even a starter that already fired, so the next focus can auto-start the
        // content again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean success = super.removeVisibilityBlocker(blocker);
        // Removing the last blocker can make canAutoStart true, so the start is retried here.
        autoStart();
        return success;
    }

    protected boolean canAutoStart() {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    private void autoStart() {
        if (_autoStart && _starter == null) {
            if (canAutoStart()) {
                // With a zero or negative delay and no executor, onAutoStart runs on the calling
                // thread before autoStart returns.
                if (_autoStartDelay <= 0) {
                    _starter = new DelayedStarter(0);
                    if (_executor != null) {
                        _executor.execute(_starter);
                    } else {
                        _starter.run();
                    }
                } else {
                    _starter = new DelayedStarter(_autoStartDelay);
                    _executor.execute(_starter);
                }
            }
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        if (_starter != null) {
            // cancel returns false once run has fired, so the field keeps the finished starter and
            // blocks a second auto-start.
            if (_starter.cancel()) {
                // Only clear the starter if it was actually canceled, so an auto start
                // that is already running isn't disrupted.
                _starter = null;
            }
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    private class DelayedStarter implements Runnable {
        private boolean _hasStarted = false;
        private boolean _canceled = false;
        private int _delay;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            // wait releases this object's monitor, so a synchronized cancel can set _canceled and
            // end the wait early with notifyAll; an interrupt also ends the wait and falls through
            // to the check. Example: with a 500 ms delay and a cancel at 100 ms, the starter wakes
            // at 100 ms, sees _canceled and skips onAutoStart.
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                }
            }
            // If we're still allowed to autostart, then autostart.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        // Returns true if we canceled, false if we're already started.
        public synchronized boolean cancel() {
            // Both methods are synchronized, so a cancel during onAutoStart waits until run
            // returns and then reports false.
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }
}
