/*
 * Web view that shows a folio web overlay inside an article and follows the page's scaling. The
 * constructor copies the URI, fit, background and interaction settings from the WebviewOverlay
 * into inherited fields and builds an OverlayTracker. It then gets a lifecycle delegate from the
 * injected factory and registers this view as one of that delegate's visibility blockers. Scaling
 * calls turn the page factors into a local factor that is applied as view scale, with the layout
 * size divided by it. Scroll requests are ignored during a pinch, and unloading stops tracking.
 */
package com.syvatro.staug.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.IScalableContent;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory;
import com.syvatro.staug.content.overlays.IOverlayDataStore;
import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.WebviewOverlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent,
        IOverlayView {
    private final WebviewOverlay _overlay;

    private final Article        _article;

    private final OverlayTracker _tracker;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private int         _origHeight;
    private int         _origWidth;
    private float       _localScalingFactor;

    public WebOverlayView(final Context context, final Article article, final WebviewOverlay overlay,
                          IOverlayDataStore dataStore, ActivityLifecycleService activityLifecycleService,
                          SignalFactory signalFactory) {
        // The overlay id goes to the superclass constructor before any field of this class is set.
        super(context, overlay.id);
        
        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

        _overlay = overlay;
        _article = article;

        // These inherited fields are filled from the overlay model before the lifecycle delegate
        // is created below.
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground  = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Uses the injected factory, so that field must already hold a value when this line runs.
        // The delegate gets the overlay's auto-start flag and delay plus the inherited background
        // executor.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this,
                overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService,
                signalFactory);
        _lifecycleDelegate.addVisibilityBlocker(this);
        
        // Only overlays marked as trusted content get the reading API enabled.
        setReadingApiEnabled(_overlay.isTrustedContent);

        // A top-left pivot makes setScaleX/Y grow the view from its origin, which matches the
        // layout-size correction in setScalingFactor.
        setPivotX(0);
        setPivotY(0);
    }
    
    public WebviewOverlay getFolioOverlay() {
        return _overlay;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();

        // Tracking stops only after the superclass has unloaded the content.
        _tracker.trackStop();
    }
    
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Scroll requests are dropped while the gesture detector reports a scale in progress, so a
        // pinch does not also move the page content.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y){
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, boolean animate) {
    }

    @Override
    public void setScalingFactor(float firstContentScalingFactor, float combinedContentScalingFactor,
                                 Rect crop, boolean animate) {
        super.setScalingFactor(firstContentScalingFactor, combinedContentScalingFactor, crop, animate);

        float oldLocalScalingFactor = _localScalingFactor;

        // Example: a first factor of 2.0 and a combined factor of 3.0 give 1.5. A 300 px original
        // height then becomes round(300/1.5) = 200 layout px, which the 1.5 view scale draws as
        // 300 px.
        _localScalingFactor = combinedContentScalingFactor/ firstContentScalingFactor;
        // Float.compare skips the scale and layout work when the factor is unchanged. The field
        // starts at 0, so the first call with a nonzero factor always applies.
        if (Float.compare(_localScalingFactor, oldLocalScalingFactor) != 0) {
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);

            /*
            The view is scaled by the local scaling factor, so the layout size is enlarged by the
            inverse of that factor to keep the overlay at its original size on screen.
            */
            if (getLayoutParams() != null) {
                // A stored size below 1 counts as not yet captured. The layout size is therefore
                // read once and reused as the base for every later factor, so adjustments do not
                // compound on an already resized value.
                if (_origHeight < 1) {
                    _origHeight = getLayoutParams().height;
                }
                
                if (_origWidth < 1) {
                    _origWidth = getLayoutParams().width;
                }
                
                getLayoutParams().height = Math.round(_origHeight/_localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth/_localScalingFactor);
            }
        }
    }

}
