package com.syvatro.staug.model;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.vo.SectionDescriptor;
import com.syvatro.staug.model.vo.SectionInstallationDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.signal.collection.SignalingHashMap;
import com.syvatro.staug.signal.collection.SignalingMap;
import com.syvatro.staug.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Implementation of a section that takes care of updates and specialized
 * functionality needed for section objects. The main function of a section is
 * to act as a bucket that holds folio parts (articles and other parts) that
 * belong to the same folio.
 * 
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {

	@Inject
	static PersistenceManager _persistenceManager;

	/** The static singleton dao instance that will be used */
	static Dao<Section, String> _dao = null;

	/** Gets the singleton dao instance */
	public static Dao<Section, String> getDao() throws SQLException {
		// The DAO is created on the first call and reused afterwards. It needs _persistenceManager
		// to have been filled by static injection before that first call.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	/**
	 * Tracks if a complete list of associated parts have been loaded from the
	 * database.
	 */
	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);

	/**
	 * Thread safe map that tracks the parts in this section by id;
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();

	/**
	 * The lowest article index found in this section or -1;
	 */
	private int _lowestArticleIndex = -1;

	/**
	 * Name of the section. Required.
	 */
	@DatabaseField(columnName = "name", uniqueCombo = true)
	private String _name = null;

	/**
	 * Information about the default preview
	 */
	@DatabaseField(columnName = "landscapePreview")
	private String _landscapePreview = null;

	/**
	 * Information about the default preview
	 */
	@DatabaseField(columnName = "portraitPreview")
	private String _portraitPreview = null;

	/**
	 * Tracks if the folio has been loaded
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	/** The folio the section belongs to */
	@DatabaseField(columnName = "folioId", foreign = true, uniqueCombo = true)
	private Folio _folio = null;

	/** Used by ORMLite only */
	Section() {
		super();
	}

	/** Create a new section the given data. This only gets use for NEW sections */
	Section(SectionDescriptor sectionDescriptor, Folio folio) {
		super(NEW_INSTANCE);
		_folio = folio;
		_name = sectionDescriptor.name;
		_currentServerVersion = sectionDescriptor.serverVersion;

		// A brand-new section has no stored parts and was handed its folio directly, so both lazy
		// loads are marked done. This keeps _getPartsMap and _getFolio from querying the database
		// for it.
		_haveLoadedParts.set(true);
		_haveLoadedFolio.set(true);
	}

	@Override
	public void postConstruct() {
		addToCache(Section.class);
		super.postConstruct();
	}

	/**
	 * Adds a part to the section, replacing any part with the same id, and
	 * tracks the lowest article index.
	 */
	void addPart(FolioPart<?> part) {
		// A part with the same id replaces the old entry. The lowest article index can only go
		// down, and -1 means no article has been seen. For example, adding articles with indices
		// 5, 2 and 7 leaves it at 2.
		_writeLock.lock();
		try {
			_getPartsMap().put(part.getId(), part);
			if (part instanceof Article) {
				int index = ((Article) part).getIndex();
				if (_lowestArticleIndex == -1 || index < _lowestArticleIndex) {
					_lowestArticleIndex = index;
				}
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Will remove an item from the section's parts map. This will only remove the
	 * the part from the section, it will not delete it.
	 *
	 * @param part
	 *          The part to remove, matched by its id
	 * @return returns true if the object was found in the section
	 */
	boolean removePart(FolioPart<?> part) {
		_writeLock.lock();
		try {
			return _getPartsMap().remove(part.getId()) != null;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Will make sure the section is up to date based on the input data. it will
	 * return true if anything was modified.
	 */
	public boolean updateWith(ModificationKey mKey, SectionDescriptor sectionData) {
		// The key is checked before the write lock is taken. validateKey takes the read lock
		// itself and may load the folio.
		if (!validateKey(mKey)) {
			throw new IllegalArgumentException("You must have the modificationKey " + "in order to modify this item");
		}
		boolean isDirty = false;
		_writeLock.lock();
		List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
		List<PropertyChange<Section>> nestedChanges = null;
		// The calculated property values are captured before any field changes, so
		// getCalculatedChanges can compare against them afterwards.
		Queue<Object> currentPropertyValues = getCalculatedPropertyValues();
		try {
			// The name identifies the section, so a descriptor carrying another name is rejected
			// rather than applied.
			if (!_name.equals(sectionData.name)) {
				throw new IllegalArgumentException("A Section cannot be updated " +
						"with an SectionDescriptor that has a different name");
			}

			// A null server version in the descriptor means no new information and leaves the
			// current value alone.
			if (sectionData.serverVersion != null) {
				if (this._currentServerVersion != sectionData.serverVersion) {
					changes.add(new PropertyChange<Section>(this, "currentServerVersion",
							this._currentServerVersion, sectionData.serverVersion));
					this._currentServerVersion = sectionData.serverVersion;
				}
			}
			// If nothing changed, this returns false. The finally block still unlocks and
			// dispatches nothing.
			if (changes.isEmpty()) {
				return isDirty;
			}

			_persisted.set(false);
			isDirty = true;

			nestedChanges = getCalculatedChanges(currentPropertyValues);
			changes.addAll(nestedChanges);
		} finally {
			// Listeners are notified only after the write lock has been released, so they run
			// without holding it.
			_writeLock.unlock();
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
		return isDirty;
	}

	/**
	 * Will update the local installation decisions made by the user or app. This
	 * will check for changes and notify the listeners when it has made changes.
	 */
	public boolean updateInstallationWith(ModificationKey mKey, SectionInstallationDescriptor sectionDescriptor) {
		if (!validateKey(mKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (sectionDescriptor == null) {
			throw new IllegalArgumentException("Input parameter can not be null");
		}
		// updateWith takes and releases the lock on its own, so the installation fields below are
		// applied in a second, separate locked step. Only a server version change, made through
		// updateWith, is signalled. The installation fields only mark the section as unpersisted.
		boolean isDirty = updateWith(mKey, sectionDescriptor);

		_writeLock.lock();
		try {
			// For each installation field, null means leave the current value unchanged.
			if (sectionDescriptor.installedVersion != null) {
				if (_installedVersion != sectionDescriptor.installedVersion) {
					_installedVersion = sectionDescriptor.installedVersion;
					_persisted.set(false);
					isDirty = true;
				}
			}
			if (sectionDescriptor.localStorageId != null) {
				if (_localStorageId != sectionDescriptor.localStorageId) {
					_localStorageId = sectionDescriptor.localStorageId;
					_persisted.set(false);
					isDirty = true;
				}
			}
			if (sectionDescriptor.isInstalled != null) {
				if (_isInstalled != sectionDescriptor.isInstalled) {
					_isInstalled = sectionDescriptor.isInstalled;
					_persisted.set(false);
					isDirty = true;
				}
			}
		} finally {
			_writeLock.unlock();
		}
		return isDirty;
	}

	/**
	 * Will create a new section installation descriptor instance with this
	 * instances data
	 */
	public SectionInstallationDescriptor createSectionInstallationDescriptor() {
		_readLock.lock();
		try {
			if (_name == null) {
				throw new IllegalArgumentException("Invalid section becasue it's name is null");
			}
			SectionInstallationDescriptor descriptor = new SectionInstallationDescriptor();
			descriptor.name = _name;
			descriptor.serverVersion = _currentServerVersion;
			descriptor.installedVersion = _installedVersion;
			descriptor.isInstalled = _isInstalled;
			descriptor.localStorageId = _localStorageId;
			return descriptor;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Gets the section's name
	 */
	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Gets all of the parts in this section in a thread safe wrapper
	 */
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		return _getPartsMap();
	}

	/**
	 * Internal handle to get a reference to the parts map
	 */
	private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
		// The flag is flipped under the monitor, so only the first caller queries and later
		// callers wait until it finishes. The flag is set before the queries run, so a
		// SQLException leaves the map partly filled; it is logged and not retried.
		// The folio is read before the monitor is taken, so no lock is awaited while holding it.
		Folio folio = _getFolio();
		synchronized (_haveLoadedParts) {
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					// Articles and other parts are both matched on this section and its folio.
					// The folio was fetched above, which may have triggered the folio load.
					List<Article> articles = Article.getDao().queryBuilder().where()
							.eq("section", this).and()
							.eq("folioId", folio).query();
					for (Article article : articles) {
						_partsMap.put(article.getId(), article);
						if (_lowestArticleIndex == -1 || article.getIndex() < _lowestArticleIndex) {
							_lowestArticleIndex = article.getIndex();
						}
					}
					List<OtherFolioPart> otherParts = OtherFolioPart.getDao().queryBuilder()
							.where().eq("section", this).and().eq("folioId", folio).query();
					for (OtherFolioPart part : otherParts) {
						_partsMap.put(part.getId(), part);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
				}
			}
		}
		_readLock.lock();
		try {
			return _partsMap;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Calculates the aggregate download size of all parts
	 */
	@Override
	public long getDownloadSize() {
		// The sum is a long, and a section with no parts gives 0.
		Collection<FolioPart<?>> values = _getPartsMap().values();
		long sum = 0;
		_readLock.lock();
		try {
			for (FolioPart<?> part : values) {
				sum += part.getDownloadSize();
			}
			return sum;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Gets the folio that is associated with the section. Will load it from the
	 * database if needed.
	 */
	public Folio getFolio() {
		return _getFolio();
	}

	/**
	 * Internal handle to get the folio from the database
	 */
	protected Folio _getFolio() {
		// Until it is loaded, _folio may hold only the folio's id from the foreign column. The
		// first call replaces it with the row read by local storage id. On a database error the
		// existing object is kept and the load is not retried.
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting " +
							"folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		_readLock.lock();
		try {
			return _folio;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * This sets the field without the lock and leaves _haveLoadedFolio as it is. If the folio has
	 * not been loaded yet, the next _getFolio call replaces this object with the row read by its
	 * local storage id.
	 */
	public void associateFolio(Folio folio) {
		_folio = folio;
	}

	@Override
	public boolean canUpdate() {
		_readLock.lock();
		try {
			// The section can be updated only when a state-changing operation is allowed and at
			// least one part can update. A section with no parts returns false.
			if (!isNewStateChangingOperationAllowed()) {
				return false;
			}
			// The section can be updated if any of its parts can be updated
			Collection<FolioPart<?>> parts = _getPartsMap().values();
			for (FolioPart<?> part : parts) {
				if (part.canUpdate()) {
					return true;
				}
			}
			return false;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * This will cause the sections to be sorted in order based on their lowest
	 * included article index. Sections without an article index sort last.
	 */
	@Override
	public int compareTo(Section otherSection) {
		// Sections that have articles come first, in ascending order of their lowest index. For
		// example, 3 vs 7 gives -1, 3 vs -1 gives -1, and -1 vs -1 gives 0. The field is read
		// directly and does not trigger the part load, so a section whose parts are not loaded yet
		// compares as having no articles.
		if (this._lowestArticleIndex > -1 && otherSection._lowestArticleIndex > -1) {
			if (this._lowestArticleIndex < otherSection._lowestArticleIndex) {
				return -1;
			}
			if (this._lowestArticleIndex > otherSection._lowestArticleIndex) {
				return 1;
			}
		} else if (this._lowestArticleIndex > -1) {
			return - 1;
		} else if (otherSection._lowestArticleIndex > -1) {
			return 1;
		}


		return 0;
	}

	@Override
	public boolean validateKey(ModificationKey mKey) {
		_readLock.lock();
		try {
			// Either the section's own key or its folio's key is accepted. Checking the folio may
			// load it from the database.
			if (super.validateKey(mKey) || _getFolio().validateKey(mKey)) {
				return true;
			}
			return false;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/**
	 * Persist changes to the local database and keep track of our persisted state
	 */
	@Override
	public void persist() throws SQLException {
		// The section row is written under the read lock. The parts are copied out first and
		// persisted after the lock is released, and every part is asked to persist even if the
		// section itself was unchanged.
		ArrayList<FolioPart> parts;
		_readLock.lock();
		try {
			super.persist();
			parts = new ArrayList<FolioPart>(_getPartsMap().size());
			parts.addAll(_getPartsMap().values());
		} finally {
			_readLock.unlock();
		}
		for (FolioPart<?> part : parts) {
			part.persist();
		}
	}

	@Override
	public String toString() {
		return "[Section " + getName() + "]";
	}

}
