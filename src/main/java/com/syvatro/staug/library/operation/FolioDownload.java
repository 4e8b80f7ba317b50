package com.syvatro.staug.library.operation;

import com.syvatro.staug.ViewerException;
import com.syvatro.staug.analytics.AnalyticsFolioDownloadErrorType;
import com.syvatro.staug.analytics.AnalyticsFolioDownloadPathingState;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Persisted download of a folio: each queued section is brought in by a {@link SectionDownload}.
 * An article the reader waits for can be moved to the front of its section's queue.
 */
@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {
    /**
     * Created lazily on first use and shared by all instances.
     */
    private static Dao<FolioDownload, String> _dao = null;

    /**
     * Set when {@link StackDownloadManager} pauses this download for another one, so the pause that
     * follows is not tracked as the user's.
     */
    private volatile boolean _pausedByAnotherDownload = false;

    public static Dao<FolioDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    FolioDownload() {}

    @Override
    public void postConstruct() {
        // An instance without an id yet is not cached. A cache failure is only logged.
        if (getId() != null) {
            try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        return FolioDownload.getDao();
    }

    /**
     * Moves the article to the front of the running download of its section. Nothing happens when
     * that section is not being downloaded.
     */
    public void prioritizeArticle(Article article) {
        Section section = article.getSection();
        Operation<?> operation = (section != null) ? section.getCurrentStateChangingOperation() : null;
        if (operation instanceof SectionDownload) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "Prioritizing %s in %s", article, this);
            ((SectionDownload) operation).reprioritizeArticle(article);
        }
    }

    @Override
    protected void downloadSection(Section section) {
        SectionDownload sectionDownload = _operationFactory.createSectionDownload(section);
        watchOperation(section);
        try {
            sectionDownload.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected double start of %s", sectionDownload);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "Section download %s of %s ended %s", operation.getId(), this, operation.getState());
        // The queue and the active sections changed, so their stored copy is written again.
        persistIfStarted();
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        return !section.isInstalled();
    }

    /* Tracking
    *******************************************************/

    @Override
    protected void trackPausedByAnotherDownload() {
        _pausedByAnotherDownload = true;
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_PAUSE, _getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD, null);
    }

    @Override
    protected void trackStartResume() {
        _pausedByAnotherDownload = false;
        // Bytes already on the device mean an earlier run of this download got under way.
        TrackEventType eventType = (getProgress().getBytesDownloaded() > 0) ? TrackEventType.FOLIO_DOWNLOAD_RESUME : TrackEventType.FOLIO_DOWNLOAD_START;
        _trackerService.trackFolioDownload(eventType, _getFolio(), AnalyticsFolioDownloadPathingState.USER_STARTED, null);
    }

    @Override
    protected void trackComplete() {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, _getFolio(), AnalyticsFolioDownloadPathingState.COMPLETED, null);
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
        AnalyticsFolioDownloadErrorType errorType = getAnalyticsErrorType(throwable);
        // The pathing states carry the same labels as the error types.
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, _getFolio(),
                AnalyticsFolioDownloadPathingState.fromString(errorType.toString()), errorType);
    }

    @Override
    protected void trackFailure(Throwable throwable) {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_FAIL, _getFolio(), AnalyticsFolioDownloadPathingState.FAILED, getAnalyticsErrorType(throwable));
    }

    @Override
    protected void trackCancel() {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_CANCEL, _getFolio(), AnalyticsFolioDownloadPathingState.CANCELLED, null);
    }

    @Override
    protected void trackPaused() {
        if (!_pausedByAnotherDownload) {
            _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_PAUSE, _getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER, null);
        }
        _pausedByAnotherDownload = false;
    }

    /**
     * The kind of error analytics reports for a download failure.
     */
    static AnalyticsFolioDownloadErrorType getAnalyticsErrorType(Throwable throwable) {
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
