/*
 * Renders one page of a PDF asset into a reference-counted bitmap on a background thread. Callers
 * first set scaling, viewport, window size, justification and overlay behavior through the
 * setters. render() then packs that state, plus a source rectangle from calculateSrcRect(), into a
 * PdfPageBitmapRequest and hands it to getPageBitmap(). getPageBitmap() opens the document on
 * first use, issues an asynchronous page request, and blocks on a lock until the inner sink's
 * callback stores a result or 15 seconds pass. render() maps the numeric status that comes back to
 * a bitmap or an exception, and unload() releases the cached document.
 */
package com.syvatro.staug.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HorizontalJustification;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.ScalingBehavior;
import com.syvatro.staug.foliomodel.VerticalJustification;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.image.RefCountedPdfBitmap;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.pdf.PdfPageBitmapRequest;
import com.syvatro.staug.pdf.PdfPageBitmapResponse;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.PdfUtils;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {

    /**
     * Set by setScalingBehavior(); once true, calculateSrcRect() takes the overlay clipping path
     * instead of intersecting the page with the viewport.
     */
    private boolean _isOverlay = false;
    /**
     * Fixed at construction; it decides whether setViewport() is allowed and whether
     * setScalingFactor() caps the zoom at the anchor maximum.
     */
    private boolean _isViewportScalable = false;
    /**
     * _scalingFactor is the zoom used for the request and the source rectangle, and
     * _anchorScalingFactor is sent as the anchor zoom; both start at 1 until setScalingFactor()
     * rewrites them.
     */
    private float _scalingFactor = 1f;
    private float _anchorScalingFactor = 1f;
    /**
     * Viewport of the previous render(); while it is empty nothing has been rendered yet, so the
     * first render always passes the viewport-change check.
     */
    private Rect _prevViewportRect = new Rect();
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created on the first getPageBitmap() and reused by later renders until unload() releases it,
     * which also happens after a timeout or out-of-memory status.
     */
    private PdfDocument _pdfDoc = null;
    private final PdfAsset _asset;
    private PdfManager _pdfManager;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;
    /**
     * Cap that setScalingFactor() applies to both factors for non-scalable renderers; computed
     * once from the asset.
     */
    private final float _maxAnchorScalingFactor;

    public PdfAssetRenderer(
            Article article,
            PdfAsset asset,
            PrioritizedTaskScheduler<LoadPriority> scheduler,
            PdfManager pdfManager,
            boolean isViewportScalable,
            FolioViewUtils folioViewUtils,
            ThreadUtils threadUtils,
            BitmapFactory bitmapFactory,
            FileUtils fileUtils) {
        super(scheduler);
        // Construction fails at once unless both the article and its folio are present.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // getPageBitmap() can block for up to 15 seconds waiting on the library callback, so
        // render() refuses to run on the main thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // A non-scalable renderer must keep the viewport of its first render; a scalable one may
        // move the viewport between calls.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }

        _prevViewportRect.set(_viewportRect);

        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // Asset page indexes start at 1 and the request is zero-based; the max clamps low values
        // to page 0, so pageIndex 3 becomes 2 and pageIndex 0 becomes 0.
        int pageNum = Math.max(_asset.pageIndex - 1, 0);
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        RefCountedPdfBitmap bitmap = null;
        PdfPageBitmapResponse response = getPageBitmap(request);
        if (response != null) {
            // 7: out of memory
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            }

            // 6: canceled, 5: timed out
            if (response.status != 6
                    && response.status != 5) {
                // 0: succeeded
                if (response.status == 0 && response.refPdfBitmap != null) {
                    if (response.refPdfBitmap != null) {
                        // The returned bitmap carries the source rectangle, zoom and crop box used
                        // for this render, so the caller gets them with the pixels.
                        response.refPdfBitmap.setViewport(request.srcRect);
                        response.refPdfBitmap.setScalingFactor(_scalingFactor);
                        response.refPdfBitmap.setCropBox(response.cropBox);
                        bitmap = response.refPdfBitmap;
                    }
                } else {
                    // Reached for any other status, including 1 from a page-number mismatch and 0
                    // arriving without a bitmap.
                    throw new IllegalStateException("getPageBitmap failed");
                }
            } else {
                throw new CancellationException("getPageBitmap is canceled.");
            }
        }

        return bitmap;
    }

    private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            // The library returning null here is reported as a bad argument rather than retried.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // A fresh lock and sink are made for each request, so each wait is tied to its own
        // callback; the sink is attached before the request is issued.
        final Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        // Opening is skipped when an earlier render already opened the document.
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        final long startTime = System.currentTimeMillis();

        _pdfDoc.getPageBitmap(request);

        // Wait for the sink callback, giving up after 15 seconds.
        synchronized (responseReadySignal) {
            while (true) {
                // -1 means no callback yet; checking before every wait means a callback that
                // arrived before this thread reached wait() is not lost.
                if (_sink._status != -1) {
                    // Got the response.
                    break;
                }

                try {
                    // Each wait is capped at 15 seconds, and elapsed time is measured from
                    // startTime, so an early or spurious wake-up loops back without extending the
                    // overall limit.
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum,
                            (System.currentTimeMillis() - startTime));
                    // Interruption cancels the pending library request and reports status 6, which
                    // render() turns into a CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                long time = System.currentTimeMillis() - startTime;
                // Example: waking 15,002 ms after startTime marks the request timed out (5) even
                // though no callback has arrived.
                if (time >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, time);
                    _sink._status = 5;
                }

                if (_sink._status == 5
                        || _sink._status == 7) {
                    // On timeout or out-of-memory the document is closed and released, so the next
                    // render reopens it; unload() nulls _pdfDoc, which is why the detach below
                    // checks for null.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A callback for a page other than the requested one is rejected as status 1 instead
            // of being returned.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // The library bitmap is copied into a ref-counted bitmap; an
                        // OutOfMemoryError during the copy becomes status 7 so render() rethrows
                        // it as a memory failure, not a generic one.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError oomException) {
                        // Catching the out of memory error here to differentiate it from a generic error
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.status = 7;
                        response.refPdfBitmap = null;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum,
                        System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }

        _sink = null;

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return this._isViewportScalable;
    }

    @Override
    public void setScalingFactor(float baseScalingFactor, float scalingFactor) {
        if (!_isViewportScalable) {
            // Non-scalable renderers use one zoom for the whole page: both factors become the base
            // factor capped at the maximum, so base 3 with maximum 2 gives 2 for both, and the
            // second argument is ignored.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, baseScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = baseScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        // Only scalable renderers accept a viewport; a null or empty viewport is ignored and the
        // previous one is kept.
        if (!_isViewportScalable) {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        } else if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        this._contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Supplying a scaling behavior is what marks this renderer as an overlay.
        this._isOverlay = true;
        this._scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        this._windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        this._horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        this._verticalJustification = verticalJustification;
    }

    @Override
    public void unload() {
        // Clears the cached document so the next getPageBitmap() creates a new one; a second call
        // with no document does nothing.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    private Rect calculateSrcRect() {
        // Starts from the full page at the current zoom: an 800x600 asset at 1.5 gives (0, 0,
        // 1200, 900).
        int width = Math.round(_asset.size.width * _scalingFactor);
        int height = Math.round(_asset.size.height * _scalingFactor);
        Rect rect = new Rect(0, 0, width, height);

        // Overlays are clipped using window size, scaling behavior and justification. Otherwise a
        // non-empty viewport is intersected with the full page: viewport (100, 0, 1000, 500) on
        // the page above yields (100, 0, 1000, 500), and with no overlap Rect.intersect leaves the
        // full page unchanged.
        if (_isOverlay) {
            rect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    _windowSize, _asset.size, _viewportRect,
                    _scalingBehavior, _scalingFactor,
                    _verticalJustification, _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            rect.intersect(_viewportRect);
        }

        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                rect.left, rect.top, rect.right, rect.bottom,
                _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

        return  rect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the library's page callback, stores the result in public fields that
     * getPageBitmap() reads, and wakes the waiting thread through the shared lock; _status stays
     * -1 until the callback runs.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;

            // The notify is done under the same lock the waiter holds while checking _status,
            // which pairs it with that wait.
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
