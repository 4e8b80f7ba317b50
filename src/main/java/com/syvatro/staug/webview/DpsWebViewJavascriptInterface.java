/*
 * Exposes methods, marked with @JavascriptInterface, that page scripts in a WebView can call.
 * openInNewWindow routes a URL by its scheme to the navigation controller or to the external
 * intent handler. jsEvent and api15CanScroll pass touch data straight to the
 * JavascriptEventHandler given at construction. The controller and intent handler come from the
 * application graph, which the constructor fills before it checks its arguments.
 */
package com.syvatro.staug.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {

    @Inject NavigationController _navigationController;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if(handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        // The overlay id is not checked and may be null; it is only passed to the URI handler that
        // records analytics.
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String urlAsString) {
        // Null or empty strings are ignored without logging.
        if (!Strings.isNullOrEmpty(urlAsString)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", urlAsString);
            final Uri uri = Uri.parse(urlAsString);
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // Bridge methods run off the main thread, so navto and goto handling is posted to
                // the main looper; file and other URIs are handled directly on the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                _externalIntentHandler.handleFileUri(uri);
            } else {
                // Any other scheme, such as http, goes to the intent handler along with the
                // overlay id; a false return means no activity could take the URI, and it is only
                // logged.
                if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", urlAsString);
                }
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String type,
                        int pointerX,
                        int pointerY,
                        int deltaX,
                        int deltaY,
                        boolean eventConsumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE,
                "received event! Type: [%s], Position: [%d, %d], consumed: %s",
                type,
                pointerX,
                pointerY,
                eventConsumed);

        _handler.onJSEvent(type, pointerX, pointerY, deltaX, deltaY, eventConsumed);
    }


    @JavascriptInterface
    public boolean api15CanScroll(int pointerX,
                                  int pointerY,
                                  int deltaX,
                                  int deltaY) {
        return _handler.canScroll(pointerX, pointerY, deltaX, deltaY);
    }
}
