package com.syvatro.staug.library.preview;

import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.model.Folio;

import java.util.List;

/**
 * A preview source that can also store previews.
 */
public interface PreviewCache extends PreviewProvider {

    /**
     * Stores the preview under the descriptor. The cache takes its own reference if it keeps the
     * bitmap; the caller's reference stays the caller's.
     */
    void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);

    /**
     * Drops every preview whose folio is not in the list.
     */
    void trimCache(List<Folio> foliosToKeep) throws InterruptedException;
}
