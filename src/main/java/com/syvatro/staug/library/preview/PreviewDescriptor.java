package com.syvatro.staug.library.preview;

import com.google.common.base.Objects;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;

/**
 * Names one preview image: a folio's cover in one orientation at one width. The height follows
 * from the folio's target dimensions, the way CoverView sizes its cover, so equal descriptors
 * always mean the same bitmap size.
 */
public class PreviewDescriptor {

    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;
        // Reads the folio's target dimensions now. The folio must not be null, and later changes
        // to its dimensions do not alter this descriptor's height.
        this.dimensions = new Dimension(width, calculateHeight(folio.getTargetDimensions(), orientation, width));
    }

    /**
     * Without target dimensions the preview is 16:9, standing in portrait or lying in landscape.
     */
    private static int calculateHeight(TargetDimension targetDimension, Orientation orientation, int width) {
        final boolean portrait = orientation == Orientation.PORTRAIT;
        if (null != targetDimension) {
            // For example, with target dimensions of 768 narrow by 1024 wide, a portrait width of
            // 300 gives a ratio of 768/300 = 2.56 and a height of 1024/2.56 = 400. A landscape
            // width of 400 gives 768/2.56 = 300.
            final double ratio = (portrait ? targetDimension.narrowDimension : targetDimension.wideDimension) / (double) width;
            return (int) ((portrait ? targetDimension.wideDimension : targetDimension.narrowDimension) / ratio);
        }
        // A portrait width of 300 gives 533 (533.33 truncated). A landscape width of 450 gives 253
        // (253.125 truncated).
        return (int) (portrait ? width * 1.7777777777777777d : width / 1.7777777777777777d);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PreviewDescriptor) {
            PreviewDescriptor other = (PreviewDescriptor) o;
            // The derived height is part of equality. Two descriptors with the same width differ
            // if the folio's target dimensions changed between their constructions.
            return Objects.equal(folio, other.folio)
                    && orientation == other.orientation
                    && dimensions.equals(other.dimensions);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hashCode(folio, orientation, dimensions);
    }

    @Override
    public String toString() {
        return folio.getId() + " " + orientation + " " + dimensions.width + "x" + dimensions.height;
    }
}
