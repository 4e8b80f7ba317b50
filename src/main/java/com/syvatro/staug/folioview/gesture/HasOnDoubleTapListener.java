package com.syvatro.staug.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that receive confirmed single taps and double taps from the central
 * gesture dispatch (FolioViewGestureListener).
 */
public interface HasOnDoubleTapListener
{
    /**
     * May return null; the view then gets no taps from the dispatcher.
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
