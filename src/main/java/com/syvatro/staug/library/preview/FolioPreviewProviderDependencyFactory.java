/*
 * Creates the collaborators that FolioPreviewProvider needs: a memory cache, a disk cache, a
 * remote provider and prefetchers. The disk cache is backed by a private app directory and a
 * record manager over the injected database helper. The factory holds the shared signal factory,
 * executor and I/O helpers, so every object it creates receives the same instances. The injected
 * _helper field is set after construction, so createDiskCache works only once injection has
 * finished.
 */
package com.syvatro.staug.library.preview;

import android.content.Context;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.persistence.ApplicationOpenHelper;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {

    /**
     * Field-injected rather than passed to the constructor, so it stays null until the injector's
     * member step runs.
     */
    @Inject
    ApplicationOpenHelper _helper;

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    @Inject
    public FolioPreviewProviderDependencyFactory(
            SignalFactory signalFactory,
            BackgroundExecutor executor,
            FileUtils fileUtils,
            BitmapFactory bitmapFactory,
            StreamFactory streamFactory,
            DistributionService distributionService) {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    /**
     * Context.getDir returns the named directory, creating it if needed. Mode 0 is
     * Context.MODE_PRIVATE, so the directory is private to this app, and every call yields the
     * same location.
     */
    private static File getCacheDirectory() {
        Context context = MainApplication.getAppContext();
        int mode = 0;
        File dir = context.getDir("FolioPreviewProviderCache", mode);
        return dir;
    }

    public PreviewCache createDiskCache() {
        File cacheDirectory = getCacheDirectory();
        DiskPreviewCache.RecordManager recordManager = new DiskPreviewCache.RecordManager(_helper);
        PreviewCache diskCache =
                new DiskPreviewCache(
                        cacheDirectory,
                        recordManager,
                        _fileUtils,
                        _streamFactory,
                        _bitmapFactory,
                        _executor);
        return diskCache;
    }

    public PreviewCache createMemoryCache() {
        // Each call returns a new, independent memory cache.
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    public PreviewPrefetcher createPreviewPrefetcher(
            PreviewCache cache,
            FolioPreviewProvider provider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
            int portraitWidth,
            int landscapeWidth,
            List<Folio> foliosToPrefetch,
            Orientation highPriorityOrientation) {
        // Returns a new prefetcher that has not been started. The provider's reset methods call
        // start on it.
        return new PreviewPrefetcher(
                cache,
                provider,
                priorityGenerator,
                portraitWidth,
                landscapeWidth,
                foliosToPrefetch,
                highPriorityOrientation,
                _signalFactory,
                _executor);
    }
}
