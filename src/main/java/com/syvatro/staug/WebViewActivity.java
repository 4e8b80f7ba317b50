package com.syvatro.staug;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvatro.staug.utils.DpsActivity;
import com.syvatro.staug.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Full screen page for a URL given in the "url" extra (opened by the JS dialog API).
 */
public class WebViewActivity extends DpsActivity
{
    private static final String URL_EXTRA = "url";

    @Inject
    WebViewUtils _webViewUtils;

    private WebView _webView;

    public WebViewActivity()
    {
        super();
        // Android builds activities by reflection, so injection happens here; _webViewUtils is
        // then set before onCreate configures the WebView.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        _webViewUtils.applyViewerConfig(_webView);
        // Without a client the links the page follows would leave for the browser.
        _webView.setWebViewClient(new WebViewClient());
        setContentView(_webView);

        _webView.loadUrl(getIntent().getStringExtra(URL_EXTRA));
    }

    /**
     * The caller starts this with REORDER_TO_FRONT, so a running instance gets the next url here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // getIntent() then returns this newest intent rather than the one that first started the
        // activity.
        setIntent(intent);
        _webView.loadUrl(intent.getStringExtra(URL_EXTRA));
    }

    @Override
    protected void onDestroy()
    {
        // Releases the WebView's native resources; this relies on onCreate having created
        // _webView.
        _webView.destroy();
        super.onDestroy();
    }
}
