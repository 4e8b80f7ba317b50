/*
 * Manages the native PDF engine and the set of open PdfDocument objects, keyed by file path. Every
 * field is static, so all instances share one engine, viewer, document map and current document.
 * The constructor loads the native library and, only on success, sets up ARApp, the map and the
 * ARViewer. newPdfDocument and releasePdfDocument keep a reference count on each document, and
 * onGetPageBitmap holds one more reference on the document being rendered. releaseResources and
 * close tear this state down.
 */
package com.adobe.reader;

import android.content.Context;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PdfLibrary {

    /**
     * Shared by every instance; constructing a second PdfLibrary replaces the context, map and
     * viewer of the first.
     */
    private static boolean _initialized = false;
    private static Context _appContext = null;
    private static ARViewer _arViewer = null;
    private static PdfDocument _currentPdf = null;
    private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    public PdfLibrary(Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }

        final String nativeLibPath = context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";

        // When this fails, the other fields stay unset, and newPdfDocument, releasePdfDocument and
        // releaseResources return without doing anything.
        _initialized = JNIInitializer.ensureInit(nativeLibPath);
        if (_initialized) {
            _appContext = context;

            ARApp.init(_appContext);

            // create Adobe ARViewer
            _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
            _arViewer = new ARViewer(_appContext, this);

        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    public synchronized void close() {
        if (_initialized) {

            if (_arViewer != null) {
                _arViewer.close();
                _arViewer = null;
            }

            if (_pdfDocMap != null) {
                _pdfDocMap.clear();
                _pdfDocMap = null;
            }

            ARApp.close();
            _appContext = null;
            _initialized = false;
        }
    }

    public synchronized PdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        if (!_initialized) {
            // Callers get null rather than an exception when the native library could not be
            // loaded.
            return null;
        }
        ARApp.getBitmapPool().onNewPDFDocument();

        // Requests for the same path share one object: two calls with the same path return one
        // document with a count of 2.
        PdfDocument doc = _pdfDocMap.get(filePath);
        if (doc == null) {
            doc = new PdfDocument(this, filePath);
            _pdfDocMap.put(filePath, doc);
        }
        doc.AddRef();
        return doc;
    }

    public synchronized void releasePdfDocument(PdfDocument pdf) {
        // A null argument is allowed, which covers the first onGetPageBitmap, when no document is
        // current yet.
        if (!_initialized || pdf == null) {
            return;
        }

        int newRefCount = pdf.Release();
        // Once closed and removed, the next newPdfDocument for that path builds a fresh
        // PdfDocument.
        if (newRefCount == 0) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdf.getFilePath());
            pdf.close();
            _pdfDocMap.remove(pdf.getFilePath());
        }
    }

    public synchronized void onGetPageBitmap(PdfDocument pdf) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdf.getFilePath());

        // Releasing before adding keeps the count balanced when the same document is current
        // again: a count of 2 drops to 1 and returns to 2.
        releasePdfDocument(_currentPdf);

        _currentPdf = pdf;
        _currentPdf.AddRef();
    }

    public void postToWorkerThread(Runnable runnable) {
        // The runnable is silently dropped when the viewer has been closed or was never created.
        if (_arViewer != null) {
            _arViewer.postToWorkerThread(runnable);
        }
    }

    public synchronized void releaseResources() {
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            // clear PDF doc map
            if (!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
                for (Map.Entry<String, PdfDocument> e : _pdfDocMap.entrySet()) {
                    e.getValue().close();
                }
                _pdfDocMap.clear();
            }

            // This runs the same viewer cache trim as ARDocViewManager-specific calls, but with a
            // null manager.
            trimCache(null);

            ARApp.getBitmapPool().releaseResource();
        }
    }

    public synchronized void trimCache(ARDocViewManager mgr) {
        if (_arViewer != null) {
            _arViewer.trimCache(mgr);
        }
    }

    public void setDPI(double dpi) {
        if (_arViewer != null) {
            _arViewer.setDPI(dpi);
        }
    }

    public double getDPI() {
        // Reports 0 when there is no viewer, for example after close or a failed initialization.
        double dpi = 0;
        if (_arViewer != null) {
            dpi = _arViewer.getDPI();
        }
        return dpi;
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }
}
