package com.syvatro.staug.library.operation;

import com.syvatro.staug.analytics.AnalyticsFolioDownloadErrorType;
import com.syvatro.staug.analytics.AnalyticsFolioDownloadPathingState;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Persisted update of an installed folio to its newer server version: each section with parts to
 * update is brought in by a {@link SectionUpdate}, which replaces the changed parts with new ones
 * and keeps the old ones aside. Once a section update has ended for good, the parts it put aside
 * (and the folders they were moved to) are deleted; after a recoverable failure they are kept for
 * the resumed update.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {
    /**
     * Created lazily on first use and shared by all instances.
     */
    private static Dao<FolioUpdate, String> _dao = null;

    /**
     * Set when {@link StackDownloadManager} pauses this update for another download, so the pause
     * that follows is not tracked as the user's.
     */
    private volatile boolean _pausedByAnotherDownload = false;

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    FolioUpdate() {}

    @Override
    public void postConstruct() {
        // An instance without an id yet is not cached. A cache failure is only logged.
        if (getId() != null) {
            try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return FolioUpdate.getDao();
    }

    @Override
    protected void downloadSection(Section section) {
        SectionUpdate sectionUpdate = _operationFactory.createSectionUpdate(section);
        watchOperation(section);
        try {
            sectionUpdate.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected double start of %s", sectionUpdate);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "Section update %s of %s ended %s", operation.getId(), this, operation.getState());
        if (operation instanceof SectionUpdate
                && (operation.getState() != OperationState.FAILED || operation.isFailureTerminal())) {
            SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
            for (FolioPart<?> orphanedPart : backupInfo.getOrphanedParts()) {
                try {
                    orphanedPart.delete();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete the replaced part [%s]", orphanedPart);
                }
            }
        }
        persistIfStarted();
    }

    /**
     * Only sections with a part to add, replace or remove are updated.
     */
    @Override
    protected boolean shouldDownloadSection(Section section) {
        return section.canUpdate();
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
        TrackEventType eventType = (getProgress().getBytesDownloaded() > 0) ? TrackEventType.FOLIO_DOWNLOAD_RESUME : TrackEventType.FOLIO_DOWNLOAD_START;
        _trackerService.trackFolioDownload(eventType, _getFolio(), AnalyticsFolioDownloadPathingState.USER_STARTED, null);
    }

    @Override
    protected void trackComplete() {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, _getFolio(), AnalyticsFolioDownloadPathingState.COMPLETED, null);
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
        AnalyticsFolioDownloadErrorType errorType = FolioDownload.getAnalyticsErrorType(throwable);
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, _getFolio(),
                AnalyticsFolioDownloadPathingState.fromString(errorType.toString()), errorType);
    }

    @Override
    protected void trackFailure(Throwable throwable) {
        _trackerService.trackFolioDownload(TrackEventType.FOLIO_DOWNLOAD_FAIL, _getFolio(), AnalyticsFolioDownloadPathingState.FAILED,
                FolioDownload.getAnalyticsErrorType(throwable));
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
}
