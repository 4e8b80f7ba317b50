/*
 * A WebView for one HTML asset. It loads the asset's uri scaled to fit, with an opaque background
 * and user interaction on. It stays hidden behind a visibility blocker it places on itself until
 * that blocker is removed elsewhere. It can jump to a named anchor through JavaScript, and once
 * given an analytics tracker it reports the content height once and every scroll position.
 */
package com.syvatro.staug.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.syvatro.staug.analytics.AnalyticsFolioController;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.concurrent.CalledFromWrongThreadException;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Web view that displays an HTML asset
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;

    private AnalyticsFolioController _analyticsContentTracker;
    private boolean _shouldNotifyContentHeightChanges;

    public HtmlAssetView(
            Context context,
            Asset asset,
            LoadPriority.ContentType contentType,
            String namedAnchor,
            boolean readingApiEnabled,
            SignalFactory signalFactory) {

        super(context, "HTMLArticle");

        // Both the asset and its size must be present, or construction fails with
        // IllegalArgumentException.
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }

        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;

        _namedAnchor.set(namedAnchor);
        _uri = _asset.uri;

        // Attributes
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // The delegate comes from the injected factory, so that field must already be set when the
        // constructor reaches this line.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);

        // Block the lifecycle delegate from displaying this view until this blocker is removed
        _lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(readingApiEnabled);
    }

    @Override
    public void setViewportWhenScaled(Rect newViewport, boolean ignoreCheck) {
        // Do nothing
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor) {
        // Allowed only on the main thread; any other thread gets CalledFromWrongThreadException.
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. Example: the anchor a"b becomes a\"b inside the literal. A null anchor is
        // concatenated as the text null, so the hash is set to "null".
        if (_threadUtils.isMainThread()) {
            // Escape the anchor so it stays inside the JavaScript string literal
            String escapedAnchor = namedAnchor == null ? null
                    : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
            String script = "window.location.hash=\"" + escapedAnchor + "\";";

            // If a sdk version that doesn't have #evaluateJavascript
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                loadUrl("javascript:" + script);
            } else {
                evaluateJavascript(script, null);
            }
        } else {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
    }

    /**
     * The flag arms a single content-height report in invalidate.
     */
    public void setAnalyticsContentTracker(AnalyticsFolioController analyticsContentTracker, boolean shouldNotifyContentUpdates) {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyContentUpdates;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Reports only once both the content height and the view height are positive, then disarms
        // the flag. Invalidations while a height is still 0 keep retrying, and later ones report
        // nothing. Example: content 0 with view 800 is skipped; content 2400 with view 800 is
        // reported once.
        if (_analyticsContentTracker != null) {
            if (_shouldNotifyContentHeightChanges) {
                int contentSize = getContentHeight();
                int webViewSize = getHeight();

                if (contentSize > 0 && webViewSize > 0) {
                    _shouldNotifyContentHeightChanges = false;

                    _analyticsContentTracker.htmlContentHeightUpdated(contentSize, webViewSize);
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (_analyticsContentTracker != null) {
            // Passes the new vertical scroll offset t on every scroll change while a tracker is
            // attached.
            _analyticsContentTracker.markPageViewedForHtmlContent(t);
        }
    }

    public void detachAnalyticsContentTracker() {
        // Clearing both fields stops all further reports until setAnalyticsContentTracker is
        // called again.
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
