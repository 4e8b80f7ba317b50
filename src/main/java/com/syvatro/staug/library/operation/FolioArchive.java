package com.syvatro.staug.library.operation;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.exceptions.OperationException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.persistence.Persistable;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation that archives a single Folio by resetting its content.
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	DownloadManager _downloadManager;

	@Inject
	SettingsService _settingsService;

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Created on the first call and then shared by all instances. _persistenceManager must already
	 * be injected before that first call.
	 */
	private static Dao<FolioArchive, String> _dao = null;
	
	public static Dao<FolioArchive, String> getDao() throws SQLException {
		if (null == _dao) {
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}

	/**
	 * The Folio being archived.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;

	/**
	 * Starts false, so an archive read back from the database, whose _folio may hold only the
	 * foreign id, fetches the full Folio on the first _getFolio. setFolio marks it loaded.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	private final Object _persistenceLock = new Object();

	/**
	 * Once unpersist has set this, persist does nothing, so a later persist cannot recreate the
	 * deleted row.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * Prevent instantiation of this class from any external code.
	 */
	@SuppressWarnings("unused")
	protected FolioArchive() {
		super(true);
	}

	/**
	 * An archive restored in the paused state is resumed as soon as it is set up.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		if (getState().equals(OperationState.PAUSED)) {
			resume();
		}
	}

	/**
	 * Sets the folio associated with this archive operation. For internal use only.
	 * 
	 * @param folio
	 *            to set
	 */
	public void setFolio(final Folio folio) {
		_folio = folio;
		_haveLoadedFolio.set(true);
		super.setOwner(folio);
	}

	public void persist() throws SQLException {
		if (false == _unpersisted.get()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD,
					"now persisting FolioArchive w/id: %s and folio: %s",
					getId(), _getFolio());
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}

	public void unpersist() throws SQLException {
		if (false == _unpersisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				getDao().delete(this);
			}
		}
	}

	/**
	 * <p>
	 * Gets the Folio that is this archive's owner.
	 * 
	 * <p>
	 * <b>As a convenience, the Folio is loaded the first time this method is
	 * called!</b>
	 * 
	 * @return the Folio.
	 */
	protected Folio _getFolio() {
		// Locking on the flag makes concurrent callers wait for the load, and getAndSet runs the
		// query only once. If the query fails, the flag stays true and the existing _folio is
		// returned.
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				} catch (final SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD,
							"Database exception when getting folio, folioId = %s",
							_folio.getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	@Override
	protected void doWork() throws Throwable {
		// The archive row is written before any change is made to the folio.
		persist();
		_downloadManager.informOfArchive(_folio);
		_folio.reset(_key);

		/*
		 * With the Adobe Content Viewer, an unauthenticated user's Folio is
		 * removed from the library as well.
		 */
		if (_settingsService.isAdobeContentViewer()
				&& !_authenticationProvider.isAuthenticated()) {
			// The folio row is deleted only after the library model has dropped it, and the
			// library is persisted last.
			final List<Folio> folios = new ArrayList<Folio>();
			folios.add(_folio);
			_libraryModel.removeFolios(_key, folios);
			_folio.unpersist();
			_libraryModel.persist();
		}
	}

	@Override
	protected void triggerCompletion(final boolean success)
			throws OperationException {
		super.triggerCompletion(success);

		// The archive stays persisted only while it has failed in a way that
		// can still be retried.
		if (success
				|| (getState() != OperationState.FAILED) || isFailureTerminal()) {
			// A failure to delete is logged and not rethrown, so the completion already triggered
			// still stands.
			try {
				unpersist();
			} catch (final SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database",
						this);
			}
		}
	}
}
