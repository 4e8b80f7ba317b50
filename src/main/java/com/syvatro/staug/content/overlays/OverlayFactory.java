/*
 * Builds the view object for an overlay from the folio model by testing the overlay's run-time
 * type and passing it, the article, the orientation and this singleton's injected services to the
 * matching view class. An image overlay can be wrapped in a crossfade of up to three layered image
 * views. A hyperlink overlay is turned into a synthetic button overlay so it reuses the button
 * view. Multi-state views receive this factory, and their states are built through
 * createStateView, which passes it on again. The injected fields must be filled before any method
 * runs.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.content.overlays.web.WebOverlayView;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.foliomodel.ButtonOverlay;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HyperlinkOverlay;
import com.syvatro.staug.foliomodel.ImageOverlay;
import com.syvatro.staug.foliomodel.ImagePanOverlay;
import com.syvatro.staug.foliomodel.ImageSequenceOverlay;
import com.syvatro.staug.foliomodel.MultiStateOverlay;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OpenLinkAction;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.foliomodel.ScrollableFrameOverlay;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.foliomodel.WebviewOverlay;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.model.VideoOverlayViewModel;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.MediaUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per object graph; the fields are package-private so the injection adapter in
 * this package can assign them.
 */
@Singleton
public class OverlayFactory {
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    MediaUtils _mediaUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    OverlayBindingActionService _bindingService;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    PdfManager _pdfManager;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * Creates the view for the given overlay based on its type, or null if the type isn't supported.
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        // Stays null when no branch matches, including for a null overlay, because instanceof is
        // false for null. The first matching test wins, so if one model class extends another, the
        // order of these branches decides which view it gets.
        IOverlayView content = null;
        if (overlay instanceof ImageOverlay) {
            content = contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            content = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, dataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            content = contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            content = contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            content = new WebOverlayView(context, article, (WebviewOverlay)overlay, dataStore, _activityLifecycleService, _signalFactory);


        } else if (overlay instanceof VideoOverlay) {
            // The video view is built from a view model rather than from the overlay itself; the
            // lookup must return a VideoOverlayViewModel for this overlay, or the cast throws
            // ClassCastException.
            VideoOverlayViewModel data = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article);
            content = new VideoOverlayView(context, article, data, orientation, _bindingService, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            content = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            content = new ImageSequenceOverlayView(article, (ImageSequenceOverlay) overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            content = new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            content = new AudioOverlayView(context, article, (AudioOverlay)overlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _instantViewingUtils, _bitmapFactory, _bitmapUtils, _signalFactory);
        }

        return content;
    }

