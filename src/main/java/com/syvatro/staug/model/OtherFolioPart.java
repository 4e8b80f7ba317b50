package com.syvatro.staug.model;

import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.ArticleInstallationDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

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

	/**
	 * Needs _persistenceManager injected first; the DAO is made on the first call and reused by
	 * every later one.
	 */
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
		// This constructor is for parts made in code, unlike the no-argument one that ORMLite
		// loads into; initNewPart then fills the part from the descriptor.
		super(NEW_INSTANCE);
		initNewPart(articleDescriptor, folio);
	}

	@Override
	public void postConstruct() {
		// The part is added to this class's cache before the shared post-construction steps run.
		addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	@Override
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor) {
		return updateWithDescriptor(modificationKey, articleDescriptor);
	}

	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withImages) {
		// The section is looked up before the read lock is taken; only the copy of the part's own
		// values runs under the lock.
		final Section section = _getSection();
		ArticleInstallationDescriptor d = new ArticleInstallationDescriptor();
		_readLock.lock();
		try {
			copyPartValues(d, section);
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	/**
	 * Points the part at another folder (the root {@link #getRoot} returns), as an update does when
	 * it moves the old files aside.
	 */
	public void setRoot(ModificationKey modificationKey, File root) {
		// Without the right key nothing changes and the caller gets IllegalArgumentException.
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			_root = root;
			// Marks the part as changed, so it is saved again with the new root.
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
