// Stand-in for the application object of the Adobe Reader PDF library (com.adobe.reader), which
// is not available; written from its callers in PdfLibrary. It holds the pool of the page bitmaps
// that the stand-in renderer (PageView) draws into.
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvatro.staug.image.BitmapPool;

import javax.inject.Inject;

public class ARApp {

    /**
     * The app's own pool, drained when there is no room for a new page bitmap. Set by the
     * graph's injectStatics (ApplicationModule lists this class).
     */
    @Inject
    static BitmapPool _appBitmapPool;

    private static PageBitmapPool _bitmapPool = null;

    /**
     * The stand-in needs nothing from the context.
     */
    public static synchronized void init(Context context) {
        if (_bitmapPool == null) {
            _bitmapPool = new PageBitmapPool();
        }
    }

    public static synchronized void close() {
        if (_bitmapPool != null) {
            _bitmapPool.releaseResource();
            _bitmapPool = null;
        }
    }

    public static synchronized PageBitmapPool getBitmapPool() {
        return _bitmapPool;
    }

    /**
     * Keeps the last page bitmap for the next request of the same size. Receivers copy the page
     * bitmap before the next request is made (renders are serialised), so it can be reused.
     */
    public static class PageBitmapPool {
        private Bitmap _pageBitmap = null;

        /**
         * @throws OutOfMemoryError when no bitmap of this size fits
         */
        synchronized Bitmap getPageBitmap(int width, int height) {
            if (_pageBitmap != null && !_pageBitmap.isRecycled()
                    && _pageBitmap.getWidth() == width && _pageBitmap.getHeight() == height) {
                return _pageBitmap;
            }
            releaseResource();
            if (!_appBitmapPool.canCreateBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                _appBitmapPool.drain();
            }
            _pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return _pageBitmap;
        }

        /**
         * A new document's pages may differ in size; the kept bitmap is dropped rather than held
         * for a size that may not come again.
         */
        public synchronized void onNewPDFDocument() {
            _pageBitmap = null;
        }

        public synchronized void releaseResource() {
            if (_pageBitmap != null) {
                _pageBitmap.recycle();
                _pageBitmap = null;
            }
        }
    }
}
