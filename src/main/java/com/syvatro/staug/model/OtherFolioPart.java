package com.syvatro.staug.model;

import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.ArticleInstallationDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * A folio part that is not an article: the "HTMLResources" part, whose files the HTML articles
 * share. It carries only the download information every part has.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

	@Inject
	static PersistenceManager _persistenceManager;

	/** Created on first use and shared by all instances. */
	static Dao<OtherFolioPart, String> _dao = null;

	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}

	/** Used by ORMLite only */
	OtherFolioPart() {
		super();
	}

	/**
	 * A new part of the given folio, placed in the section the descriptor names, or in the default
	 * section.
	 */
	OtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio) {
		super(NEW_INSTANCE);
		_id = articleDescriptor.id;
		_folio = folio;
		applyDescriptor(articleDescriptor, new ArrayList<PropertyChange<OtherFolioPart>>());

		Section section = folio.getSections().get(articleDescriptor.section != null ? articleDescriptor.section : "");
		associateSection(section != null ? section : folio.getSections().get(""), true);
	}

	@Override
	public void postConstruct() {
		addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	@Override
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();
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
		if (!changes.isEmpty()) {
			changes.addAll(getCalculatedChanges(oldValues));
			_changedSignal.dispatch(changes);
		}
		return !changes.isEmpty();
	}

	private void applyDescriptor(ArticleDescriptor d, List<PropertyChange<OtherFolioPart>> changes) {
		if (d.serverId != null && !d.serverId.equals(_serverId)) {
			changes.add(new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, d.serverId));
			_serverId = d.serverId;
		}
		if (d.serverVersion != null && d.serverVersion != _currentServerVersion) {
			changes.add(new PropertyChange<OtherFolioPart>(this, "currentServerVersion", _currentServerVersion, d.serverVersion));
			_currentServerVersion = d.serverVersion;
		}
		if (d.downloadSize != null && d.downloadSize != _downloadSize) {
			changes.add(new PropertyChange<OtherFolioPart>(this, "downloadSize", _downloadSize, d.downloadSize));
			_downloadSize = d.downloadSize;
		}
		if (d.uncompressedSize != null && d.uncompressedSize != _uncompressedSize) {
			changes.add(new PropertyChange<OtherFolioPart>(this, "uncompressedSize", _uncompressedSize, d.uncompressedSize));
			_uncompressedSize = d.uncompressedSize;
		}
		if (d.md5 != null && !d.md5.equals(_md5)) {
			changes.add(new PropertyChange<OtherFolioPart>(this, "md5", _md5, d.md5));
			_md5 = d.md5;
		}
		if (d.downloadPriority != null && d.downloadPriority != _downloadPriority) {
			changes.add(new PropertyChange<OtherFolioPart>(this, "downloadPriority", _downloadPriority, d.downloadPriority));
			_downloadPriority = d.downloadPriority;
		}
	}

	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withImages) {
		final Section section = _getSection();
		ArticleInstallationDescriptor d = new ArticleInstallationDescriptor();
		_readLock.lock();
		try {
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
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	/**
	 * Parts are stored under their folio's root, in a folder named by their local storage id,
	 * unless {@link #setRoot} moved them.
	 */
	@Override
	public File getRoot() {
		final Folio folio = _getFolio();
		_writeLock.lock();
		try {
			if (_root == null) {
				_root = new File(folio.getRoot(), _localStorageId);
				_persisted.set(false);
			}
			return _root;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Points the part at another folder, as an update does when it moves the old files aside.
	 */
	public void setRoot(ModificationKey modificationKey, File root) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			_root = root;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public String toString() {
		return "[OtherFolioPart " + getId() + "]";
	}
}
