/*
 * Describes one rendition of an asset: its type, size, source Uri, and whether it is paginated or
 * includes overlays.
 */
package com.syvatro.staug.foliomodel.parser;

import android.net.Uri;

import com.syvatro.staug.foliomodel.Dimension;

class AssetRendition {
    public AssetType type;
    public Dimension size;
    public boolean includesOverlays = false;
    public boolean paginated = false;
    public Uri source;
}
