/*
 * An asset subtype for HTML content, adding nothing to Asset.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
    public HtmlAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
