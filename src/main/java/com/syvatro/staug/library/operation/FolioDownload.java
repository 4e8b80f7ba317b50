package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Section;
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

    public static Dao<FolioDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    /**
     * ORMLite builds instances from stored rows through this no-argument constructor.
     */
    FolioDownload() {}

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
        // A section may be missing. Only a running SectionDownload can reorder its articles, so
        // any other state-changing operation on the section is left alone.
        Operation<?> operation = (section != null) ? section.getCurrentStateChangingOperation() : null;
        if (operation instanceof SectionDownload) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "Prioritizing %s in %s", article, this);
            ((SectionDownload) operation).reprioritizeArticle(article);
        }
    }

    @Override
    protected void downloadSection(Section section) {
        startSectionOperation(_operationFactory.createSectionDownload(section), section);
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "Section download %s of %s ended %s", operation.getId(), this, operation.getState());
        // The queue and the active sections changed, so their stored copy is written again.
        persistIfStarted();
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Installed sections are skipped, so a resumed download queues only the sections still
        // missing.
        return !section.isInstalled();
    }
}
