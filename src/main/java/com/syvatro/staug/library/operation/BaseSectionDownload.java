package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.library.operation.exceptions.OperationException;
import com.syvatro.staug.library.operation.exceptions.SectionDownloadException;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.persistence.Persistable;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base of the operations that bring the parts of one {@link Section} onto the device. It runs a
 * {@link PartDownload} for each queued part, at most {@link #NUM_SIMULTANEOUS_PART_DOWNLOADS} at a
 * time and in {@link com.syvatro.staug.model.vo.DownloadPriority} order, sums their progress into
 * the section's progress, and once every part has been tried fails with all the part failures, or
 * marks the section installed. Pause, resume, cancel and suspend are passed on to the running part
 * downloads. A failure is not terminal: the folio download resumes the section later.
 *
 * @param <T> The type persisted through {@link #getInternalDao()}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct {

    /**
     * Progress of a whole section. Each part download's report adds what changed since that
     * part's previous report.
     */
    public static class Progress extends PartDownload.Progress {
        /**
         * The last progress reported by each part's download.
         */
        static Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        /**
         * The base constructor takes the total first, then the content.
         */
        public Progress(Section section, long totalBytes) {
            super(totalBytes, section);
        }

        /**
         * Keeps this progress's total, which may differ from the section's download size.
         */
        @Override
        public Progress clone() {
            // A copy of a section's progress, so callers can change it and pass it to
            // updateProgress.
            Progress progress = new Progress((Section) _content, _totalBytes);
            progress._bytesDownloaded = _bytesDownloaded;
            progress._bytesValidated = _bytesValidated;
            progress._bytesExtracted = _bytesExtracted;
            return progress;
        }
    }

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Not final: a reprioritized download drops to one part at a time.
     */
    static int NUM_SIMULTANEOUS_PART_DOWNLOADS = 2;

    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Parts still to download, highest priority first. Locked on while it is rebuilt.
     */
    protected final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();

    /**
     * Parts whose download is running. Locked on while iterated or changed.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new HashSet<FolioPart<?>>();

    /**
     * The article to start before any other queued part, once.
     */
    protected Article _prioratizedArticle = null;

    // Filled by part downloads that fail during one run, and cleared at the start of the next.
    private final List<Throwable> _partFailures = new ArrayList<Throwable>();

    private final Object _workLock = new Object();

    // Set by wake before notifying, so a wake that comes before waitForWork starts waiting is not
    // lost.
    private boolean _workPending = false;

    // False for a download read back from the database until the section is loaded. setSection
    // sets it true.
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    // Once true, persist writes nothing and unpersist deletes nothing again.
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @DatabaseField(columnName = "section", foreign = true)
    private Section _section;

    protected BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = false;
    }

    /**
     * Sets the section to download and registers this operation with it.
     */
    public void setSection(Section section) {
        _section = section;
        // Marks the section as loaded, so _getSection never queries over a section set here.
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * A download read back from the database holds only the section's id until the first call
     * loads the section.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            // getAndSet marks the section loaded even if the query throws. The query is tried only
            // once, and on failure the id-only section is kept. queryForId gives null for a
            // missing row, which doWork then rejects.
            if (!_haveLoadedSection.getAndSet(true)) {
                try {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        return _section;
    }

    protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue() {
        return _downloadQueue;
    }

    @Override
    public Progress getProgress() {
        synchronized (_progressLock) {
            // Built lazily, so the progress can be read before the operation has run.
            if (super.getProgress() == null) {
                createQueuesAndProgress();
            }
            return super.getProgress();
        }
    }

    @Override
    protected void doWork() throws Throwable {
        if (_getSection() == null) {
            throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
        }
        // Rebuilt on every run, so parts installed since the last run count as done and are not
        // queued again.
        createQueuesAndProgress();
        preDownloadSection();
        synchronized (_partFailures) {
            // Failures from an earlier run would otherwise fail this one.
            _partFailures.clear();
        }

        while (true) {
            checkForInterruption();
            // Starting parts and testing for the end happen under one lock, so a part download
            // cannot be removed between the two steps.
            synchronized (_activeDownloads) {
                startPartDownloads();
                if (_activeDownloads.isEmpty() && _getDownloadQueue().isEmpty()) {
                    break;
                }
            }
            // Woken when a part download ends, when a part's blocking operation is removed, or on
            // pause, resume, cancel or suspend.
            waitForWork();
        }
        // Checked once more before anything is marked installed.
        checkForInterruption();

        synchronized (_partFailures) {
            if (!_partFailures.isEmpty()) {
                // A failed part is never put back in the queue, so each part is tried once per run
                // and all failures are reported together.
                throw new SectionDownloadException("Failed to download " + _partFailures.size() + " part(s) of " + _getSection(),
                        new ArrayList<Throwable>(_partFailures));
            }
        }
        _getSection().setInstalled(_key, true);
        _getSection().persist();
    }

    /**
     * Builds the queue from the section's parts that are not installed, and the progress, in which
     * installed parts count as done.
     */
    protected void createQueuesAndProgress() {
        long total = 0;
        long done = 0;
        // For example, parts of 100 and 300 bytes with the first installed give a total of 400 and
        // done of 100, and only the second part is queued.
        synchronized (_downloadQueue) {
            _downloadQueue.clear();
            for (FolioPart<?> part : _getSection().getPartsMap().values()) {
                // The part's last report is dropped, so its next report counts in full against the
                // fresh progress.
                Progress._partProgressMap.remove(part);
                total += part.getDownloadSize();
                if (part.isInstalled()) {
                    done += part.getDownloadSize();
                } else {
                    _downloadQueue.add(part);
                }
            }
        }
        Progress progress = new Progress(_getSection(), total);
        // Installed parts count as downloaded, validated and extracted alike.
        progress._bytesDownloaded = done;
        progress._bytesValidated = done;
        progress._bytesExtracted = done;
        updateProgress(progress);
    }

    /**
     * Runs once the queue is built, before the first part starts.
     */
    protected abstract void preDownloadSection();

    /**
     * Called after each part that completed. Nothing needs telling here; subclasses override.
     */
    protected void notifyOthersPartDone() {
    }

    public abstract Dao<T, String> getInternalDao() throws SQLException;

    public void persist() throws SQLException {
        // Nothing is written back once the row has been deleted.
        if (!_unpersisted.get()) {
            getInternalDao().createOrUpdate((T) this);
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet makes the delete run at most once.
        if (!_unpersisted.getAndSet(true)) {
            getInternalDao().delete((T) this);
        }
    }

    @Override
    protected void triggerCompletion(boolean force) throws OperationException {
        super.triggerCompletion(force);
        // A recoverable failure keeps the row, so the section can be resumed after a restart.
        if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    @Override
    public boolean pause() {
        boolean paused = super.pause();
        // Only a pause that took effect is passed on, while resume and suspend are passed on
        // regardless.
        if (paused) {
            for (Operation operation : getActivePartDownloads()) {
                operation.pause();
            }
            // Lets the doWork loop see the new state instead of waiting for the next part to end.
            wake();
        }
        return paused;
    }

    @Override
    public boolean resume() {
        boolean resumed = super.resume();
        for (Operation operation : getActivePartDownloads()) {
            operation.resume();
        }
        wake();
        return resumed;
    }

    @Override
    public boolean cancel() {
        boolean cancelled = super.cancel();
        if (cancelled) {
            for (Operation operation : getActivePartDownloads()) {
                operation.cancel();
            }
            wake();
        }
        return cancelled;
    }

    @Override
    public boolean suspend() {
        boolean suspended = super.suspend();
        for (Operation operation : getActivePartDownloads()) {
            operation.suspend();
        }
        wake();
        return suspended;
    }

    /**
     * Starts queued parts until the limit of simultaneous downloads is reached. A part that another
     * operation still holds goes back to the queue and is tried again once that operation is
     * removed. Called with {@link #_activeDownloads} locked.
     */
    private void startPartDownloads() {
        List<FolioPart<?>> blocked = new ArrayList<FolioPart<?>>();
        synchronized (_downloadQueue) {
            while (_activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS) {
                FolioPart<?> part = null;
                if (_prioratizedArticle != null) {
                    // The prioritized article is tried once and then cleared, even if it was not
                    // in the queue.
                    if (_downloadQueue.remove(_prioratizedArticle)) {
                        part = _prioratizedArticle;
                    }
                    _prioratizedArticle = null;
                }
                if (part == null) {
                    part = _downloadQueue.poll();
                }
                if (part == null) {
                    break;
                }
                // Installed or already running parts drop out of the queue here.
                if (part.isInstalled() || _activeDownloads.contains(part)) {
                    continue;
                }
                if (startPartDownload(part)) {
                    _activeDownloads.add(part);
                } else {
                    blocked.add(part);
                }
            }
            // Blocked parts go back only after the loop; put back sooner, the same part would be
            // polled again at once and the loop would never end.
            _downloadQueue.addAll(blocked);
        }
    }

    /**
     * Starts, or resumes, the download of one part. Returns false when another operation still
     * holds the part.
     */
    private boolean startPartDownload(FolioPart<?> part) {
        Operation current = part.getCurrentStateChangingOperation();
        // An unfinished PartDownload that already exists for the part is adopted instead of
        // starting a second one.
        if (current instanceof PartDownload && !current.isDone()) {
            watchPartDownload((PartDownload) current);
            // Starts a download that never ran, resumes a paused one, leaves a running one alone.
            current.resume();
            return true;
        }
        if (current != null) {
            // The handler is removed after one dispatch. It only wakes doWork so the part is tried
            // again.
            current.getRemovedSignal().addOnce(_blockerRemovedHandler);
            // The holder may have gone before the handler was added.
            if (part.getCurrentStateChangingOperation() != current) {
                wake();
            }
            return false;
        }
        PartDownload download = _operationFactory.createPartDownload(part);
        watchPartDownload(download);
        try {
            download.start(_executor);
        } catch (Operation.DoubleStartException e) {
            // Only logged; the part still counts as active, since the download is watched and will
            // be removed through its signal.
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected double start of %s", download);
        }
        return true;
    }

    private void watchPartDownload(PartDownload download) {
        // Both handlers are taken off again in _partRemovedHandler.
        download.getProgressSignal().add(_partProgressHandler);
        download.getRemovedSignal().add(_partRemovedHandler);
    }

    private List<Operation> getActivePartDownloads() {
        List<Operation> operations = new ArrayList<Operation>();
        synchronized (_activeDownloads) {
            for (FolioPart<?> part : _activeDownloads) {
                // The operations are copied out, so pause, cancel and the rest run on them without
                // _activeDownloads locked.
                Operation operation = part.getCurrentStateChangingOperation();
                if (operation instanceof PartDownload) {
                    operations.add(operation);
                }
            }
        }
        return operations;
    }

    private void wake() {
        synchronized (_workLock) {
            _workPending = true;
            _workLock.notifyAll();
        }
    }

    private void waitForWork() throws InterruptedException {
        synchronized (_workLock) {
            while (!_workPending) {
                _workLock.wait();
            }
            // Several wakes before this point merge into one pass of the loop.
            _workPending = false;
        }
    }

    /* Handlers
    *******************************************************/

    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            FolioPart<?> part = ((PartDownload) operation).getPart();
            // Cloned, so the stored baseline does not change when the part download updates its
            // own progress.
            PartDownload.Progress partProgress = operation.getProgress().clone();
            synchronized (_progressLock) {
                PartDownload.Progress last = Progress._partProgressMap.put(part, partProgress);
                Progress progress = getProgress().clone();
                // Only the change since the part's last report is added. For example, a last
                // report of 40 bytes and a new one of 100 add 60.
                progress._bytesDownloaded += partProgress.getBytesDownloaded() - (last == null ? 0 : last.getBytesDownloaded());
                progress._bytesValidated += partProgress.getBytesValidated() - (last == null ? 0 : last.getBytesValidated());
                progress._bytesExtracted += partProgress.getBytesExtracted() - (last == null ? 0 : last.getBytesExtracted());
                updateProgress(progress);
            }
        }
    };

    /**
     * A part download has ended: it completed, failed, or was cancelled or suspended.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partRemovedHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            operation.getProgressSignal().remove(_partProgressHandler);
            operation.getRemovedSignal().remove(this);
            synchronized (_activeDownloads) {
                _activeDownloads.remove(((PartDownload) operation).getPart());
            }
            // A failed part is not queued again; doWork throws once nothing is active or queued.
            if (operation.getState() == OperationState.FAILED) {
                synchronized (_partFailures) {
                    _partFailures.add(operation.getThrowable());
                }
            } else if (operation.getState() == OperationState.COMPLETED) {
                notifyOthersPartDone();
            } else {
                // A cancelled or suspended part goes back in the queue, unless a reprioritization
                // has put it there already.
                synchronized (_downloadQueue) {
                    if (!_downloadQueue.contains(((PartDownload) operation).getPart())) {
                        _downloadQueue.add(((PartDownload) operation).getPart());
                    }
                }
            }
            wake();
        }
    };

    private final Signal.Handler _blockerRemovedHandler = new Signal.Handler() {
        @Override
        public void onDispatch(Object operation) {
            wake();
        }
    };
}
