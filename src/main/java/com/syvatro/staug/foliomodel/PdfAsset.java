/*
 * An asset for one page of a PDF, selected by page index.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset
{
    public int pageIndex = 0;

    public PdfAsset(Uri uri, int pageIndex, Dimension size)
    {
        super(uri, size);
        this.pageIndex = pageIndex;
    }
}
