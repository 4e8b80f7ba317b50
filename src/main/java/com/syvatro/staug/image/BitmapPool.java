package com.syvatro.staug.image;

import android.graphics.Bitmap;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.utils.BitmapUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out ref-counted bitmaps and takes them back when their count reaches zero, so that
 * decodes of the same size can reuse a bitmap instead of allocating one. Only mutable bitmaps the
 * pool handed out since the last forced release come back; the free ones are kept, oldest first,
 * up to an eighth of the heap.
 */
@Singleton
public class BitmapPool {

    private final BitmapUtils _bitmapUtils;
    /**
     * Cap on the bytes held by free bitmaps, an eighth of the max heap; for example, a 256 MB heap
     * allows 32 MB.
     */
    private final long _maxFreeBytes = Runtime.getRuntime().maxMemory() / 8;
    private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    /**
     * Only bitmaps in this set go back to the pool on release. A forced releaseResources empties
     * it.
     */
    private final Set<Bitmap> _bitmapsInUse = new HashSet<Bitmap>();
    /**
     * Always the sum of getByteCount over _freeBitmaps; every add or remove there adjusts it.
     */
    private long _freeBytes = 0;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils) {
        _bitmapUtils = bitmapUtils;
    }

    /**
     * A bitmap of exactly the given size and config, reused from the pool or newly created.
     *
     * @param eraseContent clear a reused bitmap to transparent before handing it out
     * @return the bitmap, holding one reference, or null when the size is empty (an unreadable
     *         file) or there is no memory for it
     */
    public RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean eraseContent) {
        // An empty size returns null before anything is taken from the pool or allocated.
        if (size.width <= 0 || size.height <= 0) {
            return null;
        }
        Bitmap bitmap = takeFreeBitmap(size, config);
        if (bitmap != null) {
            if (eraseContent) {
                // Color 0 is fully transparent.
                bitmap.eraseColor(0);
            }
        } else {
            // Free pooled bitmaps are recycled first, so the memory they hold can go to the new
            // bitmap.
            if (!canCreateBitmap(size.width, size.height, config)) {
                drain();
            }
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            } catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory (%d x %d)", size.width, size.height);
                return null;
            }
        }
        // Every hand-out gets a new wrapper with a count of one, even for a reused bitmap.
        return refCountBitmap(bitmap, null);
    }

    /**
     * Starts counting references to a bitmap made elsewhere.
     *
     * @return null when the bitmap is null
     */
    public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        markInUse(bitmap);
        return new RefCountedBitmap(this, bitmap, options);
    }

    public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        markInUse(bitmap);
        return new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * Whether the heap has room for a new bitmap of this size.
     */
    public boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable is max minus used. For example, max 256 MB, total 100 MB and free
        // 20 MB leave 176 MB.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) < available;
    }

    /**
     * Frees every pooled bitmap nobody uses.
     */
    public synchronized void drain() {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain %d bitmaps, %d bytes", _freeBitmaps.size(), _freeBytes);
        for (Bitmap bitmap : _freeBitmaps) {
            bitmap.recycle();
        }
        _freeBitmaps.clear();
        _freeBytes = 0;
    }

    /**
     * Drains the pool. When forced, the bitmaps still in use are also let go: their last release
     * no longer brings them back to the pool.
     */
    public synchronized void releaseResources(boolean force) {
        drain();
        if (force) {
            _bitmapsInUse.clear();
        }
    }

    /**
     * Called by a RefCountedBitmap whose count reached zero.
     */
    synchronized void onReleased(RefCountedBitmap refCountedBitmap) {
        Bitmap bitmap = refCountedBitmap.getBitmap();
        // remove succeeds only once per hand-out, so a bitmap cannot enter the free list twice.
        // Immutable or recycled bitmaps cannot be reused and are dropped.
        if (_bitmapsInUse.remove(bitmap) && bitmap.isMutable() && !bitmap.isRecycled()) {
            _freeBitmaps.addLast(bitmap);
            _freeBytes += bitmap.getByteCount();
            // Beyond the limit the oldest free bitmaps are dropped.
            while (_freeBytes > _maxFreeBytes && !_freeBitmaps.isEmpty()) {
                Bitmap oldest = _freeBitmaps.removeFirst();
                _freeBytes -= oldest.getByteCount();
                oldest.recycle();
            }
        }
    }

    private synchronized void markInUse(Bitmap bitmap) {
        _bitmapsInUse.add(bitmap);
    }

    private synchronized Bitmap takeFreeBitmap(Dimension size, Bitmap.Config config) {
        Iterator<Bitmap> it = _freeBitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            // Exact width, height and config only. The list is scanned oldest first, so the oldest
            // match is reused.
            if (bitmap.getWidth() == size.width && bitmap.getHeight() == size.height && bitmap.getConfig() == config) {
                it.remove();
                // The taken bitmap no longer counts against the free limit.
                _freeBytes -= bitmap.getByteCount();
                return bitmap;
            }
        }
        return null;
    }
}
