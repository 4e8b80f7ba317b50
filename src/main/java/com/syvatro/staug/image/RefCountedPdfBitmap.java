package com.syvatro.staug.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A rendered PDF page area; also records the page's crop box in declared-size units.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _cropBox = null;

    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        super(pool, bitmap, options);
    }

    public synchronized Rect getCropBox() {
        return _cropBox;
    }

    public synchronized void setCropBox(Rect cropBox) {
        // Kept as given, not copied as the viewport is; later changes to the caller's Rect show
        // here.
        _cropBox = cropBox;
    }
}
