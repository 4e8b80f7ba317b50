package com.syvatro.staug.library.preview;

import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.model.Folio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps previews in memory, one reference per descriptor, until a trim drops their folio.
 */
public class MemoryPreviewCache implements PreviewCache {

    private final Map<PreviewDescriptor, RefCountedBitmap> _previews = new HashMap<PreviewDescriptor, RefCountedBitmap>();

    /**
     * The returned reference is borrowed from the cache: a caller that keeps it must retain it.
     */
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        return _previews.get(descriptor);
    }

    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        RefCountedBitmap oldBitmap = _previews.get(descriptor);
        // Storing the bitmap already held under this descriptor changes nothing, so the cache
        // never takes a second reference to one bitmap for one descriptor.
        if (oldBitmap != bitmap) {
            // The new bitmap is retained before the old one is released. The two are distinct
            // here, so a release cannot free the bitmap just stored. A null bitmap fails here,
            // before the map is touched.
            bitmap.retain();
            _previews.put(descriptor, bitmap);
            if (oldBitmap != null) {
                oldBitmap.release();
            }
        }
    }

    @Override
    public synchronized void trimCache(List<Folio> foliosToKeep) {
        Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> iterator = _previews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = iterator.next();
            if (!foliosToKeep.contains(entry.getKey().folio)) {
                // Drops the cache's own reference. Callers that kept a borrowed reference without
                // retaining it must not use it after this.
                entry.getValue().release();
                iterator.remove();
            }
        }
    }
}
