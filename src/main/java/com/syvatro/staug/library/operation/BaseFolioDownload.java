/*
 * Runs the download of one folio as an operation. doWork checks the network, the folio and version
 * compatibility, then runs a one-time pre-download that asks in parallel background tasks for
 * download permission, entitlement, manifest and metadata, and checks free storage. It then hands
 * queued sections one at a time to the subclass through downloadSection. Section operations report
 * back through a progress handler, which folds their byte deltas into the folio totals, and a done
 * handler, which records errors, frees or requeues the section and wakes doWork through doMoreWork
 * on _workLock. The queue and the active section are serialized into a string column and reloaded
 * lazily, so a download restored from the database carries on from its stored queue. When the
 * folio is instant viewable, each article's tile assets are also fetched in the background before
 * the download-complete call.
 */
package com.syvatro.staug.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.analytics.AnalyticsFolioDownloadErrorType;
import com.syvatro.staug.analytics.AnalyticsFolioDownloadPathingState;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.distribution.EntitlementVerificationResponse;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.foliomodel.parser.FolioReaderException;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.instantviewing.ContentProviderLocationReponse;
import com.syvatro.staug.instantviewing.InstantDownloadUtils;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.library.operation.exceptions.FolioDownloadException;
import com.syvatro.staug.library.operation.exceptions.ManifestRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.MetadataRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.NetworkUnavailableException;
import com.syvatro.staug.library.operation.exceptions.OperationException;
import com.syvatro.staug.library.operation.exceptions.SectionDownloadException;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.syvatro.staug.persistence.Persistable;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.collection.SignalingArrayList;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.NotificationHelper;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base of a folio download: runs the pre-download checks, queues the folio's sections and tracks their progress.
 * <p/>
 * Starting the download of a single section is left to {@link #downloadSection(Section)} in derivative implementations.
 *
 * @param <T> The type persisted through {@link #getInternalDao()} for this download.
 */

public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {

    /**
     * Entitlement result of the latest pre-download. postDownload reads its download-complete
     * nonce, so a preDownload must have set it before the loop in doWork ends.
     */
    protected EntitlementVerificationResponse _er;

    /**
     * Static, so one injected instance is shared by every download object.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    DistributionService _distributionService;
    @Inject
    SettingsService _settingsService;
    @Inject
    FileUtils _fileUtils;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    TrackerService _trackerService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    InstantDownloadUtils _instantDownloadUtils;

    /**
     * Guards the one-time read of _serializedPersistenceData into the two section collections and
     * also serves as the lock for that read. It is set on the first access through
     * _getSectionQueue or _getActiveSections.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

    /**
     * Sections waiting to be downloaded, ordered by Section's natural ordering. Code that polls it
     * synchronizes on the queue, so two threads cannot take the same entry.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();

    /**
     * Holds at most one section, the one being downloaded. The capacity of one limits the folio to
     * a single running section download, and processQueue adds a section only while it is empty.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);

    /**
     * False while _folio may be only a database reference. _getFolio reloads it once, and setFolio
     * marks it as loaded.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Last progress seen from each watched section operation. It is the baseline for the deltas
     * that the progress handler adds to the folio totals, and an entry is removed when its section
     * leaves the active slot.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * Error from a section download, set by the done handler and rethrown by checkForFailure. It
     * is persisted with the row, and resume clears it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;

    /**
     * Monitor that doWork waits on between passes and that doMoreWork notifies.
     */
    private final Object _workLock = new Object();

    /**
     * Set under {@link #_workLock} by {@link #doMoreWork()} so a wake-up sent before doWork waits is not lost.
     */
    private boolean _workPending = false;

    /**
     * Keeps the database write in persist from overlapping the delete in unpersist, since both run
     * as separate tasks on the executor.
     */
    private final Object _persistenceLock = new Object();

    /**
     * Once unpersist has set this, persist schedules no more writes, so a deleted row is not
     * written back.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Set by preDownloadExtra, after which doWork starts feeding sections. resume clears it, so
     * pre-download runs again after a pause.
     */
    protected boolean _preDownloadComplete = false;

    /**
     * Wi-Fi lock held during doWork. It stays null until acquireWifiLock finds the Wi-Fi service.
     */
    private WifiManager.WifiLock _wifiLock = null;

    /**
     * Guards _executionException between the done handler, which runs on section threads, and
     * checkForFailure on the doWork thread.
     */
    private final Object _exceptionLock = new Object();

    /**
     * Set when {@link StackDownloadManager} pauses this download for another one, so the pause that
     * follows is not tracked as the user's.
     */
    private volatile boolean _pausedByAnotherDownload = false;

    /*
    * Persisted Variables
    */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Base64 text of the serialized section queue and active-section collection. persist writes
     * it, and loadSerializedPersistenceData reads it back once.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /* Constructor
    *******************************************************/

    public BaseFolioDownload() {
        // The three flags mark this operation as one the user may cancel or pause, with progress
        // against a known total.
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /* PostConstruct Methods
    *******************************************************/

    /**
     * This object needs to get rebuilt, possibly before its folio is fully initialized, but there are certain states that
     * require extra work after deserialization.
     */
    @Override
    public void postConstruct() {
        // A restored row that has an id is placed in its DAO's object cache under that id, with
        // this instance as the cached value.
        if (getId() != null) {
            try {
                ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut((Class<T>) getClass(), getId(), (T) this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a %s to the database cache", getClass().getSimpleName());
            }
        }
        super.postConstruct();
        // A download restored in the CANCELLED state is completed here. On the executor the folio
        // is reset with this operation's key, and triggerCompletion runs with deferred true, which
        // always reaches unpersist there.
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException ex) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, ex);
                    }
                }
            });
        }
    }

     /* Public Methods
    *******************************************************/

    public void setFolio(Folio folio) {
        // Marks the folio as loaded, so _getFolio will not swap it for a database copy, and makes
        // the folio the owner of this operation.
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    @Override
    public FolioDownloadProgress getProgress() {
        // The progress object is built lazily under _progressLock. On first use resetProgress
        // computes the totals from the folio and its sections, so callers never receive null.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }
            return super.getProgress();
        }
    }

    /* Base Operation Implementation
    *******************************************************/

    @Override
    public void doWork() throws Throwable {
        try {
            // The download is handed to the download manager before any check, so it is registered
            // even when one of the checks below throws.
            _downloadManager.monitor(this);
            synchronized (_isFailureTerminalLock) {
                // Each run starts with failures counted as not terminal. triggerCompletion keeps
                // the persisted row for a non-terminal failure, so the download can be resumed.
                _isFailureTerminal = false;
            }
            // These checks all throw before the Wi-Fi lock is taken. Whatever they throw still
            // passes through handleDownloadException in the catch below.
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }
            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }
            // The lock is held for the whole run and released in the finally block, however doWork
            // ends.
            acquireWifiLock();
            // The row is written before the first interruption check, so a download paused at once
            // is still stored.
            persist();
            checkForInterruption(false);
            // The installed version moves to the server's current version before any section is
            // fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());
            long start = System.currentTimeMillis();
            // Sections are seeded only when both collections are empty, which is a fresh start. A
            // download restored from the database keeps its persisted queue and active section.
            // For example, a folio with sections A, B and C and nothing persisted gets all three
            // queued.
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // Limits the instant-viewing manifest check to one per run of doWork, even though the
            // loop repeats.
            boolean oneTimeCheckDone = false;
            // The loop runs until pre-download has finished and no section is queued or active. A
            // pause followed by resume makes pre-download run again, because resume clears
            // _preDownloadComplete.
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                // A wake-up sent before this pass reads the state is answered by the pass itself.
                synchronized (_workLock) {
                    _workPending = false;
                }
                // A PausedException from preDownload is swallowed here, so a paused download goes
                // on to the wait below instead of ending.
                preDownloadIfNecessary();

                /*************************************************************/
                /* Once pre-download is complete and instant viewing is      */
                /*   turned on, check a single time whether the folio is     */
                /*   instant viewable, using the manifest of its first       */
                /*   article.                                                */
                /*************************************************************/
                if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && !oneTimeCheckDone) {
                    oneTimeCheckDone = true;

                    SignalingArrayList<Article> articles = _folio.getArticles();

                    if (articles.size() > 0) {
                        Article article1 = articles.get(0);

                        if (article1 != null) {
                            String articleID = article1.getServerId();
                            String articleVersion = String.valueOf(article1.getCurrentServerVersion());

                            // Only an IOException from the manifest request is caught, and it
                            // leaves instant viewable unchanged. Any other error ends the run
                            // through the outer catch.
                            if (articleID != null) {
                                try {
                                    ContentProviderLocationReponse crqResponse = _instantViewingUtils.downloadManifest(articleID, articleVersion, null);

                                    _folio.setInstantViewable(_key, crqResponse.getInstantViewable());
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
                                }
                            }
                        }
                    }
                }
                // Sections are fed only after pre-download. A PausedException from processQueue is
                // swallowed so the loop still reaches the wait.
                if (_preDownloadComplete) {
                    try {
                        processQueue();
                    } catch (PausedException e) {
                        //ignore and move on
                    }
                }
                synchronized (_workLock) {
                    // The thread sleeps only when no wake-up came during this pass and there is
                    // something to wait for: pre-download still pending, as while paused, or a
                    // section running. With no active section after pre-download it loops straight
                    // back, so processQueue can take the next queued section or the loop can end.
                    if (!_workPending && (!_preDownloadComplete || !_getActiveSections().isEmpty())) {
                        _workLock.wait();
                    }
                }
                // After each wake-up, a pause or cancel is raised by checkForInterruption, and a
                // section error recorded by the done handler is rethrown by checkForFailure.
                checkForInterruption();
                checkForFailure();
            }

            // Background article downloads run only after every section is done, and only when the
            // one-time check marked the folio instant viewable.
            if (_folio.isInstantViewable()) {
                backgroundDownloadFolio(_getFolio());
            }
            postDownload();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - start));
        } catch (Throwable e) {
            // A failure that carries a user-facing message is shown as an alert first. The
            // original throwable is then rethrown to the operation framework.
            handleDownloadException(e);
            throw e;
        } finally {
            releaseWifiLock();
        }
    }

    protected void backgroundDownloadFolio(Folio folio) throws Throwable {
        boolean success;

        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());

        // Nothing is fetched for a folio without articles. Otherwise there are two phases: a first
        // pass over every article, then retries of those that failed.
        if (!folio.getArticles().isEmpty()) {
            // Articles are taken from pendingArticleQueue in folio order, and failures are
            // collected in failedArticleQueue for the retry phase.
            ArrayDeque<Article> failedArticleQueue = new ArrayDeque<Article>();
            ArrayDeque<Article> pendingArticleQueue = new ArrayDeque<Article>();
            pendingArticleQueue.addAll(folio.getArticles());

            /***************************************************************/
            /* Every article that is not installed yet is downloaded.      */
            /* Failed downloads are queued and retried afterwards; the     */
            /*   number of retries equals the number of articles that      */
            /*   failed in the first pass.                                 */
            /***************************************************************/
            long totalBytesDownloaded = 0;

            // The background byte counter is seeded with the folio's current downloaded and total
            // bytes, so background progress continues from what the sections reported.
            _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(), getProgress().getTotalBytes());

            /*************************************************************/
            /* Download remaining articles                               */
            /*************************************************************/
            Article nextPendingArticle = pendingArticleQueue.poll();
            while (nextPendingArticle != null) {
                // A pause or cancel is honoured between articles.
                checkForInterruption();

                if (nextPendingArticle.isInstalled()) {
                    // already installed, only count its size toward the progress
                    totalBytesDownloaded += nextPendingArticle.getDownloadSize();
                    _instantDownloadUtils.resetProgress(totalBytesDownloaded);
                } else {
                    // A downloaded article is marked installed and persisted at once, so a later
                    // run counts its size and skips it.
                    success = backgroundDownloadArticle(folio, nextPendingArticle);
                    if (!success) {
                        failedArticleQueue.add(nextPendingArticle);
                    } else {
                        nextPendingArticle.setInstalled(_key, true);
                        nextPendingArticle.persist();
                    }
                }
                nextPendingArticle = pendingArticleQueue.poll();
            }

            /*************************************************************/
            /* Download failed articles                                  */
            /*************************************************************/
            int instantDownloadRetriesRemaining = failedArticleQueue.size();
            // The retry budget equals the number of first-pass failures and is shared by all of
            // them. Example: A and B fail, so the budget is 2. A's retry fails and A is requeued,
            // B's retry succeeds, the budget reaches 0, and when A is polled again
            // DOWNLOAD_ARTICLE_ASSETS_FAILED is thrown.
            Article failedArticle = failedArticleQueue.poll();
            while (failedArticle != null) {
                checkForInterruption();

                if (instantDownloadRetriesRemaining > 0) {
                    DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.", failedArticle.getServerId());
                    // An article installed in the meantime still uses up one retry without being
                    // downloaded.
                    if (!failedArticle.isInstalled()) {
                        success = backgroundDownloadArticle(folio, failedArticle);
                        if (!success) {
                            failedArticleQueue.add(failedArticle);
                        } else {
                            failedArticle.setInstalled(_key, true);
                            failedArticle.persist();
                        }
                    }
                    instantDownloadRetriesRemaining--;
                } else {
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
                            "Articles failed to download.");
                }
                failedArticle = failedArticleQueue.poll();
            }
        }
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
    }

    /**
     * Downloads the thumbnail and tile assets of an article in the background.
     *
     * @param folio   the folio the article belongs to
     * @param article the article to download
     * @return true if the download succeeded
     * @throws InterruptedException
     */
    protected boolean backgroundDownloadArticle(Folio folio, Article article) throws InterruptedException {
        boolean success = true;
        List<Tile> portraitTiles;
        List<Tile> landscapeTiles;

        if (!article.getFolio().isInstantViewable()) {
            /*************************************************************/
            /* If folio is not instant viewable, it should indicate the  */
            /*   remaining articles are not instant viewable as well.    */
            /*   Just abort the remaining downloads.                     */
            /*************************************************************/
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
            success = false;
        } else {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.", article.getServerId());

            // Tiles come from the article's loaded manifest when there is one. Otherwise Folio.xml
            // under the article root is downloaded if needed and then parsed.
            if (article.isArticleManifestLoaded()) {
                portraitTiles = article.getPortraitTiles();
                landscapeTiles = article.getLandscapeTiles();
                success = true;
            } else {
                File xmlFile = null;
                try {
                    File folioRoot = article.getRoot();

                    xmlFile = _fileUtils.createFile(folioRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");

                    // Folio.xml is downloaded only when absent, and an existing copy is parsed as
                    // it is.
                    if (!xmlFile.exists()) {
                        String articleID = article.getServerId();
                        String articleVersion = String.valueOf(article.getCurrentServerVersion());
                        _instantViewingUtils.downloadManifest(articleID, articleVersion, xmlFile.getPath());
                    }

                    InputStream input = _streamFactory.createFileInputStream(xmlFile);
                    ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(input, folioRoot, folio.isRightBinding());
                    portraitTiles = articleDescriptor.portraitTiles;
                    landscapeTiles = articleDescriptor.landscapeTiles;
                    success = true;
                } catch (FolioReaderException e) {
                    // An unparseable Folio.xml is deleted, so the next attempt downloads it again
                    // instead of reading the same file.
                    if (xmlFile != null) {
                        xmlFile.delete();
                    }

                    success = false;
                    return success;

                } catch (IOException e) {
                    // An I/O failure leaves any file in place and reports the article as failed,
                    // which sends it to the retry phase.
                    success = false;
                    return success;
                }
            }

			/*************************************************************/
            /* Download article thumbnail asset.                         */
			/*************************************************************/
            if (article.getTocThumbnail() != null) {
                long bytesRead = _instantViewingUtils.backgroundDownloadAsset(folio, article.getTocThumbnail().getPath());

                // A negative byte count from backgroundDownloadAsset marks the asset as failed. A
                // non-negative count is added to the background byte total.
                if (bytesRead < 0) {
                    success = false;
                } else {
                    _instantDownloadUtils.incBytesDownloaded(bytesRead);
                    success = true;
                }
            }

			/*************************************************************/
            /* Download portrait tile assets.                            */
			/*************************************************************/
            if (portraitTiles != null) {
                for (Tile portraitTile : portraitTiles) {
                    checkForInterruption();
                    // Every tile is attempted; any failed tile, or an earlier failure, makes the
                    // article fail.
                    success = backgroundDownloadTile(folio, portraitTile) && success;
                    // Progress is re-evaluated after every tile but reported only when a new
                    // 30000-byte block is reached.
                    updateBackgroundDownloadProgress();
                }
            }

			/*************************************************************/
            /* Download landscape tile assets.                           */
			/*************************************************************/
            if (landscapeTiles != null) {
                for (Tile landscapeTile : landscapeTiles) {
                    checkForInterruption();
                    success = backgroundDownloadTile(folio, landscapeTile) && success;
                    updateBackgroundDownloadProgress();
                }
            }
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
        }
        return success;
    }

    /**
     * Downloads the thumbnail, content and overlay assets of a tile in the background.
     *
     * @param folio the folio the tile belongs to
     * @param tile  the tile to download
     * @return true if every asset was downloaded
     * @throws InterruptedException
     */
    private boolean backgroundDownloadTile(Folio folio, Tile tile) throws InterruptedException {
        boolean success = true;

        // Each of the three single assets is fetched only when both the asset and its uri are
        // present. Each one is attempted even after an earlier one has failed.
        if ((tile.browseThumbnail != null) && (tile.browseThumbnail.uri != null)) {
            /*************************************************************/
            /* Download browse thumbnail asset                           */
            /*************************************************************/
            long bytesRead = _instantViewingUtils.backgroundDownloadAsset(folio, tile.browseThumbnail.uri.getPath());
            if (bytesRead < 0) {
                success = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(bytesRead);
            }
        }

        if ((tile.content != null) && (tile.content.uri != null)) {
            /*************************************************************/
            /* Download tile content asset                               */
            /*************************************************************/
            long bytesRead = _instantViewingUtils.backgroundDownloadAsset(folio, tile.content.uri.getPath());
            if (bytesRead < 0) {
                success = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(bytesRead);
            }
        }

        if ((tile.scrubberThumbnail != null) && (tile.scrubberThumbnail.uri != null)) {
            /*************************************************************/
            /* Download scrubber thumbnail asset                         */
            /*************************************************************/
            long bytesRead = _instantViewingUtils.backgroundDownloadAsset(folio, tile.scrubberThumbnail.uri.getPath());
            if (bytesRead < 0) {
                success = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(bytesRead);
            }
        }

        // Each overlay goes through handleOverlays, and any false result fails the tile while the
        // remaining overlays are still attempted.
        if (!tile.overlays.isEmpty()) {
            /*************************************************************/
            /* Download overlay assets                                   */
            /*************************************************************/
            for (Overlay overlay : tile.overlays) {
                checkForInterruption();
                success = !_instantDownloadUtils.handleOverlays(folio, overlay) ? false : success;
                updateBackgroundDownloadProgress();
            }
        }
        return success;
    }

    private void updateBackgroundDownloadProgress() {
        long bytesCompleted = _instantDownloadUtils.getBytesDownloaded();
        // progress is reported once per block of 30000 bytes
        long currentBlock = bytesCompleted / 30000L;
        long totalBytes;
        FolioDownloadProgress progress;

        // Progress is reported only on entering a new block. Example: with previous block 2, 65000
        // bytes is still block 2 and gives no report, while 91000 bytes is block 3, which is
        // stored and reported.
        if (currentBlock > _instantDownloadUtils.getPreviousBlock()) {
            _instantDownloadUtils.setPreviousBlock(currentBlock);

            progress = getProgress();
            totalBytes = progress.getTotalBytes();

            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d", bytesCompleted, totalBytes);

            // The total bytes stay as they are. The downloaded, extracted and validated counts are
            // all set to the background byte total, and the state becomes DOWNLOADING.
            progress = progress.cloneForUpdate(totalBytes, null, bytesCompleted, bytesCompleted, bytesCompleted, FolioDownloadProgress.State.DOWNLOADING);
            // The update is posted only while the operation is ACTIVE; otherwise it is dropped.
            // The section progress handler differs here, since it stores progress in every state.
            if (OperationState.ACTIVE.equals(getState())) {
                updateProgress(progress);
            }
        }
    }

    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException,
            InterruptedException, IOException {
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (PausedException e) {
                //ignore and keep looping
            }
        }
    }

    private void handleDownloadException(Throwable e) {
        // Only a ViewerException that carries a user-facing message produces an alert. Any other
        // throwable is left to the caller, which rethrows it.
        if (e instanceof ViewerException) {
            final ViewerException viewerException = (ViewerException) e;
            if (viewerException.getUserFacingErrorMessage() != null) {
                try {
                    Activity activity = MainApplication.getCurrentActivity();

                    /* Only show the alert in the library, and only if native alerts are not disabled */
                    if (activity instanceof LibraryActivity
                            && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
                        // The dialog is built on the UI thread, and the current activity is
                        // checked again there because it may have changed before the runnable
                        // runs. Any exception while showing the alert is swallowed, so it never
                        // replaces the download error.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = viewerException.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder errorDialogBuilder = _alertUtils.createAlertBuilder();
                                    if (errorDialogBuilder != null) {
                                        errorDialogBuilder.setMessage(message);
                                        errorDialogBuilder.setNegativeButton(2131296259, null);
                                        AlertDialog errorDialog = errorDialogBuilder.create();

                                        if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            errorDialog.show();
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    return;
                                }
                            }
                        });
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public boolean cancel() {
        boolean success;
        // The active section's operation is cancelled, and doWork is woken to see the new state,
        // only when the base class accepts the cancel. The return value mirrors that result.
        if (super.cancel()) {
            for (Section section : _getActiveSections()) {
                Operation operation = section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.cancel();
                }
            }
            doMoreWork();
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public boolean suspend() {
        boolean success;
        if (super.suspend()) {
            for (Section section : _getActiveSections()) {
                Operation operation = section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.suspend();
                }
            }
            // A running doWork ends the suspension itself, so it is woken to see the new state.
            doMoreWork();
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public boolean pause() {
        boolean success = false;
        // A pause that checkForFailure starts happens while _executionException is set, so it is
        // not tracked as a user pause. Tracking runs before super.pause, even when the base class
        // then refuses the pause.
        if (_executionException == null) {
            trackPaused();
        }
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            // The active section's operation is paused along with the folio download, and the
            // queue is stored, so a restart from the database finds the same active section.
            for (Section section : _getActiveSections()) {
                Operation operation = section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.pause();
                }
            }
            persistIfStarted();
            success = true;
        }
        return success;
    }

    @Override
    public boolean resume() {
        boolean success = false;
        // Clearing both fields forces a fresh pre-download, with new entitlement and storage
        // checks, and drops the error that led to the pause.
        _preDownloadComplete = false;
        _executionException = null;
        // A paused run is woken before its state changes, so the pass that sees the resumed
        // state is also the one that clears the wake-up.
        if (isPaused()) {
            doMoreWork();
        }
        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            // A resumed download shows QUOTA_PENDING until pre-download moves it on to METADATA
            // and then DOWNLOADING.
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
            persistIfStarted();
            success = true;
        }
        return success;
    }

    /**
     * Adds a {@link Section} to the download queue.
     *
     * @param section the section to add to the queue
     */
    public boolean addSection(Section section) {
        boolean addedToQueue;
        // A section outside this folio, or one the subclass does not need, is refused and leaves
        // the requested total unchanged.
        if (!_getFolio().getSections().values().contains(section) || !shouldDownloadSection(section)) {
            addedToQueue = false;
        } else {
            synchronized (_getSectionQueue()) {
                addedToQueue = _getSectionQueue().add(section);
                // The requested total grows by the section's size while the queue lock is held, so
                // each concurrent add is counted once. Example: 10000000 requested bytes plus a
                // 4000000-byte section gives 14000000.
                long newRequestedBytes = getProgress().getTotalRequestedBytes() + section.getDownloadSize();
                updateRequestedBytesProgress(newRequestedBytes);
                persistIfStarted();
            }
        }
        return addedToQueue;
    }

    public void persist() throws SQLException {
        // The write happens on the executor, so persist returns before the row is stored. Once
        // unpersist has run, nothing more is written.
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    //Collections need to be serialized so the queue information is kept with the persisted download
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    List<Collection<Section>> collections = new ArrayList<Collection<Section>>(2);
                    // Index 0 holds the queue and index 1 the active sections.
                    // loadSerializedPersistenceData reads them back in this same order.
                    collections.add(0, _getSectionQueue());
                    collections.add(1, _getActiveSections());
                    try {
                        // If serialization fails, the earlier serialized text stays in the field
                        // and the row is still written.
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                    }
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }

                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet lets only the first call schedule the delete, and the same flag stops every
        // later persist.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    /**
     * @return the {@link Folio} that owns this download
     */
    public Folio getFolio() {
        return _getFolio();
    }

    /* Protected Methods
    *******************************************************/

    /**
     * Does a synchronized one-time load of {@link #_folio} if necessary, then returns that object.
     *
     * @return the {@link Folio} that owns this download
     */
    protected Folio _getFolio() {
        // Synchronizing on the flag keeps two threads from reloading at once. A _folio filled from
        // the foreign column is replaced by a full query on its local storage id. On a database
        // error the unloaded object is returned, and the load is not tried again because the flag
        // is already set.
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    /**
     * Called when the download is done to clean up any resources.
     */
    @Override
    protected void cleanUp() {
        // The download's current state is stored before the folio is reset with this operation's
        // key.
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean deferred) throws OperationException {
        super.triggerCompletion(deferred);


        // A cancellation is tracked only after the base class has completed the operation.
        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        // The row is deleted when completion is deferred, when the state is anything but FAILED,
        // or when the failure is terminal. A non-terminal failure keeps the row, so the download
        // can be resumed later.
        if (deferred ||
                getState() != OperationState.FAILED ||
                isFailureTerminal()) {
            //failures aren't considered "complete" unless they are terminal
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Called to initiate a download of a {@link Section} once pre-download work is complete.
     *
     * @param section the {@link Section} that needs to be downloaded.
     */
    protected abstract void downloadSection(Section section);

    /**
     * Ensures that the {@link #_sectionQueue} is initialized and returns it.
     *
     * @return the {@link #_sectionQueue}
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        // Every access goes through the one-time load, so a download restored from the database
        // sees its persisted sections before anything reads or changes the queue.
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    /**
     * Ensures that the {@link #_activeSections} is initialized and returns it.
     *
     * @return the {@link #_activeSections}
     */
    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Returns the {@link Dao} for this download's peer.
     *
     * @return the Dao for the peer type
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Called by the done handler that {@link #watchOperation(Section)} adds, when the {@link BaseSectionDownload} issues its done call.
     *
     * @param operation the done {@link BaseSectionDownload}
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

    /**
     * Determines if a section needs to be downloaded.
     *
     * @param section The section to check if it needs to be downloaded
     * @return True if download should include this section.
     * False if download should not include this section.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    /**
     * Whether the section's bytes count as downloaded before this download starts.
     */
    protected boolean isAlreadyDownloaded(Section section) {
        // By default an installed section counts in full toward bytes downloaded. resetProgress
        // applies this to every section of the folio.
        return section.isInstalled();
    }

    /**
     * Loads the persisted section queue and active sections
     */
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                try {
                    // A null or empty string leaves both collections empty. Otherwise the queue is
                    // read first and then the active sections, matching the write order in
                    // persist, with a Queryable that looks sections up through Section's DAO.
                    if (_serializedPersistenceData != null &&
                            _serializedPersistenceData.length() > 0) {
                        byte[] bytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                        Queryable<Section> sectionQueryable =
                                new Queryable<Section>() {
                                    @Override
                                    public Section queryForId(String id) throws SQLException {
                                        return Section.getDao().queryForId(id);
                                    }
                                };
                        _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue, sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(ois, _activeSections, sectionQueryable);
                        ois.close();
                    }
                } catch (IOException e) {
                    // A read failure is logged and keeps whatever entries were already read. The
                    // flag stays set, so the load is not retried.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    /**
     * @return the magazine title, product id and issue id of the folio
     */
    public String getFolioName() {
        // The three folio fields are joined with ': ' between them.
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }

    /* Private Methods
   *******************************************************/

    private void acquireWifiLock() {
        // No lock is taken when there is no application context or no Wi-Fi service.
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the download runs, and the lock's tag
        // is the name of the DOWNLOAD log category.
        Context appContext = MainApplication.getAppContext();
        if (appContext != null) {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                // Each call creates a new lock object and stores it in _wifiLock, replacing any
                // earlier one.
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        // Only a held lock is released, since WifiLock.release on a reference-counted lock that is
        // not held throws.
        if (_wifiLock != null &&
                _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException,
            SectionDownloadException, PausedException, InterruptedException, IOException {
        Long totalRequestedSize = null;

        /*
         * Check the state now before doing expensive network work.
         */
        checkForInterruption(true);

        /*
         * Task to verify download is allowed, runs in the background
         */
        final FutureTask<Boolean> canDownloadFuture = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });
        /*
         * Task to verify an entitlement for the given folio, runs in the background
         */
        final FutureTask<EntitlementVerificationResponse> verifyEntitlementFuture = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
            @Override
            public EntitlementVerificationResponse call() throws Exception {
                return _distributionService.verifyEntitlement(_getFolio());
            }
        });
        /*
         * Task to verify the storage needed for the folio, runs in the background
         */
        final FutureTask<FolioDownloadException> storageVerificationFuture = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
            @Override
            public FolioDownloadException call() throws Exception {
                FolioDownloadException errorToReturn = null;
                // The storage task returns its error instead of throwing it, so preDownload can
                // rethrow it as it is rather than receive it wrapped in an ExecutionException.
                if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                    errorToReturn = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED, "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion() + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    errorToReturn = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
                } else if (MainApplication.getAppContext().getExternalFilesDir(null) == null) {
                    errorToReturn = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
                } else {
                    // The parent of the folio root is where content is extracted, and the parent
                    // of the temp file is where the download lands. Each one is measured on its
                    // own.
                    final StatFs folioDirStat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                    final StatFs tmpDirStat = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());
                    long folioDirAvailableBlocksLong;
                    long folioDirBlockSizeLong;
                    long tmpDirAvailableBlocksLong;
                    long tmpDirBlockSizeLong;
                    // Before API 18 only the int-returning StatFs methods exist, so their values
                    // are widened to long.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        folioDirAvailableBlocksLong = folioDirStat.getAvailableBlocks();
                        folioDirBlockSizeLong = folioDirStat.getBlockSize();
                        tmpDirAvailableBlocksLong = tmpDirStat.getAvailableBlocks();
                        tmpDirBlockSizeLong = tmpDirStat.getBlockSize();

                    }else {
                        folioDirAvailableBlocksLong = folioDirStat.getAvailableBlocksLong();
                        folioDirBlockSizeLong = folioDirStat.getBlockSizeLong();
                        tmpDirAvailableBlocksLong = tmpDirStat.getAvailableBlocksLong();
                        tmpDirBlockSizeLong = tmpDirStat.getBlockSizeLong();
                    }
                    // Equal free-block counts for the two directories are taken to mean one
                    // partition, which must then hold the download and the uncompressed content
                    // together. Example: a 100 MB download with 300 MB uncompressed needs 400 MB
                    // free there. On separate partitions, the temp directory needs 100 MB and the
                    // folio directory 300 MB.
                    if (folioDirAvailableBlocksLong == tmpDirAvailableBlocksLong) { // same partition
                        long spaceRequired = _getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize();
                        long spaceAvailable = folioDirAvailableBlocksLong * folioDirBlockSizeLong;
                        if (spaceAvailable < spaceRequired) {
                            errorToReturn = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                        }
                    } else { // different partitions
                        long downloadSpaceAvailable = tmpDirAvailableBlocksLong * tmpDirBlockSizeLong;
                        long extractionSpaceAvailable = folioDirAvailableBlocksLong * folioDirBlockSizeLong;
                        if (downloadSpaceAvailable < _getFolio().getDownloadSize() || extractionSpaceAvailable < _getFolio().calculateUncompressedSize()) {
                            errorToReturn = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                        }
                    }
                }
                return errorToReturn;
            }
        });
        /*
         * The folio's manifest needs to be retrieved first so the new download size is known
         */
        FutureTask<FolioDescriptor> manifestFuture = getManifestFuture();
        /*
         * The metadata is needed as well, so it is retrieved at the same time.
         */
        final FutureTask<FolioDescriptor> metadataFuture = getMetadataFuture();

        /*
         * All the folioDescriptor futures are run in the background.
         */
        _executor.execute(verifyEntitlementFuture);
        // Entitlement, download permission, manifest and metadata are requested in parallel. The
        // storage task starts later, because it needs the sizes that the entitlement descriptor
        // brings into the folio.
        _executor.execute(canDownloadFuture);
        _executor.execute(manifestFuture);
        _executor.execute(metadataFuture);
        try {
            /*
             * Waits (blocks calling thread) until the download allowed call returns.
             */
            boolean canDownload = canDownloadFuture.get();
            if (!canDownload) {
                // A false answer from verifyDownloadAllowed ends the download before any other
                // result is used.
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
            }
            checkForInterruption(true);

            /*
             * Waits (blocks calling thread) until the entitlement call returns.
             */
            _er = verifyEntitlementFuture.get();
            checkForInterruption(true);
            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            }
            // The entitlement descriptor updates the folio before the storage check, so the sizes
            // checked there come from it.
            _getFolio().updateWith(_key, _er.folioDescriptor);

            _executor.execute(storageVerificationFuture);
            checkForInterruption(true);
            FolioDownloadException storageException = storageVerificationFuture.get();
            if (storageException != null) {
                throw storageException;
            }
            checkForInterruption(true);

            // sum total of request sections
            totalRequestedSize = 0L;
            // The queued sections' sizes are used only when no requested total exists yet, so
            // sizes already added through addSection are not counted twice. Example: queued
            // sections of 3000000 and 2000000 bytes give 5000000 when the current total is 0. The
            // total size is set from the folio in any case.
            for (Section section : _getSectionQueue()) {
                totalRequestedSize += section.getDownloadSize();
            }
            updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(), getProgress().getTotalRequestedBytes() <= 0 ?
                    totalRequestedSize : null, null, null, null, FolioDownloadProgress.State.METADATA));
            // Start or resume is tracked only after the permission, entitlement and storage checks
            // have passed.
            trackStartResume();
            FolioDescriptor descriptor = manifestFuture.get();
            checkForInterruption(true);
            // A null descriptor is also a failure. It is tracked here because the background task
            // tracks only the exceptions it throws itself.
            if (descriptor == null) {
                ManifestRetrievalFailedException exceptionToThrow = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(exceptionToThrow);
                throw exceptionToThrow;
            } else {
                _getFolio().updateWith(_key, descriptor);
            }

            checkForInterruption(true);
            /*
             * Metadata is needed for the sections, so wait until this finishes before continuing.
             */
            descriptor = metadataFuture.get();
            checkForInterruption(true);
            if (descriptor == null) {
                MetadataRetrievalFailedException exceptionToThrow = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(exceptionToThrow);
                throw exceptionToThrow;
            } else {
                _getFolio().updateWith(_key, descriptor);
            }
        } catch (ExecutionException e) {
            // Exceptions from the background tasks arrive wrapped. The three kinds this method
            // declares are rethrown as they are; anything else, including a failure of the
            // permission or entitlement call, becomes a FolioDownloadException with UNKNOWN_ERROR.
            Throwable cause = e.getCause();
            if (cause instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) cause;
            } else if (cause instanceof ManifestRetrievalFailedException) {
                throw (ManifestRetrievalFailedException) cause;
            } else if (cause instanceof MetadataRetrievalFailedException) {
                throw (MetadataRetrievalFailedException) cause;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
                throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, "Unexpected pre-download exception: " + cause);
            }
        }
        // A last interruption check runs before the folio's descriptor changes are stored on the
        // executor and pre-download is marked complete.
        checkForInterruption(true);

        /*
         * This update will need to be persisted, so do that.
         */
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });
        preDownloadExtra();
    }

    /**
     * Pre-download counts as complete only once _preDownloadComplete is set, which this default
     * does after moving the state to DOWNLOADING.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * Both descriptor tasks track their own failures before rethrowing, so preDownload, which only
     * unwraps and rethrows the cause, does not track them a second time.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                try {
                    return _distributionService.retrieveManifest(_folio);
                } catch (ManifestRetrievalFailedException ex) {
                    trackFailure(ex);
                    throw ex;
                } catch (IllegalArgumentException ex) {
                    trackFailure(ex);
                    throw ex;
                }
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                try {
                    return _distributionService.retrieveMetadata(_folio);
                } catch (MetadataRetrievalFailedException mrfe) {
                    trackFailure(mrfe);
                    throw mrfe;
                } catch (IllegalArgumentException iae) {
                    trackFailure(iae);
                    throw iae;
                }
            }
        });
    }

    /**
     * Sends the download complete call and marks the folio as installed and viewable.
     */
    protected void postDownload() throws FolioDownloadException {
        // The NONCE state is shown while the entitlement's nonce is sent. A refusal fails the
        // download before the folio is marked installed and viewable.
        updateProgressState(FolioDownloadProgress.State.NONCE);
        if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }
        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();
        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    /**
     * Processes the download queue. Resumes or restarts the active sections if
     * necessary, then starts fresh downloads of new sections.
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);
        // Synchronizing on this keeps two passes from starting section downloads at the same time.
        synchronized (this) {
            if (!_getActiveSections().isEmpty()) {
                for (Section activeSection : _getActiveSections()) {
                    Operation pausedOperation = activeSection.getCurrentStateChangingOperation();
                    //Need to check on the download of the child section. One that is still
                    // running is left to finish: the section holds it as its operation, so a
                    // second download could not be registered.
                    if (pausedOperation == null) {
                        // no operation to resume, so start the section download
                        downloadSection(activeSection);
                    } else if (!pausedOperation.isActive()) {
                        //operation is just paused and needs to be resumed
                        watchOperation(activeSection);
                        pausedOperation.resume();
                    }
                }
            }
            //Only one section is downloaded at a time
            while (_getActiveSections().size() < 1) {
                Section nextSection;
                //Synchronize on queue to make sure there aren't two threads pulling something off at the same time
                synchronized (_getSectionQueue()) {
                    nextSection = _getSectionQueue().poll();
                }
                if (nextSection == null) {
                    //The queue is empty, so wait for more work
                    return;
                } else {
                    // A polled section that is no longer needed is dropped rather than requeued.
                    if (shouldDownloadSection(nextSection)) {
                        _getActiveSections().add(nextSection);
                        // When the section already holds an operation, the handlers are added
                        // before it is resumed, so no progress or done signal from the resumed
                        // operation is missed.
                        Operation pausedOperation = nextSection.getCurrentStateChangingOperation();
                        //Need to check on the download of the child section
                        if (pausedOperation != null) {
                            //operation needs to be resumed
                            watchOperation(nextSection);
                            pausedOperation.resume();
                        } else {
                            //pausedOperation == null.
                            downloadSection(nextSection);
                        }
                    }
                }
            }
        }
        try {
            // The queue and the active section are stored after every pass, even when nothing
            // changed.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    /**
     * Adds the appropiate handlers to the passed in section's operation.
     *
     * @param section
     */
    protected void watchOperation(Section section) {
        // Handlers are added only when the section's operation is a BaseSectionDownload.
        Operation operation = section.getCurrentStateChangingOperation();
        if (operation instanceof BaseSectionDownload) {
            BaseSectionDownload sectionDownload = (BaseSectionDownload) operation;
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * Watches and starts the operation that brings in a section, for {@link #downloadSection(Section)}.
     */
    protected void startSectionOperation(Operation<BaseSectionDownload.Progress> operation, Section section) {
        // Watching before start puts the done handler in place even if the operation finishes at
        // once. A double start is logged and otherwise ignored.
        watchOperation(section);
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected double start of %s", operation);
        }
    }

    private void doMoreWork() {
        synchronized (_workLock) {
            // notify wakes a single waiter, which is enough because doWork is the only code that
            // waits on this lock.
            _workPending = true;
            _workLock.notify();
        }
    }

    private void updateDownloadProgress(DownloadProgress operationProgress) {
        synchronized (_progressLock) {
            // The section's total, downloaded, extracted and validated bytes are written into the
            // folio progress, and no state is passed.
            updateProgress(getProgress().cloneForUpdate(operationProgress.getTotalBytes(),
                    null,
                    operationProgress.getBytesDownloaded(),
                    operationProgress.getBytesExtracted(),
                    operationProgress.getBytesValidated(),
                    null));
        }
    }

    protected void updateProgressState(FolioDownloadProgress.State progressState) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null,
                    null,
                    null,
                    null,
                    null,
                    progressState));
        }
    }

    protected void updateRequestedBytesProgress(long totalRequestedBytes) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, totalRequestedBytes, null, null, null, null));
        }
    }

    private void checkForFailure() throws Throwable {
        if (getState() == OperationState.FAILED) {
            // A FAILED state while this loop is still running was set outside doWork. It is turned
            // into an exception so that doWork stops.
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }
        synchronized (_exceptionLock) {
            // A recorded section error pauses the folio download, which skips user-pause tracking
            // because the error is set. The error is then tracked as recoverable and rethrown to
            // end doWork, and resume clears it later.
            if (_executionException != null) {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    private void resetProgress() {
        // Bytes downloaded are rebuilt from scratch: the partial bytes of the active section's
        // operation plus the full size of every section counted as already downloaded. Example: an
        // active operation at 2000000 bytes and installed sections of 5000000 and 3000000 bytes
        // give 10000000.
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());
        long alreadyDownloaded = 0;
        for (Section section : _getActiveSections()) {
            //make sure this section knows about this folio
            section.associateFolio(_getFolio());
            if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload operation = (BaseSectionDownload) section.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress progressClone = operation.getProgress();
                alreadyDownloaded += progressClone.getBytesDownloaded();
                // The operation's current progress becomes its baseline, so the progress handler
                // later adds only the bytes beyond it.
                _operationProgress.put(operation, progressClone);
            }
        }

        for (Section part : _getFolio().getSections().values()) {
            if (isAlreadyDownloaded(part)) {
                alreadyDownloaded += part.getDownloadSize();
            }
        }
        progress.setBytesDownloaded(alreadyDownloaded);
        setProgress(progress);
    }

    protected void persistIfStarted() {
        // Nothing is stored before the operation has started, so queueing or pausing a download
        // that has not started leaves the database as it is.
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /* Handlers
    *******************************************************/

    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            // Only the change since the last report is added, and a missing baseline counts as
            // zero. Example: a baseline of 400000 bytes, an operation now at 1000000 and a folio
            // total of 7000000 give a new total of 7600000.
            BaseSectionDownload.Progress oldProgress = _operationProgress.get(operation);
            long oldDownloaded = oldProgress == null ? 0 : oldProgress.getBytesDownloaded();
            long oldExtracted = oldProgress == null ? 0 : oldProgress.getBytesExtracted();
            long oldValidated = oldProgress == null ? 0 : oldProgress.getBytesValidated();
            long downloaded = operation.getProgress().getBytesDownloaded() - oldDownloaded;
            long extracted = operation.getProgress().getBytesExtracted() - oldExtracted;
            long validated = operation.getProgress().getBytesValidated() - oldValidated;
            FolioDownloadProgress progress = getProgress().cloneForUpdate(null,
                    null,
                    getProgress().getBytesDownloaded() + downloaded,
                    getProgress().getBytesExtracted() + extracted,
                    getProgress().getBytesValidated() + validated,
                    null);
            // The clone becomes the baseline for the next report.
            _operationProgress.put(operation, operation.getProgress().clone());
            //only report progress while this download is active; the bytes still count otherwise
            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(progress);
            } else {
                setProgress(progress);
            }
        }
    };

    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            // The done handler records any error, detaches both handlers from the finished
            // operation, and wakes doWork last, after the section bookkeeping is settled.
            synchronized (_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }
            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);
            // A non-terminal error keeps the section active, so after resume processQueue resumes
            // or restarts it. Success or a terminal error frees the slot, and a terminal error
            // also puts the section back in the queue.
            if (operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);
                if (_executionException != null) {
                    //there was an exception, so add the section back to the queue
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }

            // The subclass hook runs after the section bookkeeping and before doWork is woken.
            onSectionDownloadDone(operation);

            doMoreWork();
        }
    };


    /* Tracking Methods
    *******************************************************/

    protected void trackPausedByAnotherDownload() {
        // The flag makes the next trackPaused skip its user-pause event, because this pause has
        // already been tracked here.
        _pausedByAnotherDownload = true;
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_PAUSE, _getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD, null);
    }

    /**
     * Performs tracking when the FolioDownload starts or resumes.
     */
    protected void trackStartResume() {
        _pausedByAnotherDownload = false;
        // Bytes already on the device mean an earlier run of this download got under way.
        TrackEventType eventType = (getProgress().getBytesDownloaded() > 0) ? TrackEventType.FOLIO_DOWNLOAD_RESUME : TrackEventType.FOLIO_DOWNLOAD_START;
        _trackerService.trackFolioDownload(eventType, _getFolio(), AnalyticsFolioDownloadPathingState.USER_STARTED, null);
    }

    /**
     * Performs tracking when the FolioDownload completes successfully.
     */
    protected void trackComplete() {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, _getFolio(), AnalyticsFolioDownloadPathingState.COMPLETED, null);
    }

    /**
     * Performs tracking when errors occur. FolioDownload has the potential to recover from certain errors,
     * such as network, so these tracking scenarios are distinct from {@link #trackFailure(Throwable)}.
     *
     * @param throwable The {@link Throwable} responsible for some recoverable error
     */
    protected void trackRecoverableError(Throwable throwable) {
        AnalyticsFolioDownloadErrorType errorType = getAnalyticsErrorType(throwable);
        // The pathing states carry the same labels as the error types.
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, _getFolio(),
                AnalyticsFolioDownloadPathingState.fromString(errorType.toString()), errorType);
    }

    /**
     * Performs tracking when the download fails entirely.
     *
     * @param throwable The {@link Throwable} causing this failure
     */
    protected void trackFailure(Throwable throwable) {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_FAIL, _getFolio(), AnalyticsFolioDownloadPathingState.FAILED, getAnalyticsErrorType(throwable));
    }

    /**
     * Performs tracking when a download is canceled.
     */
    protected void trackCancel() {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_CANCEL, _getFolio(), AnalyticsFolioDownloadPathingState.CANCELLED, null);
    }

    /**
     * Performs tracking when a download is paused.
     */
    protected void trackPaused() {
        // A pause caused by another download is tracked once in trackPausedByAnotherDownload and
        // not again here. Either way the flag is cleared for the next pause.
        if (!_pausedByAnotherDownload) {
            _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_PAUSE, _getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER, null);
        }
        _pausedByAnotherDownload = false;
    }

    /**
     * The kind of error analytics reports for a download failure.
     */
    static AnalyticsFolioDownloadErrorType getAnalyticsErrorType(Throwable throwable) {
        // Any throwable that is not a ViewerException, and any error code not listed below, is
        // reported as VIEWER_ERROR.
        if (!(throwable instanceof ViewerException)) {
            return AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }
        switch (((ViewerException) throwable).getErrorCode()) {
            case NETWORK_UNAVAILABLE:
                return AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
            case NO_FREE_DISK_SPACE:
            case SD_FILESYSTEM_ERROR:
            case EXTERNAL_STORAGE_ERROR:
            case INTERNAL_FILESYSTEM_EXCEPTION:
                return AnalyticsFolioDownloadErrorType.DISK_ERROR;
            case FULFILLMENT_ERROR:
            case ENTITLEMENT_ERROR:
            case ENTITLEMENT_VERIFICATION_FAILED:
            case DOWNLOAD_VERIFICATION_FAILED:
            case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
            case BAD_RESPONSE:
            case UNEXPECTED_CONTENT_TYPE:
            case INVALID_MD5:
                return AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
            default:
                return AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }
    }
}
