/*
 * Result holder with a status and a page number, both -1 until set, plus a ref-counted bitmap and
 * a crop box.
 */
package com.syvatro.staug.pdf;

import android.graphics.Rect;

import com.syvatro.staug.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}
