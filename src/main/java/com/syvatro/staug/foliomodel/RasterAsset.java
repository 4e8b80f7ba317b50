/*
 * An asset subtype for raster images, adding nothing to Asset.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
