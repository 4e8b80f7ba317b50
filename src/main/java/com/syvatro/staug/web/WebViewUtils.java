package com.syvatro.staug.web;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The web settings every web view of the viewer shares. Callers add the view-specific ones
 * (zoom, overview mode, universal file access) afterwards.
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
    }

    /**
     * Enables what folio and library pages rely on: JavaScript (the native bridges), DOM storage,
     * and access to the local files and content they are loaded from.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void applyViewerConfig(WebView webView) {
        // These go on the view's own settings object, so setters a caller applies afterwards
        // override them.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // LOAD_DEFAULT keeps the ordinary HTTP cache rules; a view that needs another mode sets it
        // after this call.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
