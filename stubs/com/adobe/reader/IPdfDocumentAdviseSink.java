// Stand-in for the callback interface of the Adobe Reader PDF library (com.adobe.reader), which
// is not available; written from its callers in PdfDocument and PdfAssetRenderer.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives the result of a page bitmap request.
 */
public interface IPdfDocumentAdviseSink {
    /**
     * @param status  0 ok, 5 timed out, 6 cancelled, 7 out of memory, anything else failed
     * @param pageNum the 0-based page the bitmap shows
     * @param bitmap  the requested area of the page; the library may reuse it, so sinks copy it
     * @param cropBox the page box in declared-size units
     */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
