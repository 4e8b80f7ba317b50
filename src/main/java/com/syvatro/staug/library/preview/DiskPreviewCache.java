/*
 * Maps a preview descriptor (folio, orientation, width, height) to a PNG file through a database
 * record, then serves, stores and trims those files. The record reads and writes of all three
 * public methods run under this object's lock, so they are serialised; getPreview decodes outside
 * that lock. A write goes to a new temp file that becomes current only once its record is saved,
 * and the file it replaces is deleted afterwards. Trimming deletes records at once and leaves
 * deleting their files to the background executor.
 */
package com.syvatro.staug.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.persistence.ApplicationOpenHelper;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps previews as PNG files in one directory, with a FolioPreviewRecord per file. A record is
 * only used while its version matches the folio's current preview version for its orientation.
 */
public class DiskPreviewCache implements PreviewCache {

    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    /**
     * Used only by trimCache, to delete the files of dropped records off the calling thread.
     */
    private final BackgroundExecutor _executor;

    public DiskPreviewCache(File directory,
                            RecordManager recordManager,
                            FileUtils fileUtils,
                            StreamFactory streamFactory,
                            BitmapFactory bitmapFactory,
                            BackgroundExecutor executor) {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * Decodes the cached file; the returned reference belongs to the caller.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        // Only the record lookup is locked, so it cannot interleave with cachePreview swapping a
        // record's file; the decode below runs unlocked and does not block writers.
        File file = null;
        synchronized (this) {
            try {
                FolioPreviewRecord record = _recordManager.getRecord(descriptor);
                // A stale version, e.g. record version 3 while the folio now reports 4 for this
                // orientation, leaves file null and the method returns null; a failed lookup does
                // the same.
                if (record != null && record.version == getPreviewVersion(descriptor)) {
                    file = record.cachedImageFile;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Record lookup failed.", descriptor);
            }
        }

        // A record may point at a file that no longer exists; that is treated as a miss rather
        // than passed to the decoder.
        if (file == null || !_fileUtils.pathExists(file.getAbsolutePath())) {
            return null;
        }
        // Checked after the cheap lookups and before the costly decode; Thread.interrupted also
        // clears the interrupt flag, which the thrown exception takes over.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return _bitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Writes the preview unless a current one is on disk already. Runs on the caller's (background)
     * thread.
     */
    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        // Read once so the skip check and the saved record use the same value.
        final int version = getPreviewVersion(descriptor);
        File newFile = null;
        try {
            FolioPreviewRecord record = _recordManager.getRecord(descriptor);
            // Skips only when the record is current and its file still exists; a record whose file
            // is missing is rewritten in place.
            if (record != null && record.version == version && record.cachedImageFile != null
                    && _fileUtils.pathExists(record.cachedImageFile.getAbsolutePath())) {
                return;
            }

            // A fresh temp name is used instead of overwriting the old file, so a path already
            // handed out by getPreview stays readable until the record points elsewhere.
            newFile = _fileUtils.createTempFile("preview", ".png", _directory);
            OutputStream outputStream = _streamFactory.createFileOutputStream(newFile, false);
            boolean written;
            try {
                // compress reports failure by returning false rather than throwing; the stream is
                // closed either way before that result is checked.
                written = bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } finally {
                outputStream.close();
            }
            if (!written) {
                throw new IOException("Bitmap could not be compressed to " + newFile);
            }

            // Only a new record gets its key columns set; an existing one already matches these
            // four values, because getRecord found it by them.
            if (record == null) {
                record = new FolioPreviewRecord();
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
            }
            final File oldFile = record.cachedImageFile;
            record.version = version;
            record.cachedImageFile = newFile;
            _recordManager.save(record);
            // Cleared once the record owns the file, so the finally block keeps it.
            newFile = null;

            // The replaced file is deleted only after the save succeeds; if save throws, the
            // stored record still points at the old file and the new one is removed in finally.
            if (oldFile != null) {
                oldFile.delete();
            }
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Cached to %s.", descriptor, record.cachedImageFile);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Record update failed.", descriptor);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Write failed.", descriptor);
        } finally {
            // Still set only when no record points at the file.
            if (newFile != null) {
                newFile.delete();
            }
        }
    }

    /**
     * Drops the records of other folios at once; their files are deleted on the executor.
     */
    @Override
    public synchronized void trimCache(List<Folio> foliosToKeep) throws InterruptedException {
        Set<String> folioIdsToKeep = new HashSet<String>();
        for (Folio folio : new ArrayList<Folio>(foliosToKeep)) {
            folioIdsToKeep.add(folio.getId());
        }

        try {
            final List<FolioPreviewRecord> trimmedRecords = new ArrayList<FolioPreviewRecord>();
            // Records are matched by folio id alone, so every orientation and size of a dropped
            // folio goes.
            for (FolioPreviewRecord record : _recordManager.getAllRecords()) {
                if (!folioIdsToKeep.contains(record.folioId)) {
                    trimmedRecords.add(record);
                }
            }
            // An interrupt here leaves without deleting anything.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (trimmedRecords.isEmpty()) {
                return;
            }

            // Records are deleted before their files are scheduled; the list is final so the task
            // can read it after this method returns.
            _recordManager.delete(trimmedRecords);
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] Trimmed %d previews.", trimmedRecords.size());
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (FolioPreviewRecord record : trimmedRecords) {
                        if (record.cachedImageFile != null) {
                            record.cachedImageFile.delete();
                        }
                    }
                }
            });
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Trim failed.");
        }
    }

    /**
     * Any orientation other than LANDSCAPE uses the portrait version.
     */
    private static int getPreviewVersion(PreviewDescriptor descriptor) {
        return descriptor.orientation == Orientation.LANDSCAPE
                ? descriptor.folio.getLandscapePreviewVersion()
                : descriptor.folio.getPortraitPreviewVersion();
    }

    /**
     * Reads and writes the FolioPreviewRecord table, which it creates on first use (the open
     * helper creates no tables).
     */
    public static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        public RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * Matches on all four descriptor values and returns the first hit, or null when none
         * matches.
         */
        FolioPreviewRecord getRecord(PreviewDescriptor descriptor) throws SQLException {
            return getDao().queryBuilder().where()
                    .eq("folioId", descriptor.folio.getId())
                    .and().eq("orientation", descriptor.orientation)
                    .and().eq("width", descriptor.dimensions.width)
                    .and().eq("height", descriptor.dimensions.height)
                    .queryForFirst();
        }

        List<FolioPreviewRecord> getAllRecords() throws SQLException {
            return getDao().queryForAll();
        }

        void save(FolioPreviewRecord record) throws SQLException {
            // Inserts or updates depending on whether the record's id is already stored.
            getDao().createOrUpdate(record);
        }

        void delete(Collection<FolioPreviewRecord> records) throws SQLException {
            getDao().delete(records);
        }

        /**
         * Synchronized so two threads cannot both create the table and the DAO; after the first
         * call the cached DAO is returned.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                ConnectionSource connectionSource = _helper.getConnectionSource();
                TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
                _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
            }
            return _dao;
        }
    }
}
