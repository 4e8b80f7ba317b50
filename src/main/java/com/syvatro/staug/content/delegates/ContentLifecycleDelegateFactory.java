package com.syvatro.staug.content.delegates;

import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.overlays.OverlayLifecycleDelegate;
import com.syvatro.staug.content.overlays.web.WebOverlayView;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.webview.DpsAbstractWebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the lifecycle delegates of web views, which load their page as they come into use and
 * unload it (about:blank) when they leave. A web view stays hidden behind its own visibility
 * blocker until its page is loaded. All web view calls are made on the UI thread.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    /**
     * HTML article: loaded while near or in view, unloaded once outside the window.
     */
    public IContentLifecycle createHtmlAssetLifecycleDelegate(final DpsAbstractWebView webView,
            LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        return new ContentLifecycleDelegate(webView, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Runs on every entry into IN_VIEW or NEAR, including NEAR to IN_VIEW, so
                // loadContent is called again each time.
                load(webView);
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                load(webView);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                // FAR keeps the page; only OUTSIDE and EXIT_FAR unload it.
                unload(webView);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload(webView);
            }
        };
    }

    /**
     * Web overlay: loaded by auto start (after its delay, once in view and focused) or by a tap,
     * unloaded when it loses focus or leaves the window.
     */
    public IContentLifecycle createWebOverlayLifecycleDelegate(final WebOverlayView webView, boolean autoStart,
            int autoStartDelay, BackgroundExecutor executor, ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory) {
        return new OverlayLifecycleDelegate(webView, autoStart, autoStartDelay, executor, activityLifecycleService,
                signalFactory) {
            @Override
            public void onAutoStart() {
                load(webView);
            }

            /**
             * The view's own blocker stays until it is loaded, so it does not keep auto start from
             * loading it.
             */
            @Override
            protected boolean canAutoStart() {
                // Locks the synchronized set so size and contains are read as one.
                synchronized (_visibilityBlockers) {
                    return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused
                            && (_visibilityBlockers.isEmpty()
                                || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(webView)));
                }
            }

            /**
             * It loads only once shown, so it reports FULL and does not keep its page hidden.
             */
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // This also makes unload() always call unloadContent for this view, whatever the
                // page's real state.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus unloads; focusing again loads only through auto start or a tap.
                unload(webView);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload(webView);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload(webView);
            }
        };
    }

    private void load(final DpsAbstractWebView webView) {
        // Unlike unload, load is not filtered by the ready state.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadContent();
            }
        });
    }

    /**
     * Only a loaded page (ready state other than NONE) is unloaded; a web overlay always counts as
     * loaded.
     */
    private void unload(final DpsAbstractWebView webView) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs on the UI thread, not when unload was called.
                if (webView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    webView.unloadContent();
                }
            }
        });
    }
}
