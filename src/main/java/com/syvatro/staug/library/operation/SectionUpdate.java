/*
 * Persisted section download that updates an installed section. In the ACTIVE state,
 * createQueuesAndProgress compares each part with the server. It orphans parts the server dropped
 * or that need replacing, creates replacements through the FolioFactory, queues them and seeds
 * progress with bytes already in place. The orphaned and new part lists are serialized into one
 * column on persist and decoded lazily on first access, so every read goes through the private
 * getters. OtherFolioPart directories being replaced are first renamed with a TEMP_BACKUP suffix.
 */
package com.syvatro.staug.library.operation;

import android.util.Base64;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.OtherFolioPart;
import com.syvatro.staug.model.vo.ArticleInstallationDescriptor;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.syvatro.staug.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {
    @Inject FolioFactory _folioFactory;

    /**
     * Created on the first getDao call and shared by every instance.
     */
    private static Dao<SectionUpdate, String> _dao = null;
    private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
    private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();
    /**
     * Guards loadSerializedData so that the column is decoded at most once per instance.
     */
    private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

    /**
     * Base64 text holding the orphaned list followed by the new list, as read back by
     * loadSerializedData.
     */
    @DatabaseField(columnName = "serializedUpdatedParts")
    protected String _serializedUpdatedParts;

    public static Dao<SectionUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }

        return _dao;
    }

    /**
     * Package-private, so instances come from the injection adapter's get or from the DAO.
     */
    SectionUpdate() {}

    @Override
    public void postConstruct() {
        // Only instances with an id are put into the DAO object cache. A cache failure is logged
        // and construction continues.
        if (getId() != null) {
            try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(SectionUpdate.class,
                        getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a SectionUpdate to the database cache", e);
            }
        }

        super.postConstruct();
    }

    @Override
    public void persist() throws SQLException {
        // The getters load previously persisted lists before the check. Earlier data is therefore
        // re-serialized with any additions instead of being replaced. When both lists are empty,
        // the column is left unchanged.
        if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
            DpsLog.d(DpsLogCategory.DOWNLOAD,
                    "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
            // Index 0 holds the orphaned parts and index 1 the new parts. This order must match
            // the two reads in loadSerializedData.
            ArrayList<ArrayList<FolioPart<?>>> toSerialize = new ArrayList<ArrayList<FolioPart<?>>>(
                    2);
            toSerialize.add(0, _getOrphanedParts());
            toSerialize.add(1, _getNewParts());

            try {
                _serializedUpdatedParts = _persistenceUtils
                        .writeObjectCollectionsForPersistence(toSerialize);
            } catch (IOException e) {
                DpsLog.e(
                        DpsLogCategory.DOWNLOAD,
                        e,
                        "There was a problem serializing the FolioPart collections for sectionupdate [%s]",
                        this);
            }
        }

        super.persist();
    }

    public SectionBackupInfo getSectionBackupInfo() {
        // The info object holds the live lists, not copies, so later additions show through it.
        return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
        return SectionUpdate.getDao();
    }

    @Override
    protected void createQueuesAndProgress() {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s",
                getState().toString());

        // Outside the ACTIVE state the base class builds the queues and progress unchanged.
        if (getState() != OperationState.ACTIVE) {
            // setup the wrappers to normal
            super.createQueuesAndProgress();
        } else {

            // create progress
            long total = 0;
            long downloaded = 0;
            long validated = 0;
            long extracted = 0;
            SignalingMap partsMap = getSection().getPartsMap();

            // The part scan, orphaning, insertion and sort all run under the queue lock.
            synchronized (_downloadQueue) {
                ArrayList<FolioPart<?>> toOrphan = new ArrayList<FolioPart<?>>();
                ArrayList<FolioPart<?>> toInsert = new ArrayList<FolioPart<?>>();

                // this is content side code so count in bytes
                for (FolioPart p : (Collection<FolioPart>) partsMap.values()) {

                    // parts without a server version (-1) are no longer part of
                    // the section and get orphaned
                    if (p.getCurrentServerVersion() != -1) {
                        // total counts only parts the server still lists. Orphaned parts add
                        // nothing.
                        total += p.getDownloadSize();

                        // Up-to-date installed parts count as fully downloaded, validated and
                        // extracted. With parts of 100 and 300 bytes where only the first is
                        // current, total is 400 and each other counter is 100.
                        if (p.isInstalled() && !p.canUpdate()) {
                            downloaded += p.getDownloadSize();
                            validated += p.getDownloadSize();
                            extracted += p.getDownloadSize();
                        } else if (p.getInstalledVersion() > -1) {
                            Progress._partProgressMap.remove(p);

                            FolioPart folioPart = null;

                            ArticleInstallationDescriptor descriptor = p
                                    .createArticleInstallationDescriptor(false);

                            if (p instanceof Article) {
                                folioPart = _folioFactory.createArticle(descriptor, _getSection()
                                        .getFolio());
                            } else if (p instanceof OtherFolioPart) {
                                // The old directory is renamed before the factory creates the
                                // replacement part.
                                backupOtherFolioPartDir(p);
                                folioPart = _folioFactory.createOtherFolioPart(descriptor,
                                        _getSection().getFolio());
                            }

                            DpsLog.d(DpsLogCategory.DOWNLOAD,
                                    "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
                                    p.getLocalStorageId(), folioPart.getLocalStorageId());
                            toOrphan.add(p);
                            toInsert.add(folioPart);
                        } else {
                            // A part that was never installed is kept and simply queued.
                            toInsert.add(p);
                        }
                    } else {
                        toOrphan.add(p);
                    }
                }

                // Each orphaned part is marked, saved and dropped from the progress map. A failed
                // save is logged and the loop goes on.
                for (FolioPart p : toOrphan) {
                    p.orphan();
                    try {
                        p.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(p);
                }
                _getOrphanedParts().addAll(toOrphan);

                for (FolioPart p : toInsert) {
                    p.associateSection(_getSection(), true);
                    p.associateFolio(_getSection().getFolio());

                    // A part already queued or actively downloading is not added a second time,
                    // but it is still saved and listed as new.
                    if (!_getDownloadQueue().contains(p) && !_activeDownloads.contains(p)) {
                        _getDownloadQueue().add(p);
                    }
                    try {
                        p.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(p);
                }
                _getNewParts().addAll(toInsert);

                // Re-sorts the folio's articles by index, honouring right binding, after
                // replacements were made.
                Collections.sort(_getSection().getFolio().getArticles(),
                        new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
            }

            // Progress starts from the byte counts gathered above rather than from zero.
            Progress progress = new Progress(_getSection(), total);
            progress._bytesDownloaded = downloaded;
            progress._bytesValidated = validated;
            progress._bytesExtracted = extracted;

            updateProgress(progress);
        }
    }

    @Override
    protected void preDownloadSection() {
        try {
            persist();
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD,
                    "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }

    private ArrayList<FolioPart<?>> _getOrphanedParts() {
        loadSerializedData();
        return _orphanedParts;
    }

    private ArrayList<FolioPart<?>> _getNewParts() {
        loadSerializedData();
        return _newParts;
    }

    private void loadSerializedData() {
        // The flag is set before decoding, so a failed or partial load is never retried for this
        // instance.
        synchronized (_haveLoadedSerializedData) {
            if (!_haveLoadedSerializedData.getAndSet(true)) {

                try {
                    // only load the persisted lists if nothing has been put in
                    // them yet
                    synchronized (_orphanedParts) {
                        synchronized (_newParts) {
                            // Decodes only when the column holds text and both lists are still
                            // empty, so parts already present are never mixed with persisted ones.
                            if ((_serializedUpdatedParts != null && _serializedUpdatedParts
                                    .length() > 0) && _orphanedParts.size() == 0
                                    && _newParts.size() == 0) {
                                byte[] bytes = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
                                ObjectInputStream ois = new ObjectInputStream(
                                        new ByteArrayInputStream(bytes));
                                // Maps each stored id back to a part through FolioPart.queryForId.
                                Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                                    @Override
                                    public FolioPart<?> queryForId(String id) throws SQLException {
                                        return FolioPart.queryForId(id);
                                    }
                                };
                                // Orphaned parts are read first and new parts second, matching the
                                // write order in persist.
                                _persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts,
                                        queryable);
                                _persistenceUtils.readPersistedObjectCollection(ois, _newParts,
                                        queryable);
                                ois.close();
                            }
                        }
                    }
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e,
                            "Unable to read persisted data for sectionupdate [%s]", this);
                } catch (IOException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e,
                            "Unable to read persisted data for sectionupdate [%s]", this);
                }
            }
        }
    }

    /**
     * Acts only on an OtherFolioPart whose root is an existing directory. A root of /a/part is
     * renamed to /a/partTEMP_BACKUP, and on success the part's root is pointed at the renamed
     * directory under _key. Any failure is logged and leaves the root unchanged.
     */
    private void backupOtherFolioPartDir(FolioPart<?> fp) {
        if (fp instanceof OtherFolioPart) {
            File oldFile = fp.getRoot();
            if (oldFile != null) {
                boolean isDirectory = false;
                try {
                    isDirectory = oldFile.isDirectory();
                } catch (SecurityException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD,
                            "rename file [%s] to new file failed because of SecurityException",
                            oldFile.getAbsolutePath());
                    return;
                }
                if (isDirectory) {
                    try {
                        File newFile = new File(oldFile.getAbsolutePath() + "TEMP_BACKUP");
                        DpsLog.d(DpsLogCategory.DOWNLOAD,
                                "create new directory for non artilce. old filename=%s, new filename=%s",
                                fp.getRoot().getAbsolutePath(), newFile.getAbsolutePath());
                        if (oldFile.renameTo(newFile)) {
                            ((OtherFolioPart) fp).setRoot(_key, newFile);
                        } else {
                            DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed",
                                    newFile.getAbsolutePath());
                        }
                    } catch (SecurityException e) {
                        DpsLog.w(DpsLogCategory.DOWNLOAD,
                                "rename file [%s] to new file failed because of SecurityException",
                                oldFile.getAbsolutePath());
                    } catch (NullPointerException e) {
                        DpsLog.w(DpsLogCategory.DOWNLOAD,
                                "rename file [%s] to new file failed because of NullPointerException",
                                oldFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Read-only view of the two part lists, sharing them with the SectionUpdate that created it.
     */
    public static class SectionBackupInfo {
        private ArrayList<FolioPart<?>> _orphanedParts;
        private ArrayList<FolioPart<?>> _newParts;

        SectionBackupInfo(ArrayList<FolioPart<?>> oldParts, ArrayList<FolioPart<?>> newParts) {
            _orphanedParts = oldParts;
            _newParts = newParts;
        }

        public ArrayList<FolioPart<?>> getOrphanedParts() {
            return _orphanedParts;
        }

        public ArrayList<FolioPart<?>> getNewParts() {
            return _newParts;
        }
    }
}
