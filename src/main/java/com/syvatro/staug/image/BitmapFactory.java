package com.syvatro.staug.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper around Android's BitmapFactory. Decodes bitmaps from files and byte
 * arrays, reusing bitmaps from the bitmap pool where possible and
 * downsampling images larger than MAX_BITMAP_SIZE. Missing files of instant
 * viewable folios are downloaded on demand.
 */

@Singleton
public class BitmapFactory {

    @Inject
    public BitmapFactory() {
	MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Inject
    BitmapPool _bitmapPool;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    InstantViewingUtils _instantViewingUtils;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    FolioViewModel _model;

    @Inject
    SettingsService _settingService;

    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    @Inject
    static DeviceUtils _deviceUtils;

    /**
     * Decodes an asset into a bitmap that is not managed by the bitmap pool.
     * The decoded bitmap is returned in the inBitmap field of the returned
     * options, which can be passed back in on the next call so the bitmap is
     * reused when it still matches the asset size.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState reason,
	    Asset asset, android.graphics.BitmapFactory.Options options) {
	android.graphics.Bitmap bitmap = null;
	// If this is the first time, then options will be null. Let's
	// create new options. If this is not the first time, then we can
	// supply the same options and reuse the bitmap they carry.
	if (options == null) {
	    options = new android.graphics.BitmapFactory.Options();

	    // Sample size is chosen only on first use; it stays fixed while the carried bitmap keeps
	    // matching the asset.
	    options.inSampleSize = getMinimumInSampleSize(asset.size);

	    // Mutable output is required for this bitmap to be passed back later as inBitmap and
	    // decoded into again.
	    options.inMutable = true;

	}
	// Second time around, keep the previous bitmap only if it was decoded
	// at full resolution with the same dimensions as the asset.
	else if (options.inBitmap != null) {
	    // Reuse is kept only for a full-resolution bitmap whose width and height equal the
	    // asset's; any other case recycles it and decodes a fresh one.
	    if (!((options.inSampleSize == 1) && (asset.size.width == options.inBitmap.getWidth()) && (asset.size.height == options.inBitmap
		    .getHeight()))) {

		// Recycle before dropping the reference so the old pixels are freed now rather than left
		// for the garbage collector.
		options.inBitmap.recycle();

		options.inBitmap = null;

		// Recomputed because the previous value may have been for a different asset size.
		options.inSampleSize = getMinimumInSampleSize(asset.size);

	    }
	}
	String filePath = asset.uri.getPath();
	try {
	    // Only attempt ODD if folio is instant viewable and the asset is not
	    // locally available.
	    bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
	    // For an instant viewable folio whose file is absent locally, bytes are fetched on demand;
	    // if the fetch returns null, bitmap keeps whatever the earlier decodeFile call gave.
	    if (article.getFolio().isInstantViewable() && !_fileUtils.pathExists(filePath)) {
		byte[] asset_data = _instantViewingUtils.onDemandDownloadRasterAsset(filePath);
		if (asset_data != null)
		    bitmap = android.graphics.BitmapFactory.decodeByteArray(asset_data, 0, asset_data.length, options);
	    } else
		bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);

	} catch (OutOfMemoryError e) {
	    // The OutOfMemoryError is handed to the memory manager and not rethrown, so the caller
	    // gets options whose inBitmap may be null.
	    _memoryManager.onOutOfMemory(overlay, reason);
	}

	// The result travels back through options.inBitmap, which is also the bitmap reused on the
	// next call.
	options.inBitmap = bitmap;
	return options;
    }

    public RefCountedBitmap decodeFile(String filePath) {
	RefCountedBitmap refCountedBitmap = null;

	// Normalize unicode characters in the path before using it.
	filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

	// The path is normalized before this check so the existence test and the download both use the
	// same form of the path.
	boolean bODD = isInstantViewable() && !_fileUtils.pathExists(filePath);

	if (bODD) {
	    byte[] asset_data = _instantViewingUtils.onDemandDownloadRasterAsset(filePath);
	    if (asset_data != null)
		refCountedBitmap = decodeByteArray(asset_data, 0, asset_data.length);
	} else {
	    android.graphics.BitmapFactory.Options boundsOptions = null;
	    // get the bounds
	    Dimension bitmapSize = getDimensions(filePath);

	    // pick the smallest sample size that fits within MAX_BITMAP_SIZE
	    int inSampleSize = getMinimumInSampleSize(bitmapSize);

	    // Example: a 5000x3000 image with MAX_BITMAP_SIZE 2048 gets sample size 4, giving
	    // 1250x750.
	    Dimension scaledSize = getScaledDimensions(bitmapSize, inSampleSize);
	    // Only full-resolution decodes go through a pooled bitmap; downsampled decodes get a fresh
	    // bitmap that the pool starts tracking afterwards.
	    if (inSampleSize == 1) {
		refCountedBitmap = _bitmapPool.getBitmap(scaledSize, Bitmap.Config.ARGB_8888, false);
		if (refCountedBitmap != null) {
		    boundsOptions = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
		    Bitmap loadedBitmap = android.graphics.BitmapFactory.decodeFile(filePath, boundsOptions);
		    // The decoder may ignore inBitmap and allocate a new bitmap; in that case, or on
		    // failure, the pooled bitmap is released and null is returned.
		    if (loadedBitmap == null || loadedBitmap != refCountedBitmap.getBitmap()) {
			refCountedBitmap.release();
			refCountedBitmap = null;
		    } else
			refCountedBitmap.setOptions(boundsOptions);
		}
	    } else {
		boundsOptions = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
		Bitmap loadedBitmap = android.graphics.BitmapFactory.decodeFile(filePath, boundsOptions);
		refCountedBitmap = _bitmapPool.refCountBitmap(loadedBitmap, boundsOptions);
	    }
	}

	// Null here covers a failed download, a failed decode, or no pooled bitmap being available.
	if (refCountedBitmap == null) {
	    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
	}

	return refCountedBitmap;
    }

    /**
     * Same flow as decodeFile, but on an in-memory buffer and with no on-demand download.
     */
    public RefCountedBitmap decodeByteArray(byte[] asset, int offset, int length) {
	RefCountedBitmap refCountedBitmap = null;

	android.graphics.BitmapFactory.Options boundsOptions = null;

	// get the bounds
	Dimension bitmapSize = getDimensions(asset, offset, length);

	// pick the smallest sample size that fits within MAX_BITMAP_SIZE
	int inSampleSize = getMinimumInSampleSize(bitmapSize);

	Dimension scaledSize = getScaledDimensions(bitmapSize, inSampleSize);
	if (inSampleSize == 1) {
	    refCountedBitmap = _bitmapPool.getBitmap(scaledSize, Bitmap.Config.ARGB_8888, false);
	    if (refCountedBitmap != null) {
		boundsOptions = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);
		Bitmap loadedBitmap = android.graphics.BitmapFactory.decodeByteArray(asset, offset, length, boundsOptions);
		// A different returned bitmap means the pooled one was not filled, so it is released
		// rather than returned.
		if (loadedBitmap == null || loadedBitmap != refCountedBitmap.getBitmap()) {
		    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
		    refCountedBitmap.release();
		    refCountedBitmap = null;
		} else
		    refCountedBitmap.setOptions(boundsOptions);
	    }

	} else {
	    boundsOptions = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
	    Bitmap loadedBitmap = android.graphics.BitmapFactory.decodeByteArray(asset, offset, length, boundsOptions);
	    refCountedBitmap = _bitmapPool.refCountBitmap(loadedBitmap, boundsOptions);
	}

	if (refCountedBitmap == null) {
	    // The message names decodeFile although this is the byte array path.
	    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
	}

	return refCountedBitmap;
    }

