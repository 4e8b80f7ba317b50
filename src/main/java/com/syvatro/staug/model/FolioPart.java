/*
 * Abstract base for the parts of a folio, stored through ORMLite fields and guarded by the
 * _readLock and _writeLock from ContentImpl. A part points at its folio and section and keeps
 * their parts maps in step, so associateFolio, associateSection and orphan change both sides. Rows
 * loaded from the database hold foreign references that _getFolio and _getSection replace once by
 * a full lookup. Server descriptors come in through applyDescriptor, which marks the part
 * unpersisted and reports each change to listeners.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.ArticleInstallationDescriptor;
import com.syvatro.staug.model.vo.DownloadPriority;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.ModificationKey;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

abstract public class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {

	private boolean _readyToBeParsed = false;

	@DatabaseField(columnName = "id")
	protected String _id = null;

	protected String _serverId = null;

	/**
	 * False until _getFolio has replaced _folio by a database lookup; the object is also the
	 * monitor for that lookup.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;

	private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	@DatabaseField(columnName = "section", foreign = true)
	protected Section _section = null;

	/**
	 * -1 means the size is not known yet; a descriptor's downloadSize replaces it.
	 */
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1;

	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize = -1;

	@DatabaseField(columnName = "md5")
	protected String _md5 = null;

	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Leaves both load flags false, so the first _getFolio and _getSection reload the stored
	 * references from the database.
	 */
	FolioPart() {
		super();
	}

	/**
	 * References given to a new instance are already complete objects, so the flags are set to
	 * skip the reload.
	 */
	public FolioPart(final NewInstanceKey newInstanceKey) {
		super(newInstanceKey);
		_haveLoadedFolio.set(true);
		_haveLoadedSection.set(true);
	}

	/**
	 * Looks in the Article table first and then in the OtherFolioPart table; returns null when
	 * neither has the id and lets a database error through.
	 */
	public static FolioPart<?> queryForId(final String partId) throws SQLException {
		FolioPart<?> folioPart = (FolioPart<?>) Article.getDao().queryForId(partId);
		if (folioPart == null) {
			folioPart = (FolioPart<?>) OtherFolioPart.getDao().queryForId(partId);
			if (folioPart == null) {
				return null;
			}
		}

		return folioPart;

	}

	/**
	 * With updateSectionParts true, the old section's parts map loses this part and the new one
	 * gains it; with false, only this part's reference changes. Example: a part in A given B with
	 * true sets oldSection to A, points _section at B, then moves the part from A's map to B's. A
	 * null section is ignored.
	 */
	public void associateSection(final Section section, final boolean updateSectionParts) {
		if (section != null) {
			Section oldSection = null;
			boolean updateSection = false;
			if (this._section == null) {
				updateSection = true;
			} else if (this._getSection() != section) { // changing from one
														// section to another
					if ((this._getSection() != null) && updateSectionParts) {
						oldSection = this._getSection();
					}
					updateSection = true;
				}
			if (updateSection) {
				_writeLock.lock();
				try {
					this._section = section;
					_persisted.set(false);
				} finally {
					_writeLock.unlock();
				}
			}

			if (updateSectionParts) {
				updateSectionParts(oldSection);
			}
		}
	}

	/**
	 * Unlike associateSection, this always removes the part from its previous folio; a null folio
	 * is ignored.
	 */
	public void associateFolio(final Folio folio) {
		if (folio != null) {
			boolean updateFolio = false;
			if (this._folio == null) {
				updateFolio = true;
			} else if (this._getFolio() != folio) { // changing from one folio
													// to another
					updateFolio = true;

					if (this._getFolio() != null) {
						this._getFolio().removePart(this);
					}

				}

			if (updateFolio) {
				_writeLock.lock();
				try {
					this._folio = folio;
					_persisted.set(false);
				} finally {
					_writeLock.unlock();
				}
			}

			// Runs even when the folio did not change, so calling again restores a missing map
			// entry.
			if (!this._getFolio().getPartsMap().containsValue(this)) {
				this._getFolio().addPart(this);
			}

		}

	}

	@Override
	public boolean canUpdate() {
		// Example: with state changes allowed, installed version 3 and server version 4 give true,
		// while 4 and 4 give false; any difference counts, not only an older install.
		boolean isUpdatable = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			isUpdatable = isUpdatable ? (this._installedVersion != this._currentServerVersion) : false;
		} finally {
			_readLock.unlock();
		}
		return isUpdatable;
	}

	/**
	 * Removes this part from its section and from its folio. The section can
	 * be reinserted via the associateSection method.
	 */
	public void orphan() {
		// The section is detached before the folio, each by removing the part from the container's
		// map first and then clearing the field under the write lock.
		if (this._getSection() != null) {
			this._getSection().removePart(this);
			_writeLock.lock();
			try {
				this._section = null;
				_persisted.set(false);
			} finally {
				this._writeLock.unlock();
			}
		}

		if ((_getFolio() != null)) {

			_getFolio().removePart(this);

			_writeLock.lock();
			try {
				this._folio = null;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}

		}

	}

	/**
	 * The key is checked before the descriptor, so a bad key throws even with null input. Returns
	 * true when the subclass updateWith or any of the three installation values changed something;
	 * null values in the descriptor leave fields untouched.
	 */
	public boolean updateInstallationWith(final ModificationKey modificationKey, final ArticleInstallationDescriptor articleInstallationDescriptor) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (articleInstallationDescriptor == null) {
			throw new IllegalArgumentException("Input parameter can not be null");
		}

		boolean updated = false;
		_writeLock.lock();
		try {

			updated = updateWith(modificationKey, articleInstallationDescriptor);

			if ((articleInstallationDescriptor.installedVersion != null) && (this._installedVersion != articleInstallationDescriptor.installedVersion.intValue())) {
				this._installedVersion = articleInstallationDescriptor.installedVersion;
				_persisted.set(false);
				updated = true;
			}
			if ((articleInstallationDescriptor.localStorageId != null) && !articleInstallationDescriptor.localStorageId.equals(this._localStorageId)) {
				this._localStorageId = articleInstallationDescriptor.localStorageId;
				_persisted.set(false);
				updated = true;
			}
			if ((articleInstallationDescriptor.isInstalled != null) && (this._isInstalled != articleInstallationDescriptor.isInstalled.booleanValue())) {
				this._isInstalled = articleInstallationDescriptor.isInstalled;
				_persisted.set(false);
				updated = true;
			}

		} finally {
			_writeLock.unlock();
		}
		return updated;
	}

	abstract public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withImages);

	abstract public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor);

	/**
	 * Sets up a new part of the given folio from its descriptor, placed in the folio's section named
	 * by the descriptor (the default section when it names none or one the folio lacks).
	 */
	protected void initNewPart(ArticleDescriptor articleDescriptor, Folio folio) {
		// Fields are set directly without locks and the change list is thrown away, so no listener
		// hears about a new part's starting values.
		_id = articleDescriptor.id;
		_folio = folio;
		applyDescriptor(articleDescriptor, new ArrayList<PropertyChange<T>>());

		// A null section name becomes the empty name. A name the folio lacks gives null here, and
		// the part is then placed in the section stored under the empty name.
		Section section = folio.getSections().get(articleDescriptor.section != null ? articleDescriptor.section : "");
		associateSection(section != null ? section : folio.getSections().get(""), true);
	}

	/**
	 * Applies the descriptor with {@link #applyDescriptor} and notifies the listeners of what
	 * changed. Returns true if anything changed.
	 */
	protected boolean updateWithDescriptor(ModificationKey modificationKey, ArticleDescriptor articleDescriptor) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		// Calculated values are captured before the update so getCalculatedChanges can compare
		// against them afterwards.
		Queue<Object> oldValues = getCalculatedPropertyValues();
		_writeLock.lock();
		try {
			applyDescriptor(articleDescriptor, changes);
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Listeners are notified after the write lock is released, with the calculated changes
		// appended to the direct ones.
		if (!changes.isEmpty()) {
			changes.addAll(getCalculatedChanges(oldValues));
			_changedSignal.dispatch(changes);
		}
		return !changes.isEmpty();
	}

	/**
	 * Copies every non-null download value of the descriptor that differs from the current one,
	 * recording each as a change. Subclasses add their own values.
	 */
	@SuppressWarnings("unchecked")
	protected void applyDescriptor(ArticleDescriptor d, List<PropertyChange<T>> changes) {
		// Null descriptor values never clear a field. Example: downloadSize 2048 against a current
		// -1 adds a change from -1 to 2048 and stores 2048; a second call with 2048 adds nothing.
		final T self = (T) this;
		if (d.serverId != null && !d.serverId.equals(_serverId)) {
			changes.add(new PropertyChange<T>(self, "serverId", _serverId, d.serverId));
			_serverId = d.serverId;
		}
		if (d.serverVersion != null && d.serverVersion != _currentServerVersion) {
			changes.add(new PropertyChange<T>(self, "currentServerVersion", _currentServerVersion, d.serverVersion));
			_currentServerVersion = d.serverVersion;
		}
		if (d.downloadSize != null && d.downloadSize != _downloadSize) {
			changes.add(new PropertyChange<T>(self, "downloadSize", _downloadSize, d.downloadSize));
			_downloadSize = d.downloadSize;
		}
		if (d.uncompressedSize != null && d.uncompressedSize != _uncompressedSize) {
			changes.add(new PropertyChange<T>(self, "uncompressedSize", _uncompressedSize, d.uncompressedSize));
			_uncompressedSize = d.uncompressedSize;
		}
		if (d.md5 != null && !d.md5.equals(_md5)) {
			changes.add(new PropertyChange<T>(self, "md5", _md5, d.md5));
			_md5 = d.md5;
		}
		if (d.downloadPriority != null && d.downloadPriority != _downloadPriority) {
			changes.add(new PropertyChange<T>(self, "downloadPriority", _downloadPriority, d.downloadPriority));
			_downloadPriority = d.downloadPriority;
		}
	}

	/**
	 * Copies the download and installation values every part has into the descriptor. The caller
	 * holds _readLock.
	 */
	protected void copyPartValues(ArticleInstallationDescriptor d, Section section) {
		d.id = _id;
		d.serverId = _serverId;
		d.serverVersion = _currentServerVersion;
		d.downloadSize = _downloadSize;
		d.uncompressedSize = _uncompressedSize;
		d.md5 = _md5;
		d.section = (section != null) ? section.getName() : null;
		d.downloadPriority = _downloadPriority;
		d.isInstalled = _isInstalled;
		d.installedVersion = _installedVersion;
		d.localStorageId = _localStorageId;
	}

	/**
	 * Parts are stored under their folio's root, in a folder named by their local storage id,
	 * unless the part was pointed elsewhere.
	 */
	@Override
	public File getRoot() {
		// The folio is fetched before the write lock is taken; _getFolio may query the database
		// and takes the read lock itself.
		final Folio folio = _getFolio();
		_writeLock.lock();
		try {
			// Computed once, so later changes to _localStorageId do not move it. Example: folio
			// root /data/f1 and local storage id a7 give /data/f1/a7.
			if (_root == null) {
				_root = new File(folio.getRoot(), _localStorageId);
				_persisted.set(false);
			}
			return _root;
		} finally {
			_writeLock.unlock();
		}
	}

	public String getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public String getServerId() {
		_readLock.lock();
		try {
			return _serverId;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public long getUncompressedSize() {
		_readLock.lock();
		try {
			return _uncompressedSize;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMd5() {
		_readLock.lock();
		try {
			return _md5;
		} finally {
			_readLock.unlock();
		}
	}

	public Folio getFolio() {
		return _getFolio();
	}

	protected Folio _getFolio() {
		// The flag is set before the query, so a failed lookup is logged and not retried, leaving
		// the stored reference in place. The synchronized block makes a second caller wait until
		// the first load has finished.
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true) && (_folio != null)) {

				try {
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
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

	public Section getSection() {
		return _getSection();
	}

	protected Section _getSection() {
		synchronized (_haveLoadedSection) {
			if (!_haveLoadedSection.getAndSet(true) && (_section != null)) {

				try {
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, folioId = %s", _folio.getLocalStorageId());
				}

			}
		}

		_readLock.lock();
		try {
			return _section;
		} finally {
			_readLock.unlock();
		}
	}

	public DownloadPriority getDownloadPriority() {
		_readLock.lock();
		try {
			return _downloadPriority;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Collects the existing temporary file and root folder and removes the database row under the
	 * write lock, then deletes the files after releasing it. A database failure is only logged, so
	 * the files are deleted even when the row remains.
	 */
	public void delete() throws SQLException {
		final ArrayList<File> filesToDelete = new ArrayList<File>(2);
		_writeLock.lock();
		try {
			if ((_tempFile != null) && (_tempFile.exists())) {
				filesToDelete.add(_tempFile);
			}
			if ((_root != null) && (_root.exists())) {
				filesToDelete.add(_root);
			}

			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
			}

		} finally {
			_writeLock.unlock();
		}

		for (final File file : filesToDelete) {
			_fileUtils.recursiveDelete(file, null);
		}
	}

	@Override
	public int compareTo(FolioPart<?> another) {
		int result = 0;
		if ((another == null) || (another.getDownloadPriority() == null)) {
			if (_downloadPriority == null) {
				return 0;
			}
			return 1;
		}

		if (_downloadPriority == null) {
			result = -1;
		} else {
			result = another.getDownloadPriority().compareTo(_downloadPriority);
		}

		return result;
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();
		try {
			// A key is accepted if it belongs to this part or to its section.
			return super.validateKey(key) || _getSection().validateKey(key);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Removes the part from the given section unless that section is still the current one, then
	 * adds it to the current section's map if it is missing; a null argument only does the adding.
	 */
	protected void updateSectionParts(Section alreadyUpdated) {
		if ((alreadyUpdated != null) && (alreadyUpdated != this._getSection())) {
			alreadyUpdated.removePart(this);
		}
		if (this._getSection() != null) {
			if (!this._getSection().getPartsMap().containsValue(this)) {
				this._getSection().addPart(this);
			}
		}
	}

	public boolean isReadyToBeParsed() {
		return _readyToBeParsed;
	}

	public void setReadyToBeParsed(boolean _readyToBeParsed) {
		this._readyToBeParsed = _readyToBeParsed;
	}

}
