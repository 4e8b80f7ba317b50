/*
 * Geometry for placing a rendered PDF page inside a window. calculateOverlayRect scales the page
 * according to the scaling behavior, clamps it to the window and positions it by the two
 * justifications. The clipped-source method takes that rect's top-left corner as an offset. It
 * then finds which part of a page rendered at targetScale falls inside a visible viewport, in the
 * page's own coordinates. The other helpers scale a dimension and cap the scale by the maximum
 * bitmap size.
 */
package com.syvatro.staug.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HorizontalJustification;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.ScalingBehavior;
import com.syvatro.staug.foliomodel.VerticalJustification;
import com.syvatro.staug.image.BitmapFactory;

public class PdfUtils {

    public static boolean engraveRenderedDuration = false;

    /**
     * Each side is rounded to the nearest integer; for example, 801x600 at 0.5 gives 401x300.
     */
    public static Dimension calScaledSize(Dimension dimension, double scaleFactor) {
        return new Dimension((int)Math.round(dimension.width * scaleFactor), (int) Math.round(dimension.height * scaleFactor));
    }

    public static Rect calculateOverlayRect(
            Dimension windowSize,
            Dimension pdfSize,
            ScalingBehavior scalingBehavior, double targetScale,
            VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        Rect rect = null;

        // If either size is missing, the method logs and returns null, so callers must handle a
        // null rect.
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }
        else if (pdfSize == null || pdfSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        }
        else {
            // For example, a 1000x800 window and a 500x500 page give a horizontal scale of 2.0 and
            // a vertical scale of 1.6.
            double horizontalScale = (double) windowSize.width / (double) pdfSize.width;
            double verticalScale = (double) windowSize.height / (double) pdfSize.height;

            // Anisomorphic scaling stretches each axis independently to fill the window
            double widthScale;
            double heightScale;
            // Isomorphic takes the smaller scale so the page fits both axes undistorted: 1.6 in
            // the example, giving 800x800. Any behavior other than the two named ones, including
            // null, uses targetScale on both axes.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                widthScale = Math.min(horizontalScale, verticalScale);
                heightScale = widthScale;
            }
            else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                widthScale = horizontalScale;
                heightScale = verticalScale;
            }
            else {
                widthScale = targetScale;
                heightScale = targetScale;
            }

            // Clamping keeps the rect inside the window, so the justification offsets below are
            // never negative. For example, targetScale 3 on a 500-wide page gives 1500, which is
            // clamped to 1000.
            int renderedWidth = (int) Math.min(Math.round(widthScale * pdfSize.width), windowSize.width);
            int renderedHeight = (int) Math.min(Math.round(heightScale * pdfSize.height), windowSize.height);

            int top;
            // In the example, 800 of 800 rows are used, so top is 0 in every mode. Any other
            // justification centers the page with integer division, so 201 spare pixels give 100.
            if (verticalJustification == VerticalJustification.TOP) {
                top = 0;
            }
            else if (verticalJustification == VerticalJustification.BOTTOM) {
                top = windowSize.height - renderedHeight;
            }
            else {
                top = (windowSize.height - renderedHeight) / 2;
            }

            int left;
            if (horizontalJustification == HorizontalJustification.LEFT) {
                left = 0;
            }
            else if (horizontalJustification == HorizontalJustification.RIGHT) {
                left = windowSize.width - renderedWidth;
            }
            else {
                left = (windowSize.width - renderedWidth) / 2;
            }
            rect = new Rect(left, top, left + renderedWidth, top + renderedHeight);
        }

        return rect;
    }

    public static Rect calculateOverlaySrcRectClippedToViewport(
            Dimension windowSize,
            Dimension pdfSize,
            Rect overlayViewportVisible,
            ScalingBehavior scalingBehavior, double targetScale,
            VerticalJustification verticalJustification, HorizontalJustification horizontalJustification
    ) {
        // The full page at targetScale starts at the origin and is moved into window coordinates
        // by the overlay offset. The viewport rect is intersected in those same coordinates.
        int overlaySrcWidth = (int) Math.round(pdfSize.width * targetScale);
        int overlaySrcHeight = (int) Math.round(pdfSize.height * targetScale);
        Rect overlayFrameVisible = new Rect(0, 0, overlaySrcWidth, overlaySrcHeight);

        Point canvasOffset = calculateOverlayOffset(windowSize, pdfSize, scalingBehavior, targetScale, verticalJustification, horizontalJustification);

        if (canvasOffset != null) {
            overlayFrameVisible.offset(canvasOffset.x, canvasOffset.y);
        }

        // A null or empty viewport leaves the frame unclipped. Rect.intersect leaves the frame
        // unchanged when there is no overlap.
        if (overlayViewportVisible != null && !overlayViewportVisible.isEmpty()) {
            overlayFrameVisible.intersect(overlayViewportVisible);
        }

        if (canvasOffset != null) {
            // Shifts the clipped frame back into page coordinates. For example, offset 250, frame
            // 250..750 and viewport 400..1000 intersect to 400..750, which becomes 150..500. A
            // coordinate below the offset is kept as it is.
            int left = (overlayFrameVisible.left >= canvasOffset.x) ? (overlayFrameVisible.left - canvasOffset.x) : overlayFrameVisible.left;
            int top = (overlayFrameVisible.top >= canvasOffset.y) ? (overlayFrameVisible.top - canvasOffset.y) : overlayFrameVisible.top;

            overlayFrameVisible.set(left, top, left + overlayFrameVisible.width(), top + overlayFrameVisible.height());
        }

        return overlayFrameVisible;
    }

    /**
     * For a non-null size, the factor is MAX_BITMAP_SIZE divided by the larger side: a 2000x1000
     * page gives MAX_BITMAP_SIZE/2000, which exceeds 1 for pages smaller than the cap. A null
     * asset or null size gives 1.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
        float scalingFactor = 1.0f;

        if (pdfAsset != null && !pdfAsset.size.isNull()) {
            int maxDimen = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            scalingFactor = ((float) BitmapFactory.MAX_BITMAP_SIZE) / ((float) maxDimen);
        }

        return scalingFactor;
    }

    private static Point calculateOverlayOffset(Dimension windowSize, Dimension pdfSize, ScalingBehavior scalingBehavior,
                                                double targetScale, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        Rect rect = calculateOverlayRect(windowSize, pdfSize, scalingBehavior, targetScale, verticalJustification, horizontalJustification);

        // Null whenever calculateOverlayRect rejects the sizes; the caller then skips both the
        // offset and the shift back.
        return (rect == null) ? null : new Point(rect.left, rect.top);
    }


}
