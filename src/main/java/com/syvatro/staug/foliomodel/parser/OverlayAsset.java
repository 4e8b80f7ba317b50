/*
 * Record of one overlay asset: an id, a type that defaults to raster, a size, a source string, a
 * tag and an orientation flag.
 */
package com.syvatro.staug.foliomodel.parser;

import com.syvatro.staug.foliomodel.Dimension;

class OverlayAsset {
    public String id;
    public AssetType type = AssetType.RASTER;
    public Dimension size;
    public String source;
    public String tag;
    public boolean isLandscape;
}
