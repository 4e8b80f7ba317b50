// Stand-in for the page renderer of the Adobe Reader PDF library (com.adobe.reader), which is not
// available; written from its callers in PdfDocument and PdfAssetRenderer. It does not parse the
// PDF: opening checks that the file is a PDF, and each page request is answered, before the
// request call returns, with a plain white bitmap of the requested area (request.srcRect) and the
// page box (0, 0, declared width, declared height).
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.pdf.PdfPageBitmapRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PageView {

    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private final PdfDocument _pdfDoc;
    private volatile boolean _isOpen = false;
    private boolean _cancelled = false;

    public PageView(PdfDocument pdfDoc) {
        _pdfDoc = pdfDoc;
    }

    /**
     * Opens the document for the first request, then answers it.
     */
    public void openDocument(PdfPageBitmapRequest request) {
        synchronized (this) {
            _cancelled = false;
            _isOpen = isPdfFile(request.filePath);
        }
        if (_isOpen) {
            _pdfDoc.onOpened();
            getPageBitmap(request);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PageView: cannot open %s", request.filePath);
            deliver(STATUS_FAILED, request.pageNum, null, null);
        }
    }

    public void getPageBitmap(PdfPageBitmapRequest request) {
        synchronized (this) {
            _cancelled = false;
        }
        Rect srcRect = request.srcRect;
        if (!_isOpen || srcRect == null || srcRect.isEmpty()) {
            deliver(STATUS_FAILED, request.pageNum, null, null);
            return;
        }

        // The page box in declared-size units; without a declared size it is the full page at
        // zoom 1, which the requested area at its zoom level belongs to.
        Rect cropBox = request.declaredSize != null
                ? new Rect(0, 0, request.declaredSize.width, request.declaredSize.height)
                : new Rect(0, 0, (int) Math.round(srcRect.right / request.zoomLevel), (int) Math.round(srcRect.bottom / request.zoomLevel));

        Bitmap bitmap;
        try {
            bitmap = ARApp.getBitmapPool().getPageBitmap(srcRect.width(), srcRect.height());
            bitmap.eraseColor(Color.WHITE);
        } catch (OutOfMemoryError e) {
            deliver(STATUS_OUT_OF_MEMORY, request.pageNum, null, cropBox);
            return;
        }
        deliver(STATUS_OK, request.pageNum, bitmap, cropBox);
    }

    /**
     * A request being answered on another thread is dropped; answered ones are not undone.
     */
    public synchronized void cancelGetPageBitmap() {
        _cancelled = true;
    }

    public void closeDocument() {
        cancelGetPageBitmap();
        closeDocumentInternal();
    }

    public synchronized void closeDocumentInternal() {
        _isOpen = false;
    }

    private void deliver(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
        synchronized (this) {
            if (_cancelled) {
                return;
            }
        }
        _pdfDoc.onPageBitmapReady(status, pageNum, bitmap, cropBox);
    }

    private static boolean isPdfFile(String filePath) {
        byte[] header = new byte[5];
        try (InputStream in = new FileInputStream(filePath)) {
            return in.read(header) == header.length
                    && "%PDF-".equals(new String(header, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }
}
