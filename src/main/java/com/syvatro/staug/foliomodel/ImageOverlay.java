package com.syvatro.staug.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay
{
    public int backgroundColor = 0;       // should be a (possibly transparent) color

    // Background color for the image rendering process.  Only applicable when rendering a PDF.  Note that this is separate from backgroundColor and it's possible for this color to be transparent while the backgroundColor is not.
    public int pdfBackgroundColor = Color.WHITE;
    /**
     * Defaults draw the asset unscaled and centered on both axes.
     */
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    /**
     * Separate assets per orientation; the PDF thumbnails below are optional.
     */
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Asset portraitPdfThumbnail;   // Optional thumbnail of the portrait asset
    public Asset landscapePdfThumbnail;  // Optional thumbnail of the landscape asset

    public ImageOverlay(String id)
    {
        super(id);
    }
}
