/*
 * Holds one tile of content: its index, content asset, bounds rectangle and two thumbnail assets
 * are set once in the constructor. The overlay list starts empty and is filled afterwards.
 */
package com.syvatro.staug.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile
{
    public final int        index;
    public final Asset      content;
    public final Rect       bounds;
    public final Asset      browseThumbnail;
    public final Asset      scrubberThumbnail;
    /**
     * The reference is final but the list is mutable, so callers add overlays to this list instead
     * of replacing it.
     */
    public final List<Overlay> overlays = new ArrayList<Overlay>();

    public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
    {
        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
