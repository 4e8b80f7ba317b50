package com.syvatro.staug.content.delegates;

import android.view.View;

import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.UiUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Default lifecycle of a content: records the lifecycle state, focus and ready state, tells the
 * ready handlers about ready state changes, and hides the content's view while any visibility
 * blocker is held. Content types override the transitions to load and unload themselves.
 * <p/>
 * The ready state is set under this object's lock and dispatched outside it, so a caller that
 * adds a handler and checks the state under the same lock misses no change.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

    protected final IContent _content;
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected boolean _isFocused = false;
    /**
     * Blockers are compared by identity; the view is visible only while this set is empty.
     */
    protected final Set<Object> _visibilityBlockers =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    private final LoadPriority.ContentType _contentType;
    private ReadyState _readyState = ReadyState.NONE;
    private WindowLocation _windowLocation = null;
    private int _distance = 0;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * The signal holds its handlers weakly; callers may register handlers they keep no reference
     * to, so the delegate keeps them alive until they are removed.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers = new LinkedHashSet<Signal.Handler<IContent>>();

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    @Override
    public void onInView() {
        setLifecycleState(LifecycleState.IN_VIEW, 0, WindowLocation.IN_VIEW);
    }

    @Override
    public void onNear(int distance, WindowLocation location) {
        setLifecycleState(LifecycleState.NEAR, distance, location);
    }

    @Override
    public void onFar(int distance, WindowLocation location) {
        setLifecycleState(LifecycleState.FAR, distance, location);
    }

    @Override
    public void onOutside() {
        setLifecycleState(LifecycleState.OUTSIDE, 0, null);
    }

    @Override
    public void onExitFar() {
        setLifecycleState(LifecycleState.EXIT_FAR, 0, null);
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public boolean isFocused() {
        return _isFocused;
    }

    @Override
    public LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * @return the location given with the last onNear/onFar, IN_VIEW after onInView, null when
     * outside the window.
     */
    public WindowLocation getWindowLocation() {
        return _windowLocation;
    }

    /**
     * Load priority for the current state and the distance given with it.
     */
    public LoadPriority getLoadPriority() {
        // Built anew on every call from the last transition, e.g. onNear(2, location) gives
        // (content type, NEAR, 2).
        return new LoadPriority(_contentType, _state, _distance);
    }

    @Override
    public ReadyState getReadyState() {
        return _readyState;
    }

    @Override
    public void setReadyState(ReadyState readyState) {
        synchronized (this) {
            // Setting the same state again returns here, so handlers hear only of real changes.
            if (_readyState == readyState) {
                return;
            }
            _readyState = readyState;
        }
        // Logged and dispatched after the lock is released, so a handler can call back into this
        // delegate or take other locks without this one held.
        DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "%s ready state: %s", _content, readyState);
        // Handlers receive the content, not the new state; they read getReadyState(), which may
        // already have changed again.
        _readyToDisplaySignal.dispatch(_content);
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        synchronized (_readyToDisplayHandlers) {
            // The strong reference is taken before the signal's weak one, so the handler cannot be
            // collected in between.
            _readyToDisplayHandlers.add(handler);
        }
        _readyToDisplaySignal.add(handler);
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        // Removed from the signal first, so it is never registered there without the strong
        // reference held.
        _readyToDisplaySignal.remove(handler);
        synchronized (_readyToDisplayHandlers) {
            _readyToDisplayHandlers.remove(handler);
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean added;
        boolean wasVisible;
        synchronized (_visibilityBlockers) {
            // Read together with the add under one lock, so only the blocker that ends an empty
            // set hides the view.
            wasVisible = _visibilityBlockers.isEmpty();
            // A blocker already held, by identity, is not added again and returns false.
            added = _visibilityBlockers.add(blocker);
        }
        if (added && wasVisible) {
            // Called outside the lock; setContentVisibility makes the change.
            setContentVisibility(blocker, View.INVISIBLE);
        }
        return added;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean becameVisible;
        synchronized (_visibilityBlockers) {
            // The && skips isEmpty when the blocker was not held, so removing an unknown blocker
            // returns false and changes nothing.
            becameVisible = _visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty();
        }
        if (becameVisible) {
            setContentVisibility(blocker, View.VISIBLE);
        }
        return becameVisible;
    }

    /**
     * Called when the first blocker is added (INVISIBLE) and when the last one is removed
     * (VISIBLE).
     *
     * @param source the blocker that caused the change
     */
    protected void setContentVisibility(Object source, int visibility) {
        UiUtils.postVisibility(_content.getView(), visibility);
    }

    private void setLifecycleState(LifecycleState state, int distance, WindowLocation location) {
        DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "%s lifecycle state: %s -> %s", _content, _state, state);
        // State, distance and location are replaced together; OUTSIDE and EXIT_FAR set distance 0
        // and a null location.
        _state = state;
        _distance = distance;
        _windowLocation = location;
    }
}
