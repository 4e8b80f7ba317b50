package com.syvatro.staug.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean showScrollIndicators = true;
    /**
     * Both scroll axes are off by default and must be enabled explicitly.
     */
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;

    // These define the bounds of the scrollable area of frame, set either explicitly or with equality to portraitBounds/landscapeBounds.
    // NOTE: these are relative to the origin of the page content, not the overlay itself.
    public Rect portraitScrollableBounds = null;
    public Rect landscapeScrollableBounds = null;

    /**
     * Child lists are final and created empty; overlays are added, never replaced.
     */
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;

    /**
     * Chunk grids are null until assigned.
     */
    public Overlay[][][] portraitOverlayChunkGrid;          // 3D array containing all portrait children for static chunks
    public Overlay[][][] landscapeOverlayChunkGrid;         // 3D array containing all landscape children for static chunks

    public ScrollableFrameOverlay(String id)
    {
        super(id);

        this.portraitChildren = new ArrayList<Overlay>();
        this.landscapeChildren = new ArrayList<Overlay>();
    }
}
