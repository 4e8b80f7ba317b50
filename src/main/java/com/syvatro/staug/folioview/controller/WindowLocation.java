/*
 * Names the nine positions of a window around the content in view: the centre, plus a near and a
 * far slot on each side. Each constant pairs a starting lifecycle state with a signed distance
 * from the centre (positive to the right or down, negative to the left or up). It also carries a
 * sub-priority that orders the four sides at the same distance. The lifecycle state is mutable and
 * shared by every user of the constant, and reset restores its initial value.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.content.delegates.IContentLifecycle;

public enum WindowLocation {
    //       enum:location, initial ContentState, distanceFromCenter, subPriorityWithinWindow, enabled
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),

    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

    /**
     * This field is not final, and because it belongs to an enum constant, a change made through
     * setLifecycleState is seen everywhere until reset is called.
     */
    private IContentLifecycle.LifecycleState _state;
    private final IContentLifecycle.LifecycleState _initialState;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;

    WindowLocation(final IContentLifecycle.LifecycleState initialState, final int distanceFromCenter, final int subPriorityWithinWindow, final boolean enabled) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(final IContentLifecycle.LifecycleState state) {
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {return _enabled;}

    public void reset() {
        _state = _initialState;
    }
}
