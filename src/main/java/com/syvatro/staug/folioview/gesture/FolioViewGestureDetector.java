/*
 * Feeds each touch event first to a scale detector and then, unless a two-finger scale is under
 * way, to the platform gesture detector. It also calls the listener's onUp and onCancel, which the
 * platform detector does not deliver. Two flags are kept. One shows whether a pointer sequence is
 * active. The other shows whether a scale happened, and it stays true for 100 ms after the finger
 * lifts. The same listener receives both plain gestures and scale callbacks. The reset is posted
 * to a handler on the main looper.
 */
package com.syvatro.staug.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This gesture detector wraps Android's GestureDetector to process additional
 * gestures. It also allows us to access the underlying GestureListener
 * object for processing things like onUp.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector
{


    //***********************************************************************
    //                                Fields
    //***********************************************************************

    /**
     * Set when a pointer goes down; cleared on up or cancel.
     */
    private boolean _dpsHandlingPointer = false;

    /**
     * True from the first two-pointer scale event until the next ACTION_DOWN, or until 100 ms
     * after ACTION_UP.
     */
    private boolean _isScaling = false;

    private FolioViewGestureListener _gestureListener;

    private FolioViewScaleGestureDetector _scaleGestureDetector;

    // One handler so that pending resets can be removed again.
    private final Handler _dpsScaleHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted after ACTION_UP and removed on the next ACTION_DOWN. This keeps a reset left over
     * from the previous gesture from clearing a scale that starts within 100 ms.
     */
    private Runnable _resetIsScaling = new Runnable()
    {
        @Override
        public void run()
        {
            _isScaling = false;
        }
    };


    //***********************************************************************
    //                             Constructor
    //***********************************************************************

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener)
    {
        super(context, listener);
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // Long presses are not reported by this detector.
        setIsLongpressEnabled(false);

        _gestureListener = listener;
        // Shares the listener, so scale and plain gesture callbacks reach one object.
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }


    //***********************************************************************
    //                          Overridden methods
    //***********************************************************************

    /**
     * This is where our listener callbacks are fired by Android's GestureDetector.
     */
    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
        // The scale detector sees every event, including those the platform detector is skipped
        // for, so it can track the whole gesture.
        _scaleGestureDetector.onTouchEvent(ev);
        boolean consumed = false;

        // An event counts as scaling only with exactly two pointers. For example, if a third
        // finger lands mid-scale, the pointer count is 3 and events go to the platform detector
        // again.
        if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2)
        {
            _isScaling = true;
            consumed = true;
        }
        else
        {
            consumed |= super.onTouchEvent(ev);
        }


        // This runs on both paths, so pointer bookkeeping and onUp/onCancel happen even for events
        // that scaling consumed.
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _dpsHandlingPointer = true;
                _isScaling = false;
                _dpsScaleHandler.removeCallbacks(_resetIsScaling);
                break;
            case MotionEvent.ACTION_UP:
                // onUp returning true marks the event consumed even if neither detector consumed
                // it.
                consumed |= _gestureListener.onUp(ev);
                _dpsHandlingPointer = false;
                // After ACTION_CANCEL no reset is scheduled, so _isScaling keeps its value until
                // the next ACTION_DOWN.
                _dpsScaleHandler.postDelayed(_resetIsScaling, 100);
                break;
            case MotionEvent.ACTION_CANCEL:
                _gestureListener.onCancel();
                _dpsHandlingPointer = false;
                break;
            default:
                break;
        }

        return consumed;
    }


    //***********************************************************************
    //                        Property Accessors
    //***********************************************************************

    public boolean isDpsHandlingPointer()
    {
        return _dpsHandlingPointer;
    }

    /**
     * Any value set here is overwritten by the next down, up or cancel event.
     */
    public void setDpsHandlingPointer(boolean dpsHandlingPointer)
    {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling()
    {
        return _isScaling;
    }

}
