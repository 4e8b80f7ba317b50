// Stand-in for the viewer object of the Adobe Reader PDF library (com.adobe.reader), which is not
// available; written from its callers in PdfLibrary. It runs the library's worker thread and keeps
// the display DPI.
package com.adobe.reader;

import android.content.Context;

import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ARViewer {

    private final ExecutorService _workerThread = Executors.newSingleThreadExecutor(ThreadUtils.getNamedThreadFactory("ARViewer"));
    private double _dpi;

    public ARViewer(Context context, PdfLibrary pdfLibrary) {
        _dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Stops the worker thread; runnables posted afterwards are dropped.
     */
    public void close() {
        _workerThread.shutdownNow();
    }

    public void postToWorkerThread(Runnable runnable) {
        if (!_workerThread.isShutdown()) {
            _workerThread.execute(runnable);
        }
    }

    /**
     * The only cache the stand-in keeps is the page bitmap pool, shared by all documents, so
     * trimming for one document view manager or for all (null) empties it.
     */
    public void trimCache(ARDocViewManager docViewManager) {
        ARApp.PageBitmapPool pool = ARApp.getBitmapPool();
        if (pool != null) {
            pool.releaseResource();
        }
    }

    public synchronized void setDPI(double dpi) {
        _dpi = dpi;
    }

    public synchronized double getDPI() {
        return _dpi;
    }
}
