/*
 * Uses touch events reported by page scripts to decide whether a gesture belongs to the web view
 * or to the central FolioViewGestureDetector. When the gesture is not the web view's, the stored
 * MotionEvents are replayed to the detector. The web view holds the latest down and up events, the
 * pointer position and the GestureTarget; this class reads and updates that state. Work on the
 * detector and on events is posted to the main looper.
 */
package com.syvatro.staug.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler{

    private final DpsAbstractWebView _webView;

    @Inject FolioViewGestureDetector _centralGestureDetector;

    public JavascriptEventToViewerGesture(DpsAbstractWebView dpsAbstractWebView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = dpsAbstractWebView;
    }

    @Override
    public void onJSEvent(String type,
                          int pointerX,
                          int pointerY,
                          final int deltaX,
                          final int deltaY,
                          final boolean eventConsumed) {
        if ("touchstart".equals(type)){
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // On API 15 only, a touchstart marks the web view's down event as returned; other
            // levels leave that flag alone.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                _webView.setDownReturned(true);
            }

        }
        if ("touchmove".equals(type)){
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", eventConsumed);
            // A move that the page consumed, or that the web view can scroll along, gives the
            // gesture to the web view.
            if (eventConsumed || canScroll(pointerX, pointerY, deltaX, deltaY)){
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }
            // An unconsumed move with no owner yet is offered to the central detector; once a
            // target is set, later moves skip this block.
            if (!eventConsumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                        // The check runs inside the posted task, so if the detector has stopped
                        // handling the pointer by then, the move is dropped and only logged.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            //move the down event to its raw screen position before sending
                            if (downEvent != null) {
                                // getX and getY are relative to the view while the raw values are
                                // screen coordinates; e.g. local (10, 20) in a view whose top-left
                                // is at screen (100, 300) becomes (110, 320).
                                downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(downEvent);
                                downEvent.recycle();
                            }

                            // A synthetic move at the web view's latest pointer position follows
                            // the down, with zero down and event times and no meta state.
                            MotionEvent moveEvent = MotionEvent.obtain(0,
                                    0,
                                    MotionEvent.ACTION_MOVE,
                                    _webView.getLatestX(),
                                    _webView.getLatestY(),
                                    0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(moveEvent);


                            //consume a cancel for the webview
                            MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                            // The cancel is a copy of the move and goes to the web view itself, so
                            // the view drops the gesture the central detector has now taken.
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();

                            moveEvent.recycle();

                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)){
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", eventConsumed);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // If the page consumed the end, or the web view owned the gesture, the central
                    // detector gets only a cancel built from the latest up event, ending any
                    // gesture it was tracking.
                    if (eventConsumed ||_webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        //send the latest up event to the central viewer as a cancel
                        MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                        if (upEvent != null) {
                            upEvent.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    upEvent.hashCode(), upEvent.getAction(), upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(upEvent);
                        }
                    } else {
                        //replay the latest down and up events to the central viewer
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Otherwise a second posted task replays the stored down and then
                                // the up, so the central detector sees a complete tap; each event
                                // is recycled after delivery.
                                final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                                if (downEvent != null) {
                                    _centralGestureDetector.onTouchEvent(downEvent);
                                    downEvent.recycle();

                                }

                                final MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                                if (upEvent != null) {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Determine if the webview can scroll based on the pointer position and delta.
     *
     * A mostly horizontal move needs a horizontal offset in the webview, a mostly vertical move
     * a vertical one; in both cases the position and delta on that axis must be positive.
     */
    @Override
    public boolean canScroll(final int pointerX,
                             final int pointerY,
                             final int deltaX,
                             final int deltaY) {
        // The slope uses integer division, and a zero deltaX counts as vertical: deltaX 4, deltaY
        // 3 gives 0 (horizontal); deltaX 2, deltaY -5 gives 2 (vertical); deltaX 0 gives
        // Integer.MAX_VALUE.
        final int slope = (deltaX != 0) ? Math.abs(deltaY / deltaX) : Integer.MAX_VALUE;

        // isOffsetX and isOffsetY come from the web view's own state; e.g. deltaX 4, deltaY 3,
        // pointerX 50 with an x offset present gives true.
        return (slope < 1 && _webView.isOffsetX() && pointerX > 0 && deltaX > 0) ||
                (slope >= 1 && _webView.isOffsetY() && pointerY > 0 && deltaY > 0);
    }


}
