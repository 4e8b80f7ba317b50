package com.syvatro.staug.folioview.gesture;

/**
 * Implemented by views that take part in the central gesture dispatch: FolioViewGestureListener
 * hit-tests the view tree for them and hands taps, scrolls and flings to their listener.
 */
public interface HasOnGestureListener
{
    /**
     * May return null to skip the view; onDown returning true joins the gesture.
     */
    OnGestureListener getOnGestureListener();
}
