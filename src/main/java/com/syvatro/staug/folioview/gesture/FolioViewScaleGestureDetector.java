package com.syvatro.staug.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The scale detector that FolioViewGestureDetector feeds every event to; its callbacks go to the
 * central FolioViewGestureListener, which passes them on to the views under the gesture.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector
{
    /**
     * The listener is the singleton dispatcher, so every scale event goes through its hit-test
     * results.
     */
    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener)
    {
        super(context, listener);
    }
}
