/*
 * Draws an image overlay's raster or PDF asset inside an article. In asset-scaling mode every
 * size, layout and draw step is passed to AssetView. Otherwise the constructor sizes the renderer
 * from the overlay's bounds for the given orientation. onDraw then adopts the newest posted
 * bitmap, and updateRects works out where it goes. paintBackgroundColor fills the bands around
 * that area with the overlay's color, and the bitmap or a placeholder color is drawn inside it.
 * The rectangle fields are reused and updated in place on each draw instead of being reallocated.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.syvatro.staug.content.AbstractRenderer;
import com.syvatro.staug.content.AssetView;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.ImageOverlay;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.foliomodel.ScalingBehavior;
import com.syvatro.staug.image.RefCountedPdfBitmap;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {
    private final ImageOverlay _overlay;
    private final Article _article;
    private final Rect _screenRect; // The size of the view
    private final Rect _overlayRect;
    /**
     * Starts at the asset's declared size and is replaced by a bitmap's crop box when one arrives.
     */
    private final Rect _cropBox;
    private final Dimension _overlayDimensions; // Size we wish to display
    private final Dimension _assetDimensions;

    /**
     * When true, every Rect and Dimension field below is null, so each override checks this flag
     * before touching them.
     */
    private final boolean _useAssetScaling;
    /**
     * Holds the rectangles and paint used for the background bands, reused on every draw.
     */
    private final Background _background = new Background();

    public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset,
                            Orientation orientation, AbstractRenderer renderer,
                            LoadPriority.ContentType contentType, SignalFactory signalFactory,
                            boolean useAssetScaling) {
        super(context, asset, renderer, contentType, signalFactory);

        if (article == null) {
            throw new IllegalArgumentException("Article is null");
        }

        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;

        if (_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
        }
        else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            // Any orientation other than PORTRAIT uses the landscape bounds.
            if (orientation == Orientation.PORTRAIT) {
                _screenRect.set(0, 0, _overlay.portraitBounds.width(),
                        _overlay.portraitBounds.height());
                _overlayDimensions = new Dimension(_overlay.portraitBounds.width(),
                        _overlay.portraitBounds.height());
            }
            else {
                _screenRect.set(0, 0, _overlay.landscapeBounds.width(),
                        _overlay.landscapeBounds.height());
                _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(),
                        _overlay.landscapeBounds.height());
            }

            // For a raster asset the declared size comes from the overlay's asset for the
            // orientation, which must carry a size or the constructor throws.
            if (_asset instanceof RasterAsset) {
                Asset pdfAsset = orientation == Orientation.PORTRAIT
                        ? overlay.portraitAsset
                        : overlay.landscapeAsset;
                if (pdfAsset.size == null) {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
                _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
                _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
            }
            else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
                // The smaller of the two ratios makes the asset fit both ways: a 400x300 overlay
                // with an 800x400 asset gives min(0.5, 0.75) = 0.5. With ScalingBehavior.NONE the
                // adjuster is left unchanged.
                _scalingFactorAdjuster = Math.min((float) _overlayDimensions.width /
                        _assetDimensions.width, (float) _overlayDimensions.height /
                        _assetDimensions.height);
            }

            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        else {
            // The view's real size replaces the overlay bounds as both the screen rectangle and
            // the renderer window.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) " +
                    "_screenRect(%d, %d, %d, %d)",
                    true,
                    _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (_useAssetScaling) {
            super.onDraw(canvas);
            return;
        }

        if (_postedBitmap != null) {
            // The old bitmap is released before the newly posted one takes its place, so only one
            // is held for drawing.
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_renderer.isViewportScalable()) {
            // In viewport mode the bitmap is drawn only if it has a non-empty viewport, was
            // rendered at the current scaling factor and that factor differs from the anchor
            // factor; otherwise only transparent is drawn.
            if (_canvasBitmap == null || _canvasBitmap.getViewport() == null
                    || _canvasBitmap.getViewport().isEmpty()
                    || _scalingFactor == _anchorScalingFactor
                    || _canvasBitmap.getScalingFactor() != _scalingFactor) {
                canvas.drawColor(Color.TRANSPARENT);
                return;
            }

            updateRects(_canvasBitmap.getViewport());
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        } else {
            // Without a bitmap, the current viewport decides the layout.
            updateRects(_canvasBitmap == null ? _currentViewport :
                    _canvasBitmap.getViewport());
            paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

            // Until a bitmap is ready, the drawn area is clipped and filled with the overlay's PDF
            // background color as a placeholder.
            if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
                canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                canvas.drawColor(_overlay.pdfBackgroundColor);
            }
            else {
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            }
        }
    }

    private void paintBackgroundColor(Canvas canvas, Rect pdfPageDrawnBounds,
                                      int color) {
        // The above and bottom bands span the full width, while the left and right bands cover
        // only the rows between them, so no band overlaps another. A 100x100 canvas with bounds
        // (10,20,90,80) gives above (0,0,100,20), bottom (0,80,100,100), left (0,20,10,80) and
        // right (90,20,100,80).
        _background.above.set(0, 0, canvas.getWidth(), pdfPageDrawnBounds.top);
        _background.bottom.set(0, pdfPageDrawnBounds.bottom, canvas.getWidth(),
                canvas.getHeight());
        _background.left.set(0, pdfPageDrawnBounds.top, pdfPageDrawnBounds.left,
                pdfPageDrawnBounds.bottom);
        _background.right.set(pdfPageDrawnBounds.right, pdfPageDrawnBounds.top,
                canvas.getWidth(), pdfPageDrawnBounds.bottom);

        _background.paint.setColor(color);

        // A band is empty when the bounds touch that edge, and it is skipped.
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }

        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }

        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }

        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }


    }

    /**
     * Refreshes the crop box, then sets _overlayRect to the fitted content area and
     * _canvasBitmapRect to the area where the bitmap is drawn.
     */
    private void updateRects(Rect viewport) {
        Rect cropBox = null;

        // First, retrieve the latest crop box from the bitmap, if it carries one.
        if (_canvasBitmap instanceof RefCountedPdfBitmap) {
            if (_canvasBitmap.getBitmap() != null) {
                // A crop box is taken only from a PDF bitmap that holds pixels; an empty one
                // leaves the previous crop box in place.
                cropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
            }
        }

        // Set the crop box to the obtained crop box, or keep the current one if not available.
        if (cropBox != null && !cropBox.isEmpty()) {
            _cropBox.set(cropBox);
        }

        // Now calculate the rectangle we will use to draw the content.
        // An empty screen rect or crop box gives no rectangle, and so an empty one.
        Rect overlayRect = PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(),
                _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification,
                _overlay.horizontalJustification);
        if (overlayRect != null) {
            _overlayRect.set(overlayRect);
        } else {
            _overlayRect.setEmpty();
        }

        // Use the left and top bounds specified by the viewport rectangle, if it exists,
        // for the drawn bounds.
        int left = _overlayRect.left;
        int top = _overlayRect.top;
        if (viewport != null && !viewport.isEmpty()) {
            // The viewport can push the start point right or down but never in front of the
            // overlay rectangle.
            left = Math.max(left, viewport.left);
            top = Math.max(top, viewport.top);
        }

        // Special case, when we are rendering PDF files via the viewport scaling method, we set the
        // right and bottom to the actual canvas size.
        if (_asset instanceof PdfAsset && _renderer.isViewportScalable()
                && _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            // The bitmap's pixel size sets the drawn extent.
            _canvasBitmapRect.set(left, top, _canvasBitmap.getBitmap().getWidth() + left,
                    _canvasBitmap.getBitmap().getHeight() + top);
        } else { // Otherwise, we set it proportionate to the drawn content bounds calculated above.
            _canvasBitmapRect.set(left, top, _overlayRect.width() + left,
                    _overlayRect.height() + top);
        }

        // Adjust for small inaccuracies. If the overlay size and the asset size are the same,
        // match the drawing bounds exactly for both the _overlayRect and _canvasBitmapRect.
        // Only do this if the asset size and crop box are the same within a small tolerance,
        // meaning no clipping has occurred.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
                && _overlayDimensions.equals(_assetDimensions)
                && Math.abs(_assetDimensions.width - _cropBox.width()) < 3
                && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
            // Edges within 2 pixels of the screen edge snap onto it: a right edge of 398 with a
            // screen right of 400 differs by 2, which is under 3, so it becomes 400.
            int fuzziness = 3;
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) <
                    fuzziness ? _screenRect.left :
                    _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) <
                    fuzziness ? _screenRect.top :
                    _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) <
                    fuzziness ? _screenRect.right :
                    _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) <
                    fuzziness ? _screenRect.bottom :
                    _canvasBitmapRect.bottom;
            // The overlay rectangle follows the snapped bounds, so the background bands meet the
            // bitmap with no gap.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Four reusable rectangles for the bands around the drawn content, plus the paint that fills
     * them.
     */
    private class Background {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

}
