package com.syvatro.staug.library.preview;

import com.syvatro.staug.image.RefCountedBitmap;

/**
 * A source of preview bitmaps.
 */
public interface PreviewProvider {

    /**
     * @return The preview, or null when this source has none. Unless the implementation says
     * otherwise, the returned reference belongs to the caller, who must release it.
     * @throws InterruptedException When the loading thread is interrupted.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
