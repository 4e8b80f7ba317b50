/*
 * Creates the renderer for each asset type and owns the two task schedulers they share, one for
 * PDF work and one for raster work, both on the same background executor. PDF assets get a
 * PdfAssetRenderer built with the injected PDF manager and helpers, with the asset's size set as
 * its declared content size. Raster assets get a RasterAssetRenderer. releaseResources() cancels
 * queued work on both schedulers and then queues a release of the PDF library's resources.
 */
package com.syvatro.staug.content;

import com.adobe.reader.PdfLibrary;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {

    /**
     * Shared by every renderer this factory makes, so all renders of one type go through one
     * scheduler.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
    private final BackgroundExecutor _executor;

    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        this._executor = executor;
        this._pdfScheduler = new PrioritizedTaskScheduler<>(_executor, 1);
        this._rasterScheduler = new PrioritizedTaskScheduler<>(_executor, 1);
    }

    /**
     * Generic PDF assets always get a non-scalable renderer. Any type other than PDF or raster
     * throws, and a null asset reaches asset.getClass() and throws NullPointerException.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        if (asset instanceof PdfAsset) {
            AbstractRenderer renderer = new PdfAssetRenderer(
                    article,
                    (PdfAsset) asset,
                    _pdfScheduler,
                    _pdfManager,
                    false,
                    _folioViewUtils,
                    _threadUtils,
                    _bitmapFactory,
                    _fileUtils
            );
            renderer.setContentDeclaredSize(asset.size);
            return renderer;
        } else if (asset instanceof RasterAsset) {
            return new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
    }

    public AbstractRenderer rendererForPdfAsset(Article article,
            PdfAsset asset, boolean isOverlay, boolean isViewportScalable) {
        AbstractRenderer renderer = new PdfAssetRenderer(
                article,
                asset,
                _pdfScheduler,
                _pdfManager,
                isViewportScalable,
                _folioViewUtils,
                _threadUtils,
                _bitmapFactory,
                _fileUtils
        );
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void releaseResources() {
        // Pending work is cancelled first. The library release is then queued on the PDF
        // scheduler, so it goes through the same queue as PDF renders instead of running on the
        // calling thread.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        Callable<Boolean> callable = newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary());
        ListenableFutureTask<Boolean> futureTask = ListenableFutureTask.create(callable);

        _pdfScheduler.schedule(futureTask, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }
        };

        return callable;
    }
}
