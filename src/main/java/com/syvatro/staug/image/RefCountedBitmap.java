package com.syvatro.staug.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A bitmap shared by reference count. It is created holding one reference for its creator; every
 * other owner calls retain() and each owner calls release() once. When the count reaches zero the
 * bitmap goes back to the BitmapPool that created it and must no longer be drawn. A wrapper is
 * never handed out twice: the pool wraps a reused bitmap in a new one.
 * <p/>
 * The viewport and scaling factor record which part of the content, at which scale, the bitmap
 * holds.
 */
public class RefCountedBitmap {

    private final BitmapPool _pool;
    private final Bitmap _bitmap;
    private android.graphics.BitmapFactory.Options _options;
    /**
     * Starts at one, the reference held by the creator.
     */
    private int _refCount = 1;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;

    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        _pool = pool;
        _bitmap = bitmap;
        _options = options;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized void retain() {
        // A count of zero means the bitmap is back in the pool; a new reference must come from the
        // pool instead.
        if (_refCount <= 0) {
            throw new IllegalStateException("Retaining a released bitmap.");
        }
        ++_refCount;
    }

    public void release() {
        synchronized (this) {
            if (_refCount <= 0) {
                throw new IllegalStateException("Releasing a released bitmap.");
            }
            // Only the release that brings the count to zero goes on to the pool.
            if (--_refCount > 0) {
                return;
            }
        }
        // The pool is told after this lock is left, so the wrapper's lock and the pool's lock are
        // never held together here.
        _pool.onReleased(this);
    }

    public synchronized Rect getViewport() {
        return _viewport;
    }

    public synchronized void setViewport(Rect viewport) {
        // Copied, so later changes to the caller's Rect do not move the viewport.
        _viewport = viewport != null ? new Rect(viewport) : null;
    }

    public synchronized float getScalingFactor() {
        return _scalingFactor;
    }

    public synchronized void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    /**
     * Records the decode options the bitmap was last decoded with; null when it was drawn.
     */
    public synchronized void setOptions(android.graphics.BitmapFactory.Options options) {
        _options = options;
    }
}