    /**
     * Picks the orientation's asset and thumbnail, then builds up to three ImageOverlayViews: an
     * optional thumbnail, the main content, and for PDFs a viewport layer. It wraps them in a
     * CrossfadeOverlayView whenever there is more than the main view.
     */
    private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation) {
        Asset asset; // The primary image for the overlay.
        Asset thumbnailAsset; // Shown while the primary image loads.
        // Any orientation other than PORTRAIT takes the landscape assets and thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            asset = overlay.portraitAsset;
            thumbnailAsset = overlay.portraitPdfThumbnail;
        } else {
            asset = overlay.landscapeAsset;
            thumbnailAsset = overlay.landscapePdfThumbnail;
        }
        // A PdfAsset changes every layer: the main view gets a PDF renderer, the thumbnail gets
        // its own renderer, and a viewport layer is added.
        boolean isPdf = asset instanceof PdfAsset;

        ImageOverlayView thumbnailView = null;
        // For a PDF the thumbnail view gets a renderer for the thumbnail asset; otherwise it gets
        // a renderer for the primary asset. Its last argument is true only for non-PDF assets.
        if (thumbnailAsset != null) {
            // PDF thumbnails are loaded with the overlay background priority.
            // ImageOverlayView will crossfade to the real image.
            thumbnailView = new ImageOverlayView(context, article, overlay, thumbnailAsset, orientation,
                    isPdf ? _rendererFactory.rendererForAsset(article, thumbnailAsset)
                    : _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isPdf);
        }

        boolean overlayMustBeVisible = !isPdf;
        // The PDF renderer here is requested with flags true and false, while the viewport layer
        // below uses true and true; only the last flag differs between the two layers.
        IOverlayView contentView = new ImageOverlayView(context, article, overlay, asset, orientation,
                isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false)
                : _rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.OVERLAY, _signalFactory, overlayMustBeVisible);

        // If we're dealing with a PDF, we'll load a rendered image for the fullImage asset,
        // and then once that renders, we'll load the PDF viewport version and crossfade to that.
        ImageOverlayView fullImageView = null;
        if (isPdf) {
            fullImageView = new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, overlayMustBeVisible);
        }

        // Example: a raster image with no thumbnail is returned as the bare ImageOverlayView. A
        // PDF without a thumbnail is still wrapped, with a null thumbnail view, the content view
        // and the viewport view.
        if (fullImageView != null || thumbnailView != null) {
            contentView = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailView, contentView, fullImageView, _signalFactory, article, overlay, -1);
        }

        // The description is set on the outermost view, so when the views are wrapped the
        // crossfade container carries it, not the inner image views.
        if (overlay.contentDescriptionForAutomation != null) {
            contentView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
        }
        return contentView;
    }

    /**
     * Turns a hyperlink overlay into a ButtonOverlay whose click binding opens the link, then
     * builds it through the normal button path. Returns null when the current orientation has no
     * bounds.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay hyperlinkOverlay, IOverlayDataStore dataStore, Orientation orientation) {
        Rect bounds;
        if (orientation == Orientation.PORTRAIT) {
            bounds = hyperlinkOverlay.portraitBounds;
        } else {
            bounds = hyperlinkOverlay.landscapeBounds;
        }

        // Only the current orientation's bounds are checked, but both orientations' bounds are
        // copied onto the button below.
        if (bounds == null) {
            // Hyperlink isn't configured for this orientation, so give up altogether.
            return null;
        }

        // The synthetic button keeps the hyperlink's id, so bindings and lookups keyed by that id
        // reach the button.
        ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
        buttonOverlay.portraitBounds = hyperlinkOverlay.portraitBounds;
        buttonOverlay.landscapeBounds = hyperlinkOverlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;

        // A single CLICK binding carries the URI and the navigation-confirmation flag, so tapping
        // the button is what opens the link.
        OnEventOverlayBinding openLinkBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        OpenLinkAction action = new OpenLinkAction(hyperlinkOverlay.uri, hyperlinkOverlay.requestNavigationConfirmation);
        openLinkBinding.action = action;
        buttonOverlay.bindings.add(openLinkBinding);

        // One RasterAsset object is shared by both orientations, sized from the current
        // orientation's bounds. For example, portrait bounds 200 wide and 50 high give
        // Dimension(200, 50) for the landscape asset too.
        if (hyperlinkOverlay.upStateAssetUri != null) {
            buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(hyperlinkOverlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        }
        if (hyperlinkOverlay.downStateAssetUri != null) {
            buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(hyperlinkOverlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        }

        ButtonOverlayView contentView = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
        // The generated button doesn't track its own state changes.
        contentView.getTracker().setOwnTrackingEnabled(false);

        return contentView;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        return new ButtonOverlayView(article, overlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        // Passes this factory so the multi-state view can build its states through
        // createStateView, and gives each view its own PlaySlideshowTaskFactory.
        return new MultiStateOverlayView(article, overlay, dataStore, context, orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
    }

    /**
     * Package-private so views in this package can build state views. It forwards the caller's
     * tracker unchanged and passes this factory on to each StateView.
     */
    StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore data, Orientation orientation, OverlayTracker tracker) {
        return new StateView(context, article, state, data, orientation, this, _folioViewUtils, _threadUtils, tracker, _signalFactory);
    }
}
