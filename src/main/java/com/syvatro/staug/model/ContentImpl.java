/*
 * Base state for installable content. It keeps server and installed versions, an installed flag,
 * temp and root files, and the operations running on the object, and stores them through ORMLite
 * via getInternalDao. Version, installed and operation changes are reported as lists of
 * PropertyChange on _changedSignal. A read-write lock guards the fields. Mutators snapshot the
 * derived canDownload, canArchive and canUpdate values with getCalculatedPropertyValues before
 * changing anything, then add events for any that flipped through getCalculatedChanges. The
 * key-checked setters accept only the current ModificationKey, which registerOperation hands to a
 * state-changing operation and operationComplete replaces. postConstruct must run before any
 * dispatching mutation, since it creates the signal.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.signal.collection.SignalingHashMap;
import com.syvatro.staug.signal.collection.SignalingMap;
import com.syvatro.staug.utils.ModificationKey;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * All {@link Content} objects extend from this class
 */

abstract public class ContentImpl<T> implements Content<T>, PostConstruct {
    /**
     * A token type whose only use here is to select the constructor that creates a brand-new
     * object, as opposed to the one used when loading from the database.
     */
    static protected class NewInstanceKey { }
    static public final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    /**
     * Identity token checked by validateKey with ==. It is handed to the state-changing operation
     * in registerOperation and replaced by a fresh instance in operationComplete, so the key a
     * finished operation holds stops working.
     */
    protected ModificationKey modificationKey = new ModificationKey();

