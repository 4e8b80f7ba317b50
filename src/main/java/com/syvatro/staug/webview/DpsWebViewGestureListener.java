/*
 * Gesture callbacks for one DpsAbstractWebView. They decide whether the view takes a touch, load
 * hidden content on a single tap, and report taps on web overlays to analytics. The listener keeps
 * the view it serves and gets a TrackerService from the application graph.
 */
package com.syvatro.staug.webview;

import android.view.MotionEvent;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.analytics.UrlDestination;
import com.syvatro.staug.content.overlays.web.WebOverlayView;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.WebviewOverlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.utils.UriUtils;

import javax.inject.Inject;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    @Inject TrackerService _trackerService;

    private final DpsAbstractWebView _dpsWebView;

    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        this._dpsWebView = dpsWebView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (_dpsWebView instanceof WebOverlayView){
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
        }
        // The gesture is claimed when the view is hidden, so that a tap can later load it, or when
        // user interaction is enabled; a visible view with interaction disabled lets the gesture
        // go.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            //overlay is not currently being displayed.
            if (_dpsWebView.loadContent()){
                if (_dpsWebView instanceof WebOverlayView){
                    WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                    // Only http-type overlay URIs are reported as URL clicks, and only after
                    // loadContent returned true.
                    if (UriUtils.isHttpUri(overlay.uri)){
                        _trackerService.trackURLClicks(overlay.uri.toString(),
                                UrlDestination.IN_WEB_VIEWER,
                                overlay.id,
                                OverlayType.WEBVIEW);
                    }
                }

            }
            return true;
        }
        return false;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D gestureVector) {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "WebOverlayView allowScroll [%d, %d]",
                gestureVector.x,
                gestureVector.y);
        // Returns the vector unchanged, so every scroll the detector proposes is allowed.
        return gestureVector;
    }
}
