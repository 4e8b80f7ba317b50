/*
 * Decodes a raster image asset from its file path into a reference-counted bitmap whenever
 * render() runs, using the injected bitmap factory; the scheduler goes to the base class, and
 * toString() names the asset's URI for logging.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(
            RasterAsset asset,
            PrioritizedTaskScheduler<LoadPriority> scheduler,
            BitmapFactory bitmapFactory) {
        super(scheduler);
        this._asset = asset;
        this._bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
