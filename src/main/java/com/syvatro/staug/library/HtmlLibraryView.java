/*
 * A zoomable web view that hosts the bundled library page and exposes a native bridge object to
 * its scripts. The constructor injects WebViewUtils from the application graph and applies viewer
 * configuration, then adds file-URL access and the viewport and zoom settings. onFinishInflate
 * registers the bridge, loads the page and suppresses long clicks. It also installs a client that
 * logs load errors and a chrome client with JavaScript alerts enabled.
 */
package com.syvatro.staug.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.jsapi.LibraryApiMediator;
import com.syvatro.staug.web.DpsWebChromeClient;
import com.syvatro.staug.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView {
	@Inject
	WebViewUtils _webViewUtils;

	@SuppressLint("NewApi")
	public HtmlLibraryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication) context.getApplicationContext())
				.getApplicationGraph().inject(this);
		_webViewUtils.applyViewerConfig(this);

		// setAllowUniversalAccessFromFileURLs is only available from JellyBean on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		
        // Overview mode with a wide viewport makes the page first fit the screen width; pinch zoom
        // stays available while the on-screen zoom buttons are hidden.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onFinishInflate() {
		addJavascriptInterface(new LibraryApiMediator(this),
				"_adobedps_native_bridge");
		loadUrl("file:///android_asset/library/index.html");
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Disable long click on the webview
				return true;
			}
		});
		setLongClickable(false);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webview, int errCode,
					String desc, String failingURL) {
                // Load failures are only logged here, as description, error code and failing URL.
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", desc, errCode, failingURL);
			}
		});
		DpsWebChromeClient chromeClient = new DpsWebChromeClient();
		chromeClient.setJsAlertsEnabled(true);
		setWebChromeClient(chromeClient);
	}
}