    /**
     * Establish locks
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Both locks come from _lock, so a thread holding the write lock can still take the read lock.
     * This lets mutators call getters such as canDownload while they hold the write lock.
     */
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Keyed by operation id. registerOperation adds entries and operationComplete removes them.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means no known server version. markForDeletion sets it back to -1, and canUpdate treats
     * -1 as nothing to update to.
     */
    @DatabaseField(columnName="currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * -1 means nothing has been installed. canDownload requires -1 here, and canUpdate requires a
     * value above -1.
     */
    @DatabaseField(columnName="installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName="isInstalled")
    protected boolean _isInstalled = false;

    /**
     * Tells whether _currentStateChangingOperation has been resolved. After a database load the
     * foreign column may hold only the operation's id, so the first call to
     * _getCurrentStateChangingOperation loads the full object.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    @DatabaseField(columnName="currentStateChangingOperation", foreign=true)
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * Serialized as a whole into its column; it is created lazily by getTempFile.
     */
    @DatabaseField(columnName="tempFile", dataType=DataType.SERIALIZABLE)
    protected File _tempFile = null;

    /**
     * Serialized as a whole into its column; it is assigned lazily by getRoot.
     */
    @DatabaseField(columnName="localRoot", dataType=DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * This flag is set when this object has been persisted to local storage
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * This flag is set when this has been deleted from local storage.  Once set, the object is no longer saved by
     * {@link #persist()}.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Filled by ContentImpl$$InjectAdapter.injectMembers; it is null until that runs.
     */
    @Inject BackgroundExecutor _executor;

    @Inject PersistenceManager _persistenceManager;

    @Inject SignalFactory _signalFactory;

    /**
     * Created in postConstruct. Every dispatch in this class dereferences it, so a change made
     * before postConstruct throws a NullPointerException.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;

    /**
     * Primary key of the table. It is also the prefix for the temp file and the name of the root
     * directory.
     */
    @DatabaseField(columnName="localStorageId", id = true)
    protected String _localStorageId;

    /**
     * Needed for DAOs
     */

    ContentImpl() {
        // Objects built here come from the database, so they start out marked as stored. The
        // operation flag stays false, so a stored operation is reloaded lazily.
        this._persisted.set(true);
    }

    /**
     * Used by subclasses to establish their own uniqueness
     */
    public ContentImpl(@SuppressWarnings("unused") NewInstanceKey k) {
        // A fresh UUID gives the new object its key. There is no stored operation to load, and
        // _persisted is false so the first persist writes the row.
        this._localStorageId = UUID.randomUUID().toString();
        this._haveLoadedCurrentStateChangingOperation.set(true);
        this._persisted.set(false);
    }

    @Override
    public void postConstruct() {
        // shouldPostConstruct returns false after this, so the caller runs this setup once.
        this._hasPostConstructed = true;
        this._changedSignal = this._signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !this._hasPostConstructed;
    }

    protected void addToCache(Class<T> clazz) {
        try {
            // The object cache of the DAO is cast to ModelObjectCache, and this object is stored
            // there under its id. A SQLException from getInternalDao is only logged.
            ModelObjectCache cache = (ModelObjectCache)getInternalDao().getObjectCache();
            cache.silentPut(clazz, this._localStorageId, (T)this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        // The lock guards only the read of the field. Callers get the live map, not a snapshot.
        _readLock.lock();
        try {
            return this._currentOperations;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation() {
        return this._getCurrentStateChangingOperation();
    }

    protected Operation<?> _getCurrentStateChangingOperation() {
        // Synchronizing on the flag makes the lazy load run once even with concurrent callers.
        // getAndSet sets the flag before loading, so a load that fails or finds nothing is not
        // attempted again.
        synchronized (this._haveLoadedCurrentStateChangingOperation) {
            if (!this._haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
                if (this._currentStateChangingOperation != null) {
                    try {
                        // Replaces the id-only placeholder with the full operation. If no
                        // operation is found, the field becomes null and the object counts as
                        // having no state-changing operation.
                        this._currentStateChangingOperation = Operation.getOperationById(this, this._currentStateChangingOperation.getId());
                        if (this._currentStateChangingOperation != null) {
                            // The loaded operation is reattached to this owner and listed in
                            // _currentOperations, as if it had been added through
                            // registerOperation.
                            this._currentStateChangingOperation.setOwner(this);
                            this._currentOperations.put(this._currentStateChangingOperation.getId(), this._currentStateChangingOperation);
                        }
                    }
                    catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }
            }
        }

        // The read happens outside the synchronized block but under the read lock, pairing with
        // writes made under the write lock.
        this._readLock.lock();
        try {
            return this._currentStateChangingOperation;
        }
        finally {
            this._readLock.unlock();
        }
    }

    @Override
    public void registerOperation(Operation<?> op) {
        List<PropertyChange<T>> events = null;
        this._writeLock.lock();
        Queue<Object> oldCalculatedValues = null;
        try {
            // Snapshot of canDownload, canArchive and canUpdate before anything changes. It is
            // compared afterwards to emit events for derived values.
            oldCalculatedValues = getCalculatedPropertyValues();

            if (op.isStateChanging()) {
                Operation<?> currentStateChangingOperation = this._getCurrentStateChangingOperation();
                // Rejects a second state-changing operation. The same instance, an equal one, or
                // one with the same id (for example the reloaded copy of a stored operation) is
                // accepted again.
                if ((currentStateChangingOperation != null)
                    && (!currentStateChangingOperation.equals(op))
                    && !currentStateChangingOperation.getId().equals(op.getId())) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }

                // Only a different instance produces an event and a save. Re-registering the
                // current instance just hands it the key again.
                if (this._getCurrentStateChangingOperation() != op) {
                    this._currentStateChangingOperation = op;
                    this._persisted.set(false);

                    events = PropertyChange.<T>createList((T)this, "currentStateChangingOperation", null, this._getCurrentStateChangingOperation());
                }
                // Every state-changing operation receives the key, which lets it call the
                // key-checked setters.
                op.provideKey(this.modificationKey);

                if (events != null) {
                    // The save runs on _executor. Its persist call takes the read lock, so it
                    // waits until this method releases the write lock.
                    this.backgroundPersist();
                }
            }
            // Every operation, state-changing or not, is tracked by id, and a repeated id replaces
            // the earlier entry.
            this._currentOperations.put(op.getId(), op);
        }
        finally {
            this._writeLock.unlock();

            // If the check above threw, events is still null and nothing is dispatched. Otherwise,
            // listeners run after the write lock is released.
            if (events != null) {
                events.addAll(this.getCalculatedChanges(oldCalculatedValues));
                this._changedSignal.dispatch(events);
            }
        }
    }

    private void backgroundPersist() {
        FutureTask<Void> persistRunnable = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
                }
            }
        }, null);

        _executor.execute(persistRunnable);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> events = null;

        this._writeLock.lock();
        Queue<Object> oldCalculatedValues = null;
        try {
            oldCalculatedValues = getCalculatedPropertyValues();

            this._currentOperations.remove(operation.getId());
            // Identity comparison: only the exact current instance clears the slot. Any other
            // operation is just removed from the map.
            if (this._getCurrentStateChangingOperation() == operation) {
                this._currentStateChangingOperation = null;
                this._persisted.set(false);

                // A new key makes the one held by the finished operation fail validateKey.
                this.modificationKey = new ModificationKey();

                events = PropertyChange.<T>createList((T)this, "currentStateChangingOperation", operation, null);
            }
        }
        finally {
            this._writeLock.unlock();
            if (events != null) {
                events.addAll(this.getCalculatedChanges(oldCalculatedValues));
                this._changedSignal.dispatch(events);
            }
        }

        try {
            // Saved synchronously on the calling thread, even when a non-state-changing operation
            // finished. persist writes nothing unless _persisted was cleared.
            this.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }

    public int getCurrentServerVersion() {
        this._readLock.lock();
        try {
            return this._currentServerVersion;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Set the current server version to -1
     * @param modificationKey
     */
    public void markForDeletion(ModificationKey modificationKey) {
        // Checked before locking, because validateKey takes the read lock itself.
        if (!this.validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        this._writeLock.lock();
        int oldServerVersion = this._currentServerVersion;
        Queue<Object> oldCalculatedValues = null;
        try {
            oldCalculatedValues = this.getCalculatedPropertyValues();
            this._currentServerVersion = -1;
        }
        finally {
            this._writeLock.unlock();

            // Built after unlocking and always dispatched, even when the version was already -1.
            List<PropertyChange<T>> changes = PropertyChange.<T>createList((T)this, "currentServerVersion", oldServerVersion, this._currentServerVersion);
            changes.addAll(this.getCalculatedChanges(oldCalculatedValues));
            this._changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {
        this._readLock.lock();
        try {
            return this._installedVersion;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public boolean isInstalled() {
        this._readLock.lock();
        try {
            return this._isInstalled;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public boolean canDownload() {
        boolean allowed = this.isNewStateChangingOperationAllowed();
        this._readLock.lock();
        try {
            // True only when no state-changing operation is running, the content isn't installed,
            // and no version has been installed.
            return allowed && !this._isInstalled && (this._installedVersion == -1);
        }
        finally {
            this._readLock.unlock();
        }
    }

    public boolean canArchive() {
        boolean allowed = this.isNewStateChangingOperationAllowed();
        this._readLock.lock();
        try {
            return allowed && this._isInstalled;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public boolean canUpdate() {
        boolean allowed = this.isNewStateChangingOperationAllowed();
        this._readLock.lock();
        try {
            // Example: installed 3, server 5, no operation gives true. A server value of -1
            // (marked for deletion) or equal versions give false.
            return allowed && this._installedVersion > -1
                && this._currentServerVersion != -1 && this._installedVersion != this._currentServerVersion;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Use this method along with the complimentary getter {@link ContentImpl#getInstalledVersion()} to provide information about the
     * latest version of this piece of content that has been installed.
     */
    public void setInstalledVersion(ModificationKey modificationKey, int version) {
        if (!this.validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> events = new ArrayList<PropertyChange<T>>();
        this._writeLock.lock();
        try {
            // Setting the same version does nothing: no snapshot, no unsaved flag, and, with
            // events empty, no dispatch.
            if (this._installedVersion != version) {
                Queue<Object> originalCalculatedValues = this.getCalculatedPropertyValues();
                events.add(new PropertyChange<T>((T)this, "installedVersion", Integer.valueOf(this._installedVersion), Integer.valueOf(version)));

                this._installedVersion = version;
                this._persisted.set(false);

                events.addAll(this.getCalculatedChanges(originalCalculatedValues));
            }
        }
        finally {
            this._writeLock.unlock();

            if (events.size() > 0) {
                this._changedSignal.dispatch(events);
            }
        }
    }

    /**
     * Use this method along with the complimentary getter {@link ContentImpl#isInstalled()} to provide information about the
     * current status of the installation of this piece of content.
     */
    public void setInstalled(ModificationKey modificationKey, boolean isInstalled) {
        if (!this.validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // The comparison and the snapshot happen before the write lock is taken; only the
        // assignment is locked.
        if (this._isInstalled != isInstalled) {
            List<PropertyChange<T>> events = new ArrayList<PropertyChange<T>>();
            Queue<Object> originalCalculatedValues = this.getCalculatedPropertyValues();
            events.add(new PropertyChange<T>((T)this, "isInstalled", Boolean.valueOf(this._isInstalled), Boolean.valueOf(isInstalled)));

            this._writeLock.lock();
            try {
                this._isInstalled = isInstalled;
                this._persisted.set(false);
            }
            finally {
                this._writeLock.unlock();

                events.addAll(this.getCalculatedChanges(originalCalculatedValues));
                if (events.size() > 0) {
                    this._changedSignal.dispatch(events);
                }
            }
        }
    }

    /**
     * Return the temporary file for this content object, creating it if it is missing
     */
	public File getTempFile(ModificationKey modificationKey) throws IOException {
        this._writeLock.lock();
        try {
            if (!this.validateKey(modificationKey)) {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }

            // A new file is created when none is set or the old one no longer exists on disk.
            // createTempFile needs a prefix of at least three characters, which a UUID id meets.
            if ((this._tempFile == null) || !this._tempFile.exists()) {
                File applicationCache = MainApplication.getAppContext().getCacheDir();
                // The file goes in the app cache dir, with the id as prefix and temp_folio as
                // suffix. The new path marks the object unsaved so persist stores it.
                this._tempFile = File.createTempFile(this._localStorageId, "temp_folio", applicationCache);
                this._persisted.set(false);
            }

            return this._tempFile;
        }
        finally {
            this._writeLock.unlock();
        }
	}

	public File getRoot() {
        // Takes the write lock even for a plain read, because the first call may assign _root.
        this._writeLock.lock();
        try {
            if (this._root == null) {
                File filesystemRoot = MainApplication.getAppContext().getExternalFilesDir(null);
                // The root becomes external files dir / localStorageId. Only the File object is
                // made here; no directory is created.
                this._root = new File(filesystemRoot, this.getLocalStorageId());

                this._persisted.set(false);
            }

            return this._root;
        }
        finally {
            this._writeLock.unlock();
        }
	}

    @Override
    public String getLocalStorageId() {
        this._readLock.lock();
        try {
            return this._localStorageId;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return this._changedSignal;
    }

    public boolean isNewStateChangingOperationAllowed() {
        // Calling this also triggers the lazy load of a stored operation.
        return this._getCurrentStateChangingOperation() == null;
    }

    /**
     * @return A queue containing the values, in order, that match the operations _changedSignal will handle
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        // The order matters: getCalculatedChanges removes the values in this same order, download,
        // archive, update.
        Queue<Object> rval = new LinkedList<Object>();
        rval.add(this.canDownload());
        rval.add(this.canArchive());
        rval.add(this.canUpdate());
        return rval;
    }

    /**
     * This method takes the oldValues and builds a list of PropertyChanges representing calculated values that may have changed as a result of
     * assigning new values to managed variables
     * @param oldValues A Queue containing, in order, the old values of the operations this method will calculate
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> calculatedChanges = new ArrayList<PropertyChange<T>>();

        // peek returns null on an empty queue, so a queue with fewer than three values throws
        // here. Example: if only canArchive went from false to true, the result holds one change,
        // for canArchive.
        if (oldValues.peek() != null) {
            Boolean oldValue = (Boolean)oldValues.remove();
            if (oldValue.booleanValue() != this.canDownload()) {
                calculatedChanges.add(new PropertyChange<T>((T)this, "canDownload", oldValue, Boolean.valueOf(this.canDownload())));
            }
        }
        else {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        if (oldValues.peek() != null) {
            Boolean oldValue = (Boolean)oldValues.remove();
            if (oldValue.booleanValue() != this.canArchive()) {
                calculatedChanges.add(new PropertyChange<T>((T)this, "canArchive", oldValue, Boolean.valueOf(this.canArchive())));
            }
        }
        else {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        if (oldValues.peek() != null) {
            Boolean oldValue = (Boolean)oldValues.remove();
            if (oldValue.booleanValue() != this.canUpdate()) {
                calculatedChanges.add(new PropertyChange<T>((T)this, "canUpdate", oldValue, Boolean.valueOf(this.canUpdate())));
            }
        }
        else {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        return calculatedChanges;
    }

    /**
     * Null-tolerant unboxing: null maps to false, -1 or -1L, matching the unknown defaults of the
     * fields above.
     */
    protected boolean safeAssign(Boolean b) {
        return (b != null) ? b.booleanValue() : false;
    }

    protected int safeAssign(Integer i) {
        return (i != null) ? i.intValue() : -1;
    }

    protected long safeAssign(Long l) {
        return (l != null) ? l.longValue() : -1L;
    }

    public boolean validateKey(ModificationKey key) {
        this._readLock.lock();
        try {
            // Reference equality: only the very instance handed out counts, not an equal copy.
            return key == this.modificationKey;
        }
        finally {
            this._readLock.unlock();
        }
    }

    abstract protected Dao<T, String> getInternalDao() throws SQLException;

    @SuppressWarnings("unchecked")
    private T getTyped() {
        return (T)this;
    }

    public void persist() throws SQLException {
        this._readLock.lock();
        try {
            // getAndSet both marks the object saved and reports whether it was dirty, so repeated
            // calls write once per change. After unpersist nothing is written. If createOrUpdate
            // throws, the flag stays set.
            if (!this._persisted.getAndSet(true)
                && !this._unpersisted.get()) {
                this.getInternalDao().createOrUpdate(this.getTyped());
            }
        }
        finally {
            this._readLock.unlock();
        }
    }

    public void unpersist() throws SQLException {
        this._writeLock.lock();
        try {
            // The row is deleted at most once. _persisted is then set as well, so a later persist
            // skips the write on both checks.
            if (!this._unpersisted.getAndSet(true)) {
                this.getInternalDao().delete(this.getTyped());
                this._persisted.set(true);
            }
        }
        finally {
            this._writeLock.unlock();
        }
    }
}
