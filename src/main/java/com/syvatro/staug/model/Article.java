/*
 * Keeps an article's metadata in ORMLite columns and its tiles and layout policies in memory,
 * guarded by the read and write locks it inherits from FolioPart. Descriptors come in through
 * updateWith, which reaches applyDescriptor; each changed value is written and recorded as a
 * PropertyChange. createArticleInstallationDescriptor copies the state back out under one read
 * lock. Scroll position and named anchor changes go out on two signals that are created in
 * postConstruct, so that method must run before setScrollPosition or setNamedAnchor is called. All
 * instances share one DAO, created on first use from the statically injected persistence manager.
 */
package com.syvatro.staug.model;

import android.net.Uri;

import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.ArticleInstallationDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ModificationKey;
import com.syvatro.staug.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a folio: its metadata from the manifest and the metadata service, and, once its
 * Folio.xml has been parsed, its tiles per orientation. Tiles and layout policies are kept in
 * memory only; everything else is a column of the article table (see UpgradeHelper for the
 * layout). The scroll position is stored with the row; the named anchor and the pages viewed
 * live only as long as the object.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

	/**
	 * Injected statically, so getDao works only once static injection has run.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/** Created on first use and shared by all instances. */
	static Dao<Article, String> _dao = null;

	/**
	 * Returns the shared DAO. If createDao throws, _dao stays null and the next call tries again.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	@Inject
	FolioFactory _folioFactory;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Starts at BEGINNING rather than null, so setScrollPosition can call equals on it for a new
	 * article.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	/**
	 * applyDescriptor compares this field by reference (!=), not with equals.
	 */
	@DatabaseField(columnName = "orientations")
	private SupportedOrientations _orientations = null;
	@DatabaseField(columnName = "title")
	private String _title = null;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	private String _description = null;
	@DatabaseField(columnName = "author")
	private String _author = null;
	@DatabaseField(columnName = "kicker")
	private String _kicker = null;
	@DatabaseField(columnName = "hasPhoto")
	private boolean _hasPhoto = false;
	@DatabaseField(columnName = "hasVideo")
	private boolean _hasVideo = false;
	@DatabaseField(columnName = "hasAudio")
	private boolean _hasAudio = false;
	@DatabaseField(columnName = "hasSlideshow")
	private boolean _hasSlideshow = false;
	@DatabaseField(columnName = "isAdvertisement")
	private boolean _isAdvertisement = false;
	@DatabaseField(columnName = "hideFromToc")
	private boolean _hideFromToc = false;
	/** -1 means unknown; the view then counts the tiles. */
	@DatabaseField(columnName = "portraitPages")
	private int _portraitPages = -1;
	/**
	 * Uses the same -1 default as portraitPages.
	 */
	@DatabaseField(columnName = "landscapePages")
	private int _landscapePages = -1;
	@DatabaseField(columnName = "portraitSmoothScrolling")
	private boolean _portraitSmoothScrolling = false;
	@DatabaseField(columnName = "landscapeSmoothScrolling")
	private boolean _landscapeSmoothScrolling = false;
	/**
	 * Null when unknown. The column holds the serialized object.
	 */
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions = null;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion = null;
	@DatabaseField(columnName = "portraitThumbnail")
	private String _portraitThumbnail = null;
	@DatabaseField(columnName = "landscapeThumbnail")
	private String _landscapeThumbnail = null;
	@DatabaseField(columnName = "tocThumbnail")
	private String _tocThumbnail = null;
	@DatabaseField(columnName = "lastUpdated")
	private Date _lastUpdated = null;
	@DatabaseField(columnName = "alwaysDisplayOverlays")
	private boolean _alwaysDisplayOverlays = false;
	@DatabaseField(columnName = "enableZooming")
	private boolean _enableZooming = false;
	/** The tags, intents and other metadata of the descriptor, keyed by those names. */
	@DatabaseField(columnName = "collectionData", dataType = DataType.SERIALIZABLE)
	private HashMap<String, Serializable> _collectionData = new HashMap<String, Serializable>();
	/** Position of the article in its folio. */
	@DatabaseField(columnName = "index")
	private int _index = -1;
	@DatabaseField(columnName = "isTrustedContent")
	private boolean _isTrustedContent = false;

	// In memory only: filled by parsing the article's Folio.xml.
	private List<Tile> _portraitTiles = null;
	private List<Tile> _landscapeTiles = null;
	private LayoutType _portraitLayoutPolicy = null;
	private LayoutType _landscapeLayoutPolicy = null;
	/**
	 * Set to true the first time tiles arrive in a descriptor. Nothing in this class sets it back
	 * to false.
	 */
	private boolean _isArticleManifestLoaded = false;

	/**
	 * A pending jump target. It is never stored in the row and is cleared by
	 * getAndResetNamedAnchor.
	 */
	private String _namedAnchor = null;
	/**
	 * Final and handed out live by getPagesViewed, so callers change this same set.
	 */
	private final BitSet _pagesViewed = new BitSet();

	/**
	 * Both signals are null until postConstruct creates them.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	/** Used by ORMLite only */
	Article() {
		super();
	}

	/**
	 * A new article of the given folio, placed in the folio's section named by the descriptor (the
	 * default section when it names none or one the folio lacks).
	 */
	Article(ArticleDescriptor articleDescriptor, Folio folio) {
		super(NEW_INSTANCE);
		initNewPart(articleDescriptor, folio);
	}

	@Override
	public void postConstruct() {
		addToCache(Article.class);
		super.postConstruct();
		// Created here rather than in a constructor, so an article built by ORMLite gets them too
		// once postConstruct runs.
		_scrollPositionChangedSignal = _signalFactory.createSignal();
		_namedAnchorChangedSignal = _signalFactory.createSignal();
	}

	/**
	 * Applies the non-null values of the descriptor (the manifest, the metadata, or the parsed
	 * Folio.xml) and notifies the listeners of what changed. Returns true if anything changed.
	 */
	@Override
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor) {
		return updateWithDescriptor(modificationKey, articleDescriptor);
	}

	/**
	 * Copies every non-null descriptor value that differs from the current one, recording each as a
	 * change. Tiles mark the article manifest as loaded.
	 */
	@Override
	protected void applyDescriptor(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
		// The base class applies the shared part values first, into the same change list, so the
		// caller gets one list for the whole update.
		super.applyDescriptor(d, changes);
		// The Integer is unboxed, so the comparison is by value. For example, d.index = 3 with
		// _index = -1 records the change -1 → 3 and stores 3.
		if (d.index != null && d.index != _index) {
			changes.add(new PropertyChange<Article>(this, "index", _index, d.index));
			_index = d.index;
		}
		if (d.orientations != null && d.orientations != _orientations) {
			changes.add(new PropertyChange<Article>(this, "orientations", _orientations, d.orientations));
			_orientations = d.orientations;
		}
		// A null in the descriptor means "no value", so no descriptor can clear a string field
		// back to null.
		if (d.title != null && !d.title.equals(_title)) {
			changes.add(new PropertyChange<Article>(this, "title", _title, d.title));
			_title = d.title;
		}
		if (d.description != null && !d.description.equals(_description)) {
			changes.add(new PropertyChange<Article>(this, "description", _description, d.description));
			_description = d.description;
		}
		if (d.author != null && !d.author.equals(_author)) {
			changes.add(new PropertyChange<Article>(this, "author", _author, d.author));
			_author = d.author;
		}
		if (d.kicker != null && !d.kicker.equals(_kicker)) {
			changes.add(new PropertyChange<Article>(this, "kicker", _kicker, d.kicker));
			_kicker = d.kicker;
		}
		// Boolean fields are unboxed before comparing, so only a real true/false flip counts as a
		// change.
		if (d.hasPhoto != null && d.hasPhoto != _hasPhoto) {
			changes.add(new PropertyChange<Article>(this, "hasPhoto", _hasPhoto, d.hasPhoto));
			_hasPhoto = d.hasPhoto;
		}
		if (d.hasVideo != null && d.hasVideo != _hasVideo) {
			changes.add(new PropertyChange<Article>(this, "hasVideo", _hasVideo, d.hasVideo));
			_hasVideo = d.hasVideo;
		}
		if (d.hasAudio != null && d.hasAudio != _hasAudio) {
			changes.add(new PropertyChange<Article>(this, "hasAudio", _hasAudio, d.hasAudio));
			_hasAudio = d.hasAudio;
		}
		if (d.hasSlideshow != null && d.hasSlideshow != _hasSlideshow) {
			changes.add(new PropertyChange<Article>(this, "hasSlideshow", _hasSlideshow, d.hasSlideshow));
			_hasSlideshow = d.hasSlideshow;
		}
		if (d.isAdvertisement != null && d.isAdvertisement != _isAdvertisement) {
			changes.add(new PropertyChange<Article>(this, "isAdvertisement", _isAdvertisement, d.isAdvertisement));
			_isAdvertisement = d.isAdvertisement;
		}
		if (d.hideFromToc != null && d.hideFromToc != _hideFromToc) {
			changes.add(new PropertyChange<Article>(this, "hideFromToc", _hideFromToc, d.hideFromToc));
			_hideFromToc = d.hideFromToc;
		}
		if (d.portraitPages != null && d.portraitPages != _portraitPages) {
			changes.add(new PropertyChange<Article>(this, "portraitPages", _portraitPages, d.portraitPages));
			_portraitPages = d.portraitPages;
		}
		if (d.landscapePages != null && d.landscapePages != _landscapePages) {
			changes.add(new PropertyChange<Article>(this, "landscapePages", _landscapePages, d.landscapePages));
			_landscapePages = d.landscapePages;
		}
		if (d.isPortraitSmoothscrolling != null && d.isPortraitSmoothscrolling != _portraitSmoothScrolling) {
			changes.add(new PropertyChange<Article>(this, "portraitSmoothScrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling));
			_portraitSmoothScrolling = d.isPortraitSmoothscrolling;
		}
		if (d.isLandscapeSmoothscrolling != null && d.isLandscapeSmoothscrolling != _landscapeSmoothScrolling) {
			changes.add(new PropertyChange<Article>(this, "landscapeSmoothScrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling));
			_landscapeSmoothScrolling = d.isLandscapeSmoothscrolling;
		}
		// Compared with equals, so an equal but separate TargetDimension is not reported as a
		// change.
		if (d.targetDimensions != null && !d.targetDimensions.equals(_targetDimensions)) {
			changes.add(new PropertyChange<Article>(this, "targetDimensions", _targetDimensions, d.targetDimensions));
			_targetDimensions = d.targetDimensions;
		}
		if (d.formatVersion != null && !d.formatVersion.equals(_formatVersion)) {
			changes.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, d.formatVersion));
			_formatVersion = d.formatVersion;
		}
		if (d.targetViewerVersion != null && !d.targetViewerVersion.equals(_targetViewerVersion)) {
			changes.add(new PropertyChange<Article>(this, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion));
			_targetViewerVersion = d.targetViewerVersion;
		}
		if (d.portraitThumbnail != null && !d.portraitThumbnail.equals(_portraitThumbnail)) {
			changes.add(new PropertyChange<Article>(this, "portraitThumbnail", _portraitThumbnail, d.portraitThumbnail));
			_portraitThumbnail = d.portraitThumbnail;
		}
		if (d.landscapeThumbnail != null && !d.landscapeThumbnail.equals(_landscapeThumbnail)) {
			changes.add(new PropertyChange<Article>(this, "landscapeThumbnail", _landscapeThumbnail, d.landscapeThumbnail));
			_landscapeThumbnail = d.landscapeThumbnail;
		}
		if (d.tocThumbnail != null && !d.tocThumbnail.equals(_tocThumbnail)) {
			changes.add(new PropertyChange<Article>(this, "tocThumbnail", _tocThumbnail, d.tocThumbnail));
			_tocThumbnail = d.tocThumbnail;
		}
		if (d.lastUpdated != null && !d.lastUpdated.equals(_lastUpdated)) {
			changes.add(new PropertyChange<Article>(this, "lastUpdated", _lastUpdated, d.lastUpdated));
			_lastUpdated = d.lastUpdated;
		}
		if (d.alwaysDisplayOverlays != null && d.alwaysDisplayOverlays != _alwaysDisplayOverlays) {
			changes.add(new PropertyChange<Article>(this, "alwaysDisplayOverlays", _alwaysDisplayOverlays, d.alwaysDisplayOverlays));
			_alwaysDisplayOverlays = d.alwaysDisplayOverlays;
		}
		if (d.enableZooming != null && d.enableZooming != _enableZooming) {
			changes.add(new PropertyChange<Article>(this, "enableZooming", _enableZooming, d.enableZooming));
			_enableZooming = d.enableZooming;
		}
		if (d.isTrustedContent != null && d.isTrustedContent != _isTrustedContent) {
			changes.add(new PropertyChange<Article>(this, "isTrustedContent", _isTrustedContent, d.isTrustedContent));
			_isTrustedContent = d.isTrustedContent;
		}
		// Stored under these exact keys; createArticleInstallationDescriptor reads them back by
		// the same names and casts them.
		applyCollection("tags", d.tags, changes);
		applyCollection("intents", d.intents, changes);
		applyCollection("otherMetadata", d.otherMetadata, changes);

		// Layout and tiles come together from the parsed Folio.xml.
		_portraitLayoutPolicy = (d.portraitLayoutPolicy != null) ? d.portraitLayoutPolicy : _portraitLayoutPolicy;
		_landscapeLayoutPolicy = (d.landscapeLayoutPolicy != null) ? d.landscapeLayoutPolicy : _landscapeLayoutPolicy;
		// Either orientation's list alone is enough; the other orientation keeps its current
		// tiles. Example: a descriptor with only landscape tiles updates _landscapeTiles and
		// leaves _portraitTiles as it was.
		if (d.portraitTiles != null || d.landscapeTiles != null) {
			_portraitTiles = (d.portraitTiles != null) ? d.portraitTiles : _portraitTiles;
			_landscapeTiles = (d.landscapeTiles != null) ? d.landscapeTiles : _landscapeTiles;
			// Recorded only on the first tile delivery, so later tile updates add no
			// isArticleManifestLoaded change.
			if (!_isArticleManifestLoaded) {
				changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
				_isArticleManifestLoaded = true;
			}
		}
	}

	/**
	 * On first use the map has no entry, so get returns null and any non-null value counts as a
	 * change whose old value is null.
	 */
	private void applyCollection(String name, Serializable value, List<PropertyChange<Article>> changes) {
		if (value != null && !value.equals(_collectionData.get(name))) {
			changes.add(new PropertyChange<Article>(this, name, _collectionData.get(name), value));
			_collectionData.put(name, value);
		}
	}

	/**
	 * The casts rely on applyCollection having stored an ArrayList or HashMap under each key. A
	 * stored value of another type makes the cast throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withImages) {
		// The section is looked up before the read lock is taken.
		final Section section = _getSection();
		ArticleInstallationDescriptor d = new ArticleInstallationDescriptor();
		// Taken once for the whole copy, so every field comes from the same locked read rather
		// than from separate getter calls.
		_readLock.lock();
		try {
			// Copies the shared part values from the base class before the article's own fields.
			copyPartValues(d, section);
			// The scroll position, named anchor and viewed pages are not part of this copy.
			d.index = _index;
			d.orientations = _orientations;
			d.title = _title;
			d.description = _description;
			d.author = _author;
			d.kicker = _kicker;
			d.hasPhoto = _hasPhoto;
			d.hasVideo = _hasVideo;
			d.hasAudio = _hasAudio;
			d.hasSlideshow = _hasSlideshow;
			d.isAdvertisement = _isAdvertisement;
			d.hideFromToc = _hideFromToc;
			d.portraitPages = _portraitPages;
			d.landscapePages = _landscapePages;
			d.isPortraitSmoothscrolling = _portraitSmoothScrolling;
			d.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
			d.portraitLayoutPolicy = _portraitLayoutPolicy;
			d.landscapeLayoutPolicy = _landscapeLayoutPolicy;
			d.targetDimensions = _targetDimensions;
			d.formatVersion = _formatVersion;
			d.targetViewerVersion = _targetViewerVersion;
			d.lastUpdated = _lastUpdated;
			d.alwaysDisplayOverlays = _alwaysDisplayOverlays;
			d.enableZooming = _enableZooming;
			d.isTrustedContent = _isTrustedContent;
			d.tags = (ArrayList<String>) _collectionData.get("tags");
			d.intents = (ArrayList<String>) _collectionData.get("intents");
			d.otherMetadata = (HashMap<String, String>) _collectionData.get("otherMetadata");
			// Thumbnails and tiles point at files of this article's root, so a copy meant to
			// replace the article (an update) leaves them out.
			if (withImages) {
				d.portraitThumbnail = _portraitThumbnail;
				d.landscapeThumbnail = _landscapeThumbnail;
				d.tocThumbnail = _tocThumbnail;
				d.portraitTiles = _portraitTiles;
				d.landscapeTiles = _landscapeTiles;
			}
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	/**
	 * Each getter takes the read lock around a single field read, matching the write lock held by
	 * the setters of this class.
	 */
	public int getIndex() {
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	public SupportedOrientations getOrientations() {
		_readLock.lock();
		try {
			return _orientations;
		} finally {
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDescription() {
		_readLock.lock();
		try {
			return _description;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getKicker() {
		_readLock.lock();
		try {
			return _kicker;
		} finally {
			_readLock.unlock();
		}
	}

	/** The TOC image as a URI, or null when the article has none. */
	public Uri getTocThumbnail() {
		_readLock.lock();
		try {
			// A new Uri is parsed from the stored string on every call.
			return (_tocThumbnail != null) ? Uri.parse(_tocThumbnail) : null;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAdvertisement() {
		_readLock.lock();
		try {
			return _isAdvertisement;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromToc() {
		_readLock.lock();
		try {
			return _hideFromToc;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isTrustedContent() {
		_readLock.lock();
		try {
			return _isTrustedContent;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns -1 when the count is unknown.
	 */
	public int getPortraitPages() {
		_readLock.lock();
		try {
			return _portraitPages;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePages() {
		_readLock.lock();
		try {
			return _landscapePages;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isPortraitSmoothscrolling() {
		_readLock.lock();
		try {
			return _portraitSmoothScrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling() {
		_readLock.lock();
		try {
			return _landscapeSmoothScrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getPortraitLayoutPolicy() {
		_readLock.lock();
		try {
			return _portraitLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy() {
		_readLock.lock();
		try {
			return _landscapeLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	/** Null until the article's Folio.xml has been parsed. */
	public List<Tile> getPortraitTiles() {
		_readLock.lock();
		try {
			return _portraitTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles() {
		_readLock.lock();
		try {
			return _landscapeTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isArticleManifestLoaded() {
		_readLock.lock();
		try {
			return _isArticleManifestLoaded;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns null if called before postConstruct.
	 */
	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	/**
	 * Stores the position when it differs from the current one. Listeners are told when asked to,
	 * and always when the range of visible tiles changes.
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean notifyChanged) {
		// The old value is captured under the lock so the message pairs it with the new position.
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			oldPosition = _scrollPosition;
			if (!_scrollPosition.equals(position)) {
				// Listeners are forced to hear about it when the interval index window differs,
				// even if the caller passed notifyChanged = false.
				notifyChanged = (notifyChanged || !_scrollPosition.equalsIntervalIndexWindow(position));
				_scrollPosition = position;
				// Clearing the flag marks the row as needing a save, because the scroll position
				// is a stored column.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// The signal is dispatched after the lock is released, so listeners run without the write
		// lock held. If the position is unchanged but notifyChanged is true, the message still
		// goes out, with old and new equal.
		if (notifyChanged) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
		}
	}

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The anchor is sent with this article as the sender; the view that shows it reads it with
	 * {@link #getAndResetNamedAnchor()}.
	 */
	public void setNamedAnchor(String namedAnchor) {
		String oldAnchor;
		// The anchor is stored even when it equals the current one.
		_writeLock.lock();
		try {
			oldAnchor = _namedAnchor;
			_namedAnchor = namedAnchor;
		} finally {
			_writeLock.unlock();
		}
		// Always dispatched, even when nothing changed. Listeners tell this source by the article
		// being the sender.
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, namedAnchor, this));
	}

	/** Returns the pending named anchor, or null, and clears it so it is applied once. */
	public String getAndResetNamedAnchor() {
		// Uses the write lock, not the read lock, because it clears the field as it reads it.
		_writeLock.lock();
		try {
			String anchor = _namedAnchor;
			_namedAnchor = null;
			return anchor;
		} finally {
			_writeLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return _namedAnchorChangedSignal;
	}

	/** The live set of viewed page indices; callers set bits and then call {@link #pagesViewedWasModified()}. */
	public BitSet getPagesViewed() {
		// No lock is taken; the caller mutates the set directly.
		return _pagesViewed;
	}

	public void pagesViewedWasModified() {
		// Sends a clone, so listeners get a snapshot that later bit changes do not alter. It
		// reuses the general change signal rather than a dedicated one and does not touch the
		// persisted flag.
		_changedSignal.dispatch(PropertyChange.<Article>createList(this, "pagesViewed", null, _pagesViewed.clone()));
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		// Gives the base class the same shared DAO that getDao creates.
		return getDao();
	}

	@Override
	public String toString() {
		// Takes the read lock through getIndex.
		return "[Article " + getId() + " (" + getIndex() + ")]";
	}
}
