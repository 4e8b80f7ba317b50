package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.Section;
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

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    /**
     * ORMLite builds instances from stored rows through this no-argument constructor.
     */
    FolioUpdate() {}

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return FolioUpdate.getDao();
    }

    @Override
    protected void downloadSection(Section section) {
        startSectionOperation(_operationFactory.createSectionUpdate(section), section);
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "Section update %s of %s ended %s", operation.getId(), this, operation.getState());
        // Completed, cancelled and any other non-FAILED state count as ended for good. Only a
        // SectionUpdate has backup info; other operations leave nothing to delete.
        if (operation instanceof SectionUpdate
                && (operation.getState() != OperationState.FAILED || operation.isFailureTerminal())) {
            SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
            for (FolioPart<?> orphanedPart : backupInfo.getOrphanedParts()) {
                // A part that cannot be deleted is logged and skipped. The other parts are still
                // deleted, and the update is still persisted.
                try {
                    orphanedPart.delete();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete the replaced part [%s]", orphanedPart);
                }
            }
        }
        // Persisted on every outcome, including when the backup is kept for a resume.
        persistIfStarted();
    }

    /**
     * An update brings installed sections in again; each {@link SectionUpdate} counts the parts it
     * keeps in its own progress.
     */
    @Override
    protected boolean isAlreadyDownloaded(Section section) {
        return false;
    }

    /**
     * Only sections with a part to add, replace or remove are updated.
     */
    @Override
    protected boolean shouldDownloadSection(Section section) {
        return section.canUpdate();
    }
}