    /**
     * Returns the smallest power of two sample size that brings both sides of
     * the bitmap within MAX_BITMAP_SIZE, or 1 if it already fits.
     */
    public int getMinimumInSampleSize(Dimension bitmapBounds) {

	int inSampleSize = 1;

	// Example: width 5000, MAX 2048 gives ceil(2.44)=3, rounded up to the power of two 4.
	if (bitmapBounds.width > MAX_BITMAP_SIZE || bitmapBounds.height > MAX_BITMAP_SIZE) {

	    double sampleSize = bitmapBounds.width > bitmapBounds.height ? Math.ceil((double) bitmapBounds.width / (double) MAX_BITMAP_SIZE) : Math
		    .ceil((double) bitmapBounds.height / (double) MAX_BITMAP_SIZE);

	    // Cast to an int to truncate decimal, then Math.log, then cast
	    // back
	    // to an int to truncate decimal
	    inSampleSize = (int) Math.pow(2, (int) Math.ceil(Math.log((int) sampleSize) / Math.log(2)));
	}
	return inSampleSize;
    }

    /*
     * Returns the dimensions of the bitmap after downsampling by inSampleSize.
     * The sample size must be greater than 0.
     */
    public Dimension getScaledDimensions(Dimension bitmapSize, int inSampleSize) {
	Dimension scaledSize = null;
	if (inSampleSize < 1) {
	    throw new IllegalArgumentException("inSample size must be greater than 0");
	} else if (inSampleSize == 1) {
	    // The same Dimension instance is returned, not a copy.
	    scaledSize = bitmapSize;
	} else {
	    // Integer division truncates, matching how the decoder rounds the sampled size down.
	    scaledSize = new Dimension(bitmapSize.width / inSampleSize, bitmapSize.height / inSampleSize);
	}
	return scaledSize;
    }

