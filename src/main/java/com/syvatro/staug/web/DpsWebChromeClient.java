package com.syvatro.staug.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

/**
 * Chrome client of the viewer's web views: page console messages go to the log, and JavaScript
 * alerts are shown only where the view allows them.
 */
public class DpsWebChromeClient extends WebChromeClient {

    /**
     * Off until setJsAlertsEnabled(true), so a new client suppresses every alert.
     */
    private boolean _jsAlertsEnabled = false;

    public DpsWebChromeClient() {
    }

    public void setJsAlertsEnabled(boolean jsAlertsEnabled) {
        _jsAlertsEnabled = jsAlertsEnabled;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (_jsAlertsEnabled) {
            // Enabled alerts get WebChromeClient's default handling.
            return super.onJsAlert(view, url, message, result);
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "JavaScript alert suppressed (%s): %s", url, message);
        // Handled: the page continues as if the alert had been dismissed.
        result.cancel();
        return true;
    }

    /**
     * Page errors and warnings are logged as such, other console output at debug level.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The arguments go in this order: the message text, the source id, the line number.
        String format = "console: %s (%s:%d)";
        switch (consoleMessage.messageLevel()) {
            case ERROR:
                DpsLog.e(DpsLogCategory.WEBVIEW, format, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                break;
            case WARNING:
                DpsLog.w(DpsLogCategory.WEBVIEW, format, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                break;
            default:
                DpsLog.d(DpsLogCategory.WEBVIEW, format, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // True marks the message as handled, so the WebView does not log it a second time itself.
        return true;
    }
}
