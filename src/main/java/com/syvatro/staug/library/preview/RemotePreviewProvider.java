package com.syvatro.staug.library.preview;

import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.RefCountedBitmap;

/**
 * Loads a preview from the fulfillment server and scales it to the descriptor's size.
 */
public class RemotePreviewProvider implements PreviewProvider {

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        // The server is asked by folio and orientation only. The descriptor's size is applied by
        // scaling below.
        RefCountedBitmap remoteBitmap = _distributionService.getLibraryPreview(descriptor.folio, descriptor.orientation);
        if (remoteBitmap == null) {
            // Nothing was downloaded, so there is nothing to release.
            return null;
        }

        RefCountedBitmap scaledBitmap = _bitmapFactory.createScaledBitmap(remoteBitmap,
                descriptor.dimensions.width, descriptor.dimensions.height);
        // createScaledBitmap hands back its input when the size already fits; otherwise the
        // downloaded bitmap is no longer needed.
        if (scaledBitmap != remoteBitmap) {
            remoteBitmap.release();
        }
        // Either way the caller receives exactly one reference, which it must release.
        return scaledBitmap;
    }
}
