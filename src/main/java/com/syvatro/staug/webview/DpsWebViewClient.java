/*
 * Controls which URLs a WebView loads itself, and injects scripts read from the app's assets into
 * each loaded page. URLs that UriUtils, using the injected NetworkUtils, judges resolvable load in
 * place. Page start injects one early bridge script and page finish injects three more;
 * about:blank is skipped in both cases. Each script is read from the assets as UTF-8 text and run
 * by a method chosen by platform level. Load errors are logged and then passed to the default
 * handling.
 */
package com.syvatro.staug.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Fills _networkUtils from the application graph, so the application context and its graph
     * must exist before any client is created.
     */
    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String uri) {

        // Returning true tells the WebView that the host handles the URL, so unresolvable URLs are
        // kept from loading in place; resolvable ones return false and load normally.
        return !UriUtils.isResolvableUri(Uri.parse(uri), _networkUtils);
    }

    @Override
    public void onReceivedError(WebView webView,
                                int errCode,
                                String errText,
                                String malformedUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW,
                "Received Error [\"%d: %s\"] for url: %s",
                errCode,
                errText,
                malformedUrl);

        super.onReceivedError(webView, errCode, errText, malformedUrl);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (!url.equals("about:blank")){
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            injectJavascript(webView, readFile(webView, "webview/adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        if (!url.equals("about:blank")) {
            // The placeholder token in the bridge script becomes "true" below Jelly Bean and
            // "false" otherwise, e.g. "true" on API 15 and "false" on API 16.
            injectJavascript(webView,
                    readFile(webView, "webview/adobe_event_bridge.js")
                            .replace("VALUE_FROM_JAVA__IS_API_15",
                                    Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)));
            injectJavascript(webView, readFile(webView, "webview/adobedps_walk_dom_elements.js"));
            injectJavascript(webView, readFile(webView, "webview/adobedps_new_windows.js"));
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView webView, String javascript) {
        // evaluateJavascript is not available before KitKat, so older versions run the script as a
        // javascript: URL; later versions evaluate it directly with no result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            webView.loadUrl("javascript:"+javascript);
        } else {
            webView.evaluateJavascript(javascript, null);
        }

    }

    private String readFile(WebView webView, String fileName) {
        String result = null;
        // Closer closes the asset stream in finally whether reading succeeds or fails; on an
        // IOException the error is logged and result stays null.
        Closer closer = Closer.create();
        try {
            InputStream inputStream = closer.register(webView.getContext().getAssets().open(fileName));
            InputStreamReader isReader = new InputStreamReader(inputStream, Charsets.UTF_8);
            result = CharStreams.toString(isReader);
        } catch (IOException ioe) {
            DpsLog.e(DpsLogCategory.WEBVIEW, ioe, "Cannot read %s", fileName);
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {
                //close quietly
            }
        }
        return result;
    }
}