    public RefCountedBitmap createScaledBitmap(RefCountedBitmap refCountedBitmap, int newWidth, int newHeight) {
	Bitmap prevBitmap = refCountedBitmap.getBitmap();
	RefCountedBitmap newRefCountedBitmap;
	int w = prevBitmap.getWidth();
	int h = prevBitmap.getHeight();
	// When the size already matches, the input is returned itself and no new reference is taken.
	if (newWidth == w && newHeight == h) {
	    newRefCountedBitmap = refCountedBitmap;
	} else {
	    newRefCountedBitmap = _bitmapPool.getBitmap(new Dimension(newWidth, newHeight), Bitmap.Config.ARGB_8888, false);
	    if (newRefCountedBitmap == null)
		return null;
	    Canvas canvas = new Canvas();
	    Paint paint = new Paint();
	    // Filtering smooths the result when the source is resized on draw.
	    paint.setFilterBitmap(true);
	    canvas.setBitmap(newRefCountedBitmap.getBitmap());
	    canvas.drawBitmap(prevBitmap, null, new Rect(0, 0, newWidth, newHeight), paint);
	    // Options are cleared because this bitmap was drawn, not decoded, so no decode options
	    // describe it.
	    newRefCountedBitmap.setOptions(null);
	}
	return newRefCountedBitmap;
    }

    /**
     * Copies the given PDF bitmap into a new bitmap tracked by the bitmap
     * pool, draining the pool first if there is no room for it.
     * 
     * @param pdfBitmap the bitmap to copy, may be null
     * @return the ref counted copy, or null if pdfBitmap is null
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap pdfBitmap) {
	RefCountedPdfBitmap refCountedBitmap = null;
	if (pdfBitmap != null) {
	    // Draining first frees pooled memory so the copy below is less likely to run out of
	    // memory.
	    if (!(_bitmapPool.canCreateBitmap(pdfBitmap.getWidth(), pdfBitmap.getHeight(), pdfBitmap.getConfig()))) {
		_bitmapPool.drain();
	    }
	    Bitmap bitmap = pdfBitmap.copy(pdfBitmap.getConfig(), pdfBitmap.isMutable());
	    // Sample size 1 because the copy is full-size.
	    android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bitmap, 1);
	    refCountedBitmap = _bitmapPool.refCountPdfBitmap(bitmap, options);
	}
	return refCountedBitmap;

    }

    public void releaseResources(boolean force) {
	_bitmapPool.releaseResources(force);
    }

    // helper methods

    private Dimension getDimensions(String assetPath) {
	android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
	// Reads only the header: outWidth and outHeight are filled without allocating pixels. An
	// unreadable file gives -1 for both.
	options.inJustDecodeBounds = true;
	android.graphics.BitmapFactory.decodeFile(assetPath, options);

	return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(byte[] assetData, int offset, int length) {
	android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	android.graphics.BitmapFactory.decodeByteArray(assetData, offset, length, options);

	return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Runs during static initialization, before any injection, so it uses the system Resources
     * rather than injected helpers.
     */
    private static int getMaxBitmapSize() {

	int maxBitmapSize = 2048;

	DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	int maxDeviceDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

	// Screens up to 2048 px on the long side get 2048; up to 4096 get 4096.
	if (maxDeviceDimension <= 2048) {
	    maxBitmapSize = 2048;
	} else if (maxDeviceDimension > 2048
		&& maxDeviceDimension <= 4096) {
	    maxBitmapSize = 4096;
	} else {
	    // Larger screens are not supported; cap at 4096.
	    maxBitmapSize = 4096;
	    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDeviceDimension);
	}

	DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

	return maxBitmapSize;
    }

    /**
     * 
     * @return true if ODD is enabled and the current folio is instant viewable
     */
    private boolean isInstantViewable() {
	boolean is_odd = false;

	// Requires both the global instant viewing setting and a current folio marked instant
	// viewable.
	if (_settingService.isInstantViewingTurnedOn() && _model != null) {
	    Folio current_folio = _model.getCurrentFolio();
	    if (current_folio != null) {
		is_odd = current_folio.isInstantViewable();
	    }
	}

	return is_odd;
    }

}
