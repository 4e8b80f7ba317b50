/*
 * Mutable parameter bundle for a page-bitmap request: file and page, zoom levels, source and
 * viewport rectangles, declared and window sizes, an overlay flag, scaling behaviour and
 * justification.
 */
package com.syvatro.staug.pdf;

import android.graphics.Rect;

import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HorizontalJustification;
import com.syvatro.staug.foliomodel.ScalingBehavior;
import com.syvatro.staug.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest
{
    public String filePath = null;
    /**
     * pageNum starts at -1 and filePath at null, so both have to be assigned by the caller.
     */
    public int pageNum = -1;
    /**
     * The float literal 1.0f widens to exactly 1.0 as a double.
     */
    public double zoomLevel = 1.0f;
    public double anchorZoomLevel = 1.0f;
    public Rect srcRect = null;
    public Dimension declaredSize = null;
    public Dimension windowSize = null;
    public Rect viewportRect = null;
    public boolean isOverlay = false;
    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
