/*
 * Builds a pannable, zoomable image overlay. The constructor picks the asset and starting viewport
 * for the given orientation and wraps the asset in a content view: a single AssetView for raster
 * images, or a CrossfadeView of a thumbnail view and a full-viewport view for PDFs. It places that
 * view in a ScrollView2D sized from the overlay bounds, then works out the scale limits and the
 * scroll position to return to. The overlay starts disabled, with its content invisible and
 * gestures locked. A single tap enables it, and a double tap or loss of focus disables it again,
 * which resets scale and scroll. A lifecycle delegate passes page visibility events on to the
 * content view.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.AssetView;
import com.syvatro.staug.content.CrossfadeView;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.ImagePanOverlay;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {

    /**
     * These three fields are null until the inject call in the constructor fills them, and the
     * constructor uses all of them after that call.
     */
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    private final ScrollView2D _scrollView;

    private final IContent _contentView;

    /**
     * Scroll offset that setOverlayEnabled(false) returns to, computed once from the initial
     * viewport and anchor point.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;
    /**
     * False when the asset is no larger than the overlay in at least one dimension, since minScale
     * is then capped at 1 and there is no zoom range; enabling the overlay restores this value.
     */
    private final boolean _scalingEnabled;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ImagePanOverlay _overlay;
    private final Article _article;

    public ImagePanOverlayView(Context context, com.syvatro.staug.model.Article article,
                               ImagePanOverlay overlay, Orientation orientation,
                               SignalFactory signalFactory) {
        // signalFactory is not checked here; it is handed straight to the child views and the
        // delegate.
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }
        // This must come before the factories are used below, since they are null until the
        // application graph injects them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._article = article;
        this._overlay = overlay;

        Rect currentScrollBounds;
        Asset currentAsset;
        if (orientation == Orientation.LANDSCAPE) {
            currentAsset = _overlay.landscapeAsset;
            // If no initial viewport is configured, the whole asset is shown; for example, a
            // 2000x1500 asset gives Rect(0, 0, 2000, 1500).
            currentScrollBounds = _overlay.landscapeInitialViewport != null ?
                    _overlay.landscapeInitialViewport :
                    new Rect(0, 0, currentAsset.size.width, currentAsset.size.height);
        } else if (orientation == Orientation.PORTRAIT) {
            currentAsset = _overlay.portraitAsset;
            currentScrollBounds = _overlay.portraitInitialViewport != null ?
                    _overlay.portraitInitialViewport :
                    new Rect(0, 0, currentAsset.size.width, currentAsset.size.height);
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        if (currentAsset instanceof RasterAsset) {
            this._contentView = new AssetView(context, currentAsset, _rendererFactory.rendererForAsset(article, currentAsset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (currentAsset instanceof PdfAsset) {
            // The thumbnail uses the generic renderer and the full view uses the PDF-specific
            // renderer with OVERLAY_VIEWPORT load priority, and the CrossfadeView blends the two.
            AssetView thumbnailView = new AssetView(context, currentAsset, _rendererFactory.rendererForAsset(article, currentAsset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);
            AssetView fullViewport = new AssetView(context, currentAsset, _rendererFactory.rendererForPdfAsset(article, ((PdfAsset) currentAsset), true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            this._contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, thumbnailView, fullViewport,
                    signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + currentAsset);
        }

        // After its base handling, each visibility event is passed on to the content view so
        // loading follows the overlay's position. Focus events are not passed on.
        _lifecycleDelegate = new OverlayLifecycleDelegate(ImagePanOverlayView.this, null, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int ticket, WindowLocation windowLocation) {
                super.onNear(ticket, windowLocation);
                _contentView.getLifecycleDelegate().onNear(ticket, windowLocation);
            }

            @Override
            public void onFar(int ticket, WindowLocation windowLocation) {
                super.onFar(ticket, windowLocation);
                _contentView.getLifecycleDelegate().onFar(ticket, windowLocation);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                // Losing focus hides the content and resets zoom and pan, so the overlay returns
                // to its starting state.
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always reports FULL, whatever the content view's load state.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        this._scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        float overlayWidth = overlayBounds.width();
        float overlayHeight = overlayBounds.height();
        // Float division because overlayWidth is a float. For example, a 2000x1500 asset in a
        // 500x500 overlay gives scaleX 4 and scaleY 3.
        float scaleX = currentAsset.size.width / overlayWidth;
        float scaleY = currentAsset.size.height / overlayHeight;

        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), scaleX, overlayBounds.height(), scaleY);
        // The larger of the overlay-to-asset ratios, capped at 1, keeps the overlay covered in
        // both directions at the smallest zoom. In the example above, max(0.25, 0.333) = 0.333.
        float minScale = Math.min(Math.max((overlayWidth / currentAsset.size.width), (overlayHeight / currentAsset.size.height)), 1.0f);
        // The scale that fits the initial viewport into the overlay, clamped to [minScale, 1]. A
        // 1000x1000 viewport in a 500x500 overlay gives 0.5.
        float initialScale = Math.min(Math.max(minScale, Math.max(overlayWidth / currentScrollBounds.width(), overlayHeight / currentScrollBounds.height())), 1f);
        // The child is laid out at the asset's full pixel size, and the scroll view applies the
        // scaling.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(currentAsset.size.width, currentAsset.size.height));
        _scalingEnabled   = minScale != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, 1.0f, initialScale, true);
        _scrollView.setDoubletapEnabled(false);
        // With initialScale below 1 the anchor term is negative. For example, left 200, overlay
        // width 500, anchor x 0.5 and scale 0.5 give 200 + 500 * 0.5 * (-0.5) = 75.
        _initialScrollX = (int)(currentScrollBounds.left + (overlayWidth * _overlay.anchorPoint.x * (initialScale - 1)));
        _initialScrollY = (int) (currentScrollBounds.top + (overlayHeight * _overlay.anchorPoint.y * (initialScale - 1)));
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A single tap acts only while the content is hidden, and a double tap only while
                // it is visible. Each returns false when it did nothing.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    return true;
                }
                return false;
            }
        });

        // Start in the disabled state so the content is hidden and the scroll position is already
        // at the initial offset.
        setOverlayEnabled(false);
    }

    /**
     * Enabling turns scaling back on only if _scalingEnabled allows it. Disabling resets the scale
     * and finishes any running animation before scrolling back to the stored initial offset.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    public View getView() {
        return _scrollView;
    }

    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Layer type and memory estimate come from the content view, which holds the rendered asset.
     */
    public boolean setLayerType(int layerType) {
        return _contentView.setLayerType(layerType);
    }

    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return _contentView.getMemoryEstimate(lifecycleState);
    }

    public Overlay getData() {
        return _overlay;
    }

    public Article getArticle() {
        return _article;
    }
}
