/*
 * A web view that shows a bundled banner page with a native bridge object exposed to its scripts,
 * and does not scroll. The constructor injects WebViewUtils from the application graph and applies
 * viewer configuration. onFinishInflate then registers the bridge, loads the page, hides
 * scrollbars and suppresses long clicks, while onTouchEvent drops move and scroll events.
 */
package com.syvatro.staug.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.jsapi.LibraryApiMediator;
import com.syvatro.staug.web.DpsWebChromeClient;
import com.syvatro.staug.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {

	@Inject WebViewUtils _webViewUtils;

	public EntitlementBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication) context.getApplicationContext())
				.getApplicationGraph().inject(this);
		// This relies on the injection just above having run, since _webViewUtils is only filled
		// in by the graph.
		_webViewUtils.applyViewerConfig(this);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onFinishInflate() {
		// The interface is added before loadUrl so the page's scripts can reach the bridge object
		// from their first run.
		addJavascriptInterface(new LibraryApiMediator(this),
				"_adobedps_native_bridge");
		loadUrl("file:///android_asset/banner/index.html");
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Disable long click on the webview
				return true;
			}
		});
		setLongClickable(false);
		setWebChromeClient(new DpsWebChromeClient());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Move and scroll events are swallowed; every event is reported as handled
		if (event.getAction() != MotionEvent.ACTION_MOVE
				&& event.getAction() != MotionEvent.ACTION_SCROLL) {
			super.onTouchEvent(event);
		}
		return true;
	}
}
