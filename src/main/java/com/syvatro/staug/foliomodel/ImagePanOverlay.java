/*
 * A pannable image overlay with per-orientation assets and starting viewports, and an anchor point
 * that defaults to 0.5 on both axes.
 */
package com.syvatro.staug.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
    public PointF anchorPoint = new PointF(0.5f, 0.5f);
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Rect landscapeInitialViewport;
    public Rect portraitInitialViewport;

    public ImagePanOverlay(String id)
    {
        super(id);
    }
}
