/*
 * Holds one issue's metadata as an ORMLite row and owns its sections, articles and other parts,
 * merging server descriptors into them and starting background download, update, archive, purchase
 * and receipt operations. Scalar properties are guarded by the inherited read and write locks.
 * Edits are reported through the changed signal as a list of PropertyChange records, plus derived
 * canPurchase and isCompatible changes found by comparing values captured before the edit.
 * Sections and parts are loaded lazily from the database the first time an accessor needs them,
 * except in folios built from a descriptor, which start fully loaded. The public mutators shown
 * check a ModificationKey that this folio or the library model must accept.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.BaseFolioDownload;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioPurchase;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.RegisterReceipt;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.ArticleInstallationDescriptor;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.model.vo.FolioInstallationDescriptor;
import com.syvatro.staug.model.vo.SectionDescriptor;
import com.syvatro.staug.model.vo.SectionInstallationDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.PurchasingActivity;
import com.syvatro.staug.purchasing.Receipt;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.signal.collection.SignalingArrayList;
import com.syvatro.staug.signal.collection.SignalingHashMap;
import com.syvatro.staug.signal.collection.SignalingMap;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.FolioDescriptorUtils;
import com.syvatro.staug.utils.ModificationKey;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.Version;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * <h1>A Folio</h1>
 * <p>A folio is a collection of articles and sections related to a particular issue.</p>
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio>
{
	/**
	 * Used as the target viewer version when a descriptor omits one. Through isCompatible, such a
	 * folio opens on any viewer whose major.minor is at least 20.0.
	 */
	public static final Version MINIMUM_VIEWER_VERSION = new Version(20,0,0);

	/** The ID of this folio. It is immutable for a given folio. */
	@DatabaseField(columnName = "id", unique = true)
	private String _id;
	@DatabaseField(columnName = "folioFormatVersion", dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion = null;
	@DatabaseField(columnName = "date")
	private Date _date = null;
	@DatabaseField(columnName = "lastUpdated")
	private Date _lastUpdated = null;
	@DatabaseField(columnName = "magazineTitle")
	private String _magazineTitle = null;
	@DatabaseField(columnName = "folioNumber")
	private String _folioNumber = null;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	private String _description = null;
	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
	private String _storeDescription = null;
	@DatabaseField(columnName = "orientation")
	private SupportedOrientations _supportedOrientations = null;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions;
	@DatabaseField(columnName = "isRightBinding")
	private boolean _isRightBinding = false;
	/**
	 * A non-empty subpath is what isStage tests for.
	 */
	@DatabaseField(columnName = "subpath")
	private String _subpath = null;
	@DatabaseField(columnName = "price")
	private String _price = null;
	@DatabaseField(columnName = "priceAmountMicros")
	private String _priceAmountMicros = null;
	@DatabaseField(columnName = "priceCurrencyCode")
	private String _priceCurrencyCode = null;
	@DatabaseField(columnName = "filter")
	private String _filter = null;
	@DatabaseField(columnName = "coverDate")
	private Date _coverDate = null;
	@DatabaseField(columnName = "issueId")
	private String _issueId = null;
	@DatabaseField(columnName = "productId")
	private String _productId = null;
	@DatabaseField(columnName = "isFree")
	private boolean _isFree = false;
	/**
	 * Defaults to empty rather than null. canPurchase treats a null or empty value as not yet
	 * entitled, and canDownload requires it to be non-empty unless the folio is free.
	 */
	@DatabaseField(columnName = "entitlementType")
	private String _entitlementType = "";
	@DatabaseField(columnName = "subscriberId")
	private String _subscriberId = null;
	@DatabaseField(columnName = "subscriberType")
	private String _subscriberType = null;
	@DatabaseField(columnName = "downloadEntitlementType")
	private String _downloadEntitlementType = null;
	/**
	 * Serialized into one column; reset puts it back to BEGINNING without recording a
	 * PropertyChange.
	 */
	@DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = "isViewable")
	private boolean _isViewable = false;
	@DatabaseField(columnName = "isInstantViewable")
	private boolean _isInstantViewable = false;
	/**
	 * Stays -1 until a descriptor supplies a preview version; updateWith only replaces it with a
	 * non-null input value.
	 */
	@DatabaseField(columnName = "landscapePreviewVersion")
	private int _landscapePreviewVersion = -1;
	@DatabaseField(columnName = "portraitPreviewVersion")
	private int _portraitPreviewVersion = -1;
	/**
	 * Besides being reported by getDownloadSize, it is the basis of the fallback estimate in
	 * calculateUncompressedSize.
	 */
	@DatabaseField(columnName = "downloadSize")
	private long _downloadSize;
	@DatabaseField(columnName = "hasSections")
	private boolean _hasSections = false;
	/**
	 * Created on the first getDao call and shared by every Folio instance after that.
	 */
	static Dao<Folio, String> _dao = null;
	/**
	 * Static, so all folios share one manager; getDao needs it injected before its first call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	FolioFactory _folioFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	InstantViewingUtils _instantViewingUtils;
  @Inject
  AssetUtils _assetUtils;
	@Inject
	FolioDescriptorUtils _folioDescriptorUtils;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	FileUtils _fileUtils;
	@Inject
	SettingsService _settingsService;

	/**
	 * Attached to each purchase operation's removed signal. Only a purchase that ended COMPLETED
	 * chains straight into download(); any other end state starts nothing.
	 */
	private Signal.Handler<Operation<Void>> _purchaseFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> data)
		{
			if (OperationState.COMPLETED.equals(data.getState()))
			{
				download();
			}
		}
	};

	/**
	 * Attached to each archive operation's removed signal. The library model is refreshed only
	 * when the HTML library is not available, whatever state the archive ended in.
	 */
	private Signal.Handler<Operation<Void>> _archiveFinishedHandler = new Signal.Handler<Operation<Void>>()
	{

		@Override
		public void onDispatch(Operation<Void> data)
		{
      if (!_assetUtils.isHtmlLibraryAvailable())
      {
        _libraryModel.update();
      }
		}

	};

	/**
	 * Lazily creates the DAO through the injected static persistence manager and caches it for
	 * later calls.
	 */
	public static Dao<Folio, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	//Needed by ORMLite
	Folio()
	{

	}

	/**
	 * Builds a folio from a server descriptor; a null ID throws IllegalArgumentException. Both
	 * lazy-load flags are set because sections and parts come from the descriptor, so later
	 * accessors never query the database for them. Descriptor sections are added first, and the
	 * default section keyed "" is added afterwards only if none of them already has that name.
	 */
	public Folio(FolioDescriptor info, FolioFactory folioFactory)
	{
		super(NEW_INSTANCE);
		_folioFactory = folioFactory;
		if (info.id != null)
		{
			_id = info.id;
		}
		else
		{
			throw new IllegalArgumentException("A Folio cannot be created without an ID");
		}
		_formatVersion = info.formatVersion;
		// A missing target viewer version falls back to MINIMUM_VIEWER_VERSION, so isCompatible
		// gets a non-null target for descriptor-built folios.
		_targetViewerVersion = info.targetViewerVersion != null ? info.targetViewerVersion : MINIMUM_VIEWER_VERSION;
		_date = info.date;
		_lastUpdated = info.lastUpdated;
		_magazineTitle = info.magazineTitle;
		_folioNumber = info.folioNumber;
		_description = info.description;
		_storeDescription = info.storeDescription;
		_supportedOrientations = info.orientation;
		_isRightBinding = safeAssign(info.isRightBinding);
		_targetDimensions = info.targetDimensions;
		_subpath = info.subpath;
		_filter = info.filter;
		_coverDate = info.coverDate;
		_issueId = info.issueId;
		_productId = info.productId;
		_isFree = safeAssign(info.isFree);
		_currentServerVersion = safeAssign(info.serverVersion);
		_hasSections = safeAssign(info.hasSections);
		_price = info.price;
		_priceAmountMicros = info.priceAmountMicros;
		_priceCurrencyCode = info.priceCurrencyCode;
		_entitlementType = info.entitlementType;
		_subscriberId = info.subscriberId;
		_subscriberType = info.subscriberType;
		_landscapePreviewVersion = safeAssign(info.landscapePreviewVersion);
		_portraitPreviewVersion = safeAssign(info.portraitPreviewVersion);
		_downloadSize = safeAssign(info.downloadSize);
		_haveLoadedParts.set(true);
		_haveLoadedSections.set(true);


		for (SectionDescriptor sectionDescriptor : info.sectionDescriptors)
		{
			Section section = folioFactory.createSection(sectionDescriptor, this);
			_sections.put(section.getName(),section);
		}
		addDefaultSection();

		// An entry whose id lower-cases (in Locale.US) to "htmlresources" becomes an
		// OtherFolioPart. It is indexed by id and by local storage id but never joins the article
		// list. Every other entry becomes an Article in all three collections; the list is not
		// sorted here.
		for (ArticleDescriptor desc : info.articleDescriptors)
		{
			if (!desc.id.toLowerCase(Locale.US).equals("htmlresources"))
			{
				Article article = folioFactory.createArticle(desc, this);

				_articles.add(article);
				_partsMap.put(article.getId(), article);
				_explodedContentMap.put(article.getLocalStorageId(), article);
			}
			else
			{
				OtherFolioPart part = folioFactory.createOtherFolioPart(desc, this);
				_partsMap.put(part.getId(), part);
				_explodedContentMap.put(part.getLocalStorageId(), part);
			}
		}

		if (info.root != null)
		{
			_root = info.root;
		}
	}

	/**
	 * Registers the folio in the Folio cache and lets the superclass finish setup before the
	 * scroll position signal is created. getScrollPositionChangedSignal returns null until this
	 * has run.
	 */
	@Override
	public void postConstruct()
	{
		addToCache(Folio.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.<ChangeSignalMessage<ScrollPosition>>createSignal();
	}

  /**
   * Creation and start of the operation run on the background executor inside the returned
   * FutureTask. Its result is the started FolioDownload, or null when start reports a double
   * start, which is only logged. The only section handed to the operation is the default one keyed
   * "".
   */
  public FutureTask<FolioDownload> download()
  {
    FutureTask<FolioDownload> operation = new FutureTask<FolioDownload>(new Callable<FolioDownload>()
      {
        @Override
        public FolioDownload call()
        {
          FolioDownload lOperation = _operationFactory.createFolioDownload(Folio.this);

          Section defaultSection = _getSections().get("");
          lOperation.addSection(defaultSection);
          try
          {
            lOperation.start(_executor);
          }
          catch (Operation.DoubleStartException e)
          {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            lOperation = null;
          }
          return lOperation;
        }
    });
    _executor.execute(operation);
    return operation;
  }

  /**
   * Follows the same pattern as download(): the FolioUpdate is built, given the default section
   * and started on the executor. The future yields null after a logged double start.
   */
  public FutureTask<FolioUpdate> update()
  {
    FutureTask<FolioUpdate> operation = new FutureTask<FolioUpdate>(new Callable<FolioUpdate>()
    {
      @Override
      public FolioUpdate call()
      {
        FolioUpdate lOperation = _operationFactory.createFolioUpdate(Folio.this);

        Section defaultSection = _getSections().get("");
        lOperation.addSection(defaultSection);
        try
        {
          lOperation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
          DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
          lOperation = null;
        }
        return lOperation;
      }
    });
    _executor.execute(operation);
    return operation;
  }

  /**
   * The archive operation gets _archiveFinishedHandler on its removed signal before it starts, so
   * the handler is in place however quickly the operation finishes. The future yields null after a
   * logged double start.
   */
  public FutureTask<FolioArchive> archive()
  {
    FutureTask<FolioArchive> operation = new FutureTask<FolioArchive>(new Callable<FolioArchive>()
    {
      @Override
      public FolioArchive call()
      {
        FolioArchive lOperation = _operationFactory.createFolioArchive(Folio.this);
        lOperation.getRemovedSignal().add(_archiveFinishedHandler);

        try
        {
          lOperation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
          DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
          lOperation = null;
        }
        return lOperation;
      }
    });
    _executor.execute(operation);
    return operation;
  }

	/**
	 * The purchasing activity is handed to the operation. _purchaseFinishedHandler is registered
	 * before start, so a completed purchase is followed by download(). The future yields null
	 * after a logged double start.
	 */
	public FutureTask<FolioPurchase> purchase(final PurchasingActivity submitter)
	{
		FutureTask<FolioPurchase> operation = new FutureTask<FolioPurchase>(new Callable<FolioPurchase>() {
			@Override
			public FolioPurchase call() {
				FolioPurchase lOperation = _operationFactory.createFolioPurchase(Folio.this, submitter);
				lOperation.getRemovedSignal().add(_purchaseFinishedHandler);
				try
				{
					lOperation.start(_executor);
				}
				catch (Operation.DoubleStartException e)
				{
					DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
					lOperation = null;
				}

				return lOperation;
			}
		});
		_executor.execute(operation);
		return operation;
	}

	/**
	 * Starts a RegisterReceipt operation for the given receipt on the executor. No completion
	 * handler is attached, and the future yields null after a logged double start.
	 */
	public FutureTask<RegisterReceipt> registerReceipt(final Receipt receipt)
	{
		FutureTask<RegisterReceipt> operation = new FutureTask<RegisterReceipt>(new Callable<RegisterReceipt>() {
			@Override
			public RegisterReceipt call() {
				RegisterReceipt lOperation = _operationFactory.createRegisterReceipt(Folio.this, receipt);
				try
				{
					lOperation.start(_executor);
				}
				catch (Operation.DoubleStartException e)
				{
					DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
					lOperation = null;
				}

				return lOperation;
			}
		});
		_executor.execute(operation);
		return operation;
	}

	/**
	 * Updates the current folio with server data.
	 * @param modificationKey key required to modify this item
	 * @param input the server data
	 * @return true if any property changed
	 */
	public boolean updateWith(ModificationKey modificationKey, FolioDescriptor input)
	{
    boolean changed = false;
    if (!validateKey(modificationKey))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
		_writeLock.lock();
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		// Calculated values are captured before any field changes: the superclass values, then
		// canPurchase and isCompatible. getCalculatedChanges compares against them later.
		Queue<Object> oldValues = getCalculatedPropertyValues();
		try
		{

			// An ID mismatch is rejected inside the try, so the finally block still releases the
			// write lock.
			if (!_id.equals(input.id))
			{
				throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
			}
			// Each property follows the same rule: a null input value never clears the stored one,
			// and a change is recorded only when the new value is non-null and differs. For
			// example, a stored price of null with input price "1.99" records a change from null
			// to "1.99"; a later input price of null leaves "1.99" in place.
			if (input.formatVersion != null && (_formatVersion == null || !_formatVersion.equals(input.formatVersion)))
			{
				changes.add(new PropertyChange<Folio>(this,"folioFormatVersion", _formatVersion, input.formatVersion));
				_formatVersion = input.formatVersion;
			}
			if (input.targetViewerVersion != null && (_targetViewerVersion == null || !_targetViewerVersion.equals(input.targetViewerVersion)))
			{
				changes.add(new PropertyChange<Folio>(this,"targetViewerVersion",_targetViewerVersion, input.targetViewerVersion));
				_targetViewerVersion = input.targetViewerVersion;
			}
			if ((input.date != null) && (_date == null || !_date.equals(input.date)))
			{
				changes.add(new PropertyChange<Folio>(this,"date", _date, input.date));
				_date = input.date;
			}
			if ((input.lastUpdated != null) && (_lastUpdated == null || !_lastUpdated.equals(input.lastUpdated)))
			{
				changes.add(new PropertyChange<Folio>(this,"lastUpdated", _lastUpdated, input.lastUpdated));
				_lastUpdated = input.lastUpdated;
			}
			if ((input.magazineTitle != null) && (_magazineTitle == null || !_magazineTitle.equals(input.magazineTitle)))
			{
				changes.add(new PropertyChange<Folio>(this,"magazineTitle", _magazineTitle, input.magazineTitle));
				_magazineTitle = input.magazineTitle;
			}
			if ((input.folioNumber != null) && (_folioNumber == null || !_folioNumber.equals(input.folioNumber)))
			{
				changes.add(new PropertyChange<Folio>(this,"folioNumber", _folioNumber, input.folioNumber));
				_folioNumber = input.folioNumber;
			}
			if ((input.description != null) && (_description == null || !_description.equals(input.description)))
			{
				changes.add(new PropertyChange<Folio>(this,"description", _description, input.description));
				_description = input.description;
			}
			if ((input.storeDescription != null) && (_storeDescription == null || !_storeDescription.equals(input.storeDescription)))
			{
				changes.add(new PropertyChange<Folio>(this,"storeDescription", _storeDescription, input.storeDescription));
				_storeDescription = input.storeDescription;
			}
			// The boxed booleans and numbers are unboxed only after their null check, so a value
			// missing from the descriptor keeps the current one.
			if (input.isRightBinding != null && _isRightBinding != input.isRightBinding)
			{
				changes.add(new PropertyChange<Folio>(this,"isRightBinding", _isRightBinding, input.isRightBinding));
				_isRightBinding =  input.isRightBinding;
			}
			if (input.targetDimensions != null && (_targetDimensions == null || !_targetDimensions.equals(input.targetDimensions)))
			{
				changes.add(new PropertyChange<Folio>(this,"targetDimensions", _targetDimensions, input.targetDimensions));
				_targetDimensions = input.targetDimensions;
			}
			if ((input.subpath != null) && (_subpath == null || !_subpath.equals(input.subpath)))
			{
				changes.add(new PropertyChange<Folio>(this,"subpath", _subpath, input.subpath));
				_subpath = input.subpath;
			}
			if ((input.filter != null) && (_filter == null || !_filter.equals(input.filter)))
			{
				changes.add(new PropertyChange<Folio>(this,"filter", _filter, input.filter));
				_filter = input.filter;
			}
			if ((input.coverDate != null) && (_coverDate == null || !_coverDate.equals(input.coverDate)))
			{
				changes.add(new PropertyChange<Folio>(this,"coverDate", _coverDate, input.coverDate));
				_coverDate = input.coverDate;
			}
			if ((input.issueId != null) && (_issueId == null || !_issueId.equals(input.issueId)))
			{
				changes.add(new PropertyChange<Folio>(this,"issueId", _issueId, input.issueId));
				_issueId = input.issueId;
			}
			if ((input.productId != null) && (_productId == null || !_productId.equals(input.productId)))
			{
				changes.add(new PropertyChange<Folio>(this,"productId", _productId, input.productId));
				_productId = input.productId;
			}
			if (input.isFree != null && _isFree != input.isFree)
			{
				changes.add(new PropertyChange<Folio>(this,"isFree", _isFree, input.isFree));
				_isFree =  input.isFree;
			}
			if (input.serverVersion != null && _currentServerVersion != input.serverVersion)
			{
				changes.add(new PropertyChange<Folio>(this,"currentServerVersion", _currentServerVersion, input.serverVersion));
				_currentServerVersion = input.serverVersion;
			}
			if (input.hasSections != null && _hasSections != input.hasSections)
			{
				changes.add(new PropertyChange<Folio>(this,"hasSections", _hasSections, input.hasSections));
				_hasSections = input.hasSections;
			}

			if ((input.price != null) && (_price == null || !_price.equals(input.price)))
			{
				changes.add(new PropertyChange<Folio>(this,"price", _price, input.price));
				_price = input.price;
			}
			if ((input.priceAmountMicros != null) && (_priceAmountMicros == null || !_priceAmountMicros.equals(input.priceAmountMicros)))
			{
				changes.add(new PropertyChange<Folio>(this,"priceAmountMicros", _priceAmountMicros, input.priceAmountMicros));
				_priceAmountMicros = input.priceAmountMicros;
			}
			if ((input.priceCurrencyCode != null) && (_priceCurrencyCode == null || !_priceCurrencyCode.equals(input.priceCurrencyCode)))
			{
				changes.add(new PropertyChange<Folio>(this,"priceCurrencyCode", _priceCurrencyCode, input.priceCurrencyCode));
				_priceCurrencyCode = input.priceCurrencyCode;
			}
			if (input.landscapePreviewVersion != null && _landscapePreviewVersion != input.landscapePreviewVersion)
			{
				changes.add(new PropertyChange<Folio>(this,"landscapePreviewVersion", _landscapePreviewVersion, input.landscapePreviewVersion));
				_landscapePreviewVersion = input.landscapePreviewVersion;
			}
			if (input.portraitPreviewVersion != null && _portraitPreviewVersion != input.portraitPreviewVersion)
			{
				changes.add(new PropertyChange<Folio>(this,"portraitPreviewVersion", _portraitPreviewVersion, input.portraitPreviewVersion));
				_portraitPreviewVersion = input.portraitPreviewVersion;
			}
			if (input.downloadSize != null && _downloadSize != input.downloadSize)
			{
				changes.add(new PropertyChange<Folio>(this,"downloadSize", _downloadSize, input.downloadSize));
				_downloadSize = input.downloadSize;
			}
			if (input.entitlementType != null && (_entitlementType == null || !_entitlementType.equals(input.entitlementType)))
			{
				changes.add(new PropertyChange<Folio>(this,"entitlementType", _entitlementType, input.entitlementType));
				_entitlementType = input.entitlementType;
			}
			if ((input.subscriberId != null) && (_subscriberId == null || !_subscriberId.equals(input.subscriberId)))
			{
				changes.add(new PropertyChange<Folio>(this,"subscriberId", _subscriberId, input.subscriberId));
				_subscriberId = input.subscriberId;
			}
			if ((input.subscriberType != null) && (_subscriberType == null || !_subscriberType.equals(input.subscriberType)))
			{
				changes.add(new PropertyChange<Folio>(this,"subscriberType", _subscriberType, input.subscriberType));
				_subscriberType = input.subscriberType;
			}
			// Orientation comes from the descriptor utilities' evaluation of the whole input
			// rather than being copied from input.orientation. A null evaluation keeps the current
			// value.
			SupportedOrientations evaluatedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(input);
			if (evaluatedOrientations != null && (_supportedOrientations == null || !_supportedOrientations.equals(evaluatedOrientations)))
			{
				changes.add(new PropertyChange<Folio>(this,"orientation", _supportedOrientations, evaluatedOrientations));
				_supportedOrientations = evaluatedOrientations;
			}

		}
		finally
		{
			_writeLock.unlock();
		}

		// Sections and articles are merged after the write lock is released, and only when the
		// descriptor lists any. An empty list leaves existing children untouched rather than
		// removing them.
		if (!input.sectionDescriptors.isEmpty())
		{
			updateSections(input.sectionDescriptors);
		}
		if (!input.articleDescriptors.isEmpty())
		{
			updateArticles(input.articleDescriptors, input.updateOnly);
		}
		// Derived changes, the persisted flag and the signal are handled only when a scalar
		// property changed. A descriptor that alters only children dispatches nothing here and
		// returns false.
		if (!changes.isEmpty())
		{
			changes.addAll(getCalculatedChanges(oldValues));
			_persisted.set(false);
			_changedSignal.dispatch(changes);
			changed = true;
		}

		return changed;
	}

	/**
	 * Applies the server fields through updateWith, which takes and releases its own write lock,
	 * then applies installation state under a fresh write lock. Installation changes mark the
	 * folio unpersisted and make the result true, but they add no PropertyChange and dispatch no
	 * signal. A null descriptor throws IllegalArgumentException after the key check passes.
	 */
	public boolean updateInstallationWith(ModificationKey modificationKey, FolioInstallationDescriptor installationInfo)
	{
    boolean changed = false;
    if (!validateKey(modificationKey))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }

		if (installationInfo == null)
		{
			throw new IllegalArgumentException("Input parameter can not be null");
		}
    changed = updateWith(modificationKey, installationInfo);
		_writeLock.lock();
		try
		{
			if(installationInfo.installedVersion != null && _installedVersion != installationInfo.installedVersion)
			{
				_installedVersion = installationInfo.installedVersion;
				_persisted.set(false);
        changed = true;
			}
			if(installationInfo.localStorageId != null && _localStorageId != installationInfo.localStorageId)
			{
				_localStorageId = installationInfo.localStorageId;
				_persisted.set(false);
        changed = true;
			}
			if(installationInfo.isInstalled != null && _isInstalled != installationInfo.isInstalled)
			{
				_isInstalled = installationInfo.isInstalled;
				_persisted.set(false);
        changed = true;
			}
			// Section and part installation lists are merged only when non-empty, still under the
			// write lock. Unlike the merges in updateWith, these drop any non-default child
			// missing from the list.
			if(!installationInfo.sectionInstallationDescriptors.isEmpty())
			{
				updateSectionsInstallation(installationInfo.sectionInstallationDescriptors);
			}
			if(!installationInfo.articleInstallationDescriptors.isEmpty())
			{
				updateArticlesInstallation(installationInfo.articleInstallationDescriptors);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		return changed;
	}

	/**
	 * Parts and sections are collected before the read lock is taken, so any first-time database
	 * load happens outside it. The descriptor copies every scalar field, plus one installation
	 * descriptor per section and one per part.
	 */
	public FolioInstallationDescriptor createFolioInstallationDescriptor()
	{
    final Collection<Section> sections = _getSections().values();
    final Collection<FolioPart<?>> partsMap = _getPartsMap().values();

		_readLock.lock();
		FolioInstallationDescriptor info = null;
		try
		{
			// A folio without an ID cannot be described; this throws instead of returning a
			// partial descriptor.
			if (_id == null)
			{
				throw new IllegalArgumentException("Invalid folio because its ID is null");
			}
			info = new FolioInstallationDescriptor();

			info.id = _id;
			info.formatVersion = _formatVersion;
			info.targetViewerVersion = _targetViewerVersion;
			info.date = _date;
			info.lastUpdated = _lastUpdated;
			info.magazineTitle = _magazineTitle;
			info.folioNumber = _folioNumber;
			info.description = _description;
			info.storeDescription = _storeDescription;
			info.orientation = _supportedOrientations;
			info.isRightBinding = _isRightBinding;
			info.targetDimensions = _targetDimensions;
			info.subpath = _subpath;
			info.filter = _filter;
			info.coverDate = _coverDate;
			info.issueId = _issueId;
			info.productId = _productId;
			info.isFree = _isFree;
			info.serverVersion = _currentServerVersion;
			info.hasSections = _hasSections;
			info.price = _price;
			info.priceAmountMicros = _priceAmountMicros;
			info.priceCurrencyCode = _priceCurrencyCode;
			info.landscapePreviewVersion = _landscapePreviewVersion;
			info.portraitPreviewVersion = _portraitPreviewVersion;
			info.downloadSize = _downloadSize;
			info.subscriberId = _subscriberId;
			info.subscriberType = _subscriberType;
			info.entitlementType = _entitlementType;
			info.root = _root;
			info.installedVersion = _installedVersion;
			info.isInstalled = _isInstalled;
			info.localStorageId = _localStorageId;
			for(final Section section : sections)
			{
				SectionInstallationDescriptor descriptor = section.createSectionInstallationDescriptor();
				info.sectionInstallationDescriptors.add(descriptor);
			}
			for(final FolioPart<?> part : partsMap)
			{
				info.articleInstallationDescriptors.add(part.createArticleInstallationDescriptor(true));
			}
		}
		finally
		{
			_readLock.unlock();
		}
		return info;
	}

	/**
	 * Appends canPurchase and then isCompatible after the superclass values; getCalculatedChanges
	 * must remove them in this same order.
	 */
	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		Queue<Object> values = super.getCalculatedPropertyValues();

		values.add(canPurchase());
		values.add(isCompatible());

		return values;
	}

	/**
	 * Relies on the superclass call consuming exactly its own entries, leaving canPurchase at the
	 * head and isCompatible next. A missing entry, seen as peek returning null, throws
	 * IllegalArgumentException. For example, if canPurchase was true before an update set isFree
	 * and is false now, a canPurchase change from true to false is appended.
	 */
	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
	{
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);

		if (oldValues.peek() != null)
		{
			Boolean oldCanPurchase = (Boolean)oldValues.remove();
			if (oldCanPurchase != canPurchase())
			{
				changes.add(new PropertyChange<Folio>(this,"canPurchase",oldCanPurchase,canPurchase()));
			}
		}
		else
		{
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}

		if (oldValues.peek() != null)
		{
			Boolean oldIsCompatible = (Boolean)oldValues.remove();
			if (oldIsCompatible != isCompatible())
			{
				changes.add(new PropertyChange<Folio>(this,"isCompatible",oldIsCompatible,isCompatible()));
			}
		}
		else
		{
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}

		return changes;
	}

	/**
	 * Merges section descriptors by name. For example, with existing sections "", A and B and
	 * descriptors for A and C, A is updated in place and C is created. B is treated as missing:
	 * kept and marked for deletion if installed, otherwise removed from the map and unpersisted.
	 * The default section "" is never removed, even when absent from the descriptors.
	 */
	private void updateSections(List<SectionDescriptor> sectionDescriptors)
	{
		Map<String,Section> sectionsToAdd = new HashMap<String,Section>();
		List<String> sectionsToRemove = new ArrayList<String>();
		// The clone starts as every known section. Each name matched by a descriptor is struck
		// off, so what remains is the set the server no longer lists.
		HashMap<String, Section> sectionsToCheckForDeletion = (HashMap<String,Section>)_getSections().clone();
		for (SectionDescriptor sectionDescriptor : sectionDescriptors)
		{
			Section currentSection = _getSections().get(sectionDescriptor.name);
			if (currentSection != null)
			{
				sectionsToCheckForDeletion.remove(currentSection.getName());
				currentSection.updateWith(modificationKey, sectionDescriptor);
			}
			else
			{
				//make a new section
				Section section = _folioFactory.createSection(sectionDescriptor, this);
				sectionsToAdd.put(section.getName(),section);
			}
		}

		List<Section> sectionsForUnpersist = new ArrayList<Section>();
		for (String sectionNameToCheck: sectionsToCheckForDeletion.keySet())
		{
			if (!sectionNameToCheck.equals(""))
			{
				Section section = _getSections().get(sectionNameToCheck);
				if (section != null)
				{
					if (section.isInstalled())
					{
						//We will be removing the content later
						section.markForDeletion(modificationKey);
					}
					else
					{
						sectionsToRemove.add(sectionNameToCheck);
						sectionsForUnpersist.add(section);
					}
				}
			}
		}
		// Map edits are applied in one batch under the write lock; unpersisting waits until after
		// the lock is released.
		_writeLock.lock();
		try
		{
			_getSections().putAll(sectionsToAdd);
			_getSections().removeAll(sectionsToRemove);
		}
		finally
		{
			_writeLock.unlock();
		}

		// A failure to unpersist one section is logged and the loop continues with the rest. The
		// section has already left the map either way.
		for (Section section : sectionsForUnpersist)
		{
			try
			{
				section.unpersist();
			}
			catch (SQLException e) {
				DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + section.getName(), e);
			}
		}
	}

	/**
	 * Unlike updateSections, everything here runs under the write lock. Any section missing from
	 * the list, except the default "", is removed and unpersisted whether or not it is installed.
	 * New sections get their installation state applied before they are inserted.
	 */
	private void updateSectionsInstallation(List<SectionInstallationDescriptor> sectionInstallationDescriptors)
	{
		_writeLock.lock();
		try
		{
			HashMap<String, Section> sectionsToCheckForDeletion = (HashMap<String,Section>)_getSections().clone();
			Map<String,Section> sectionsForCreation = new HashMap<String,Section>();
			for (SectionInstallationDescriptor sectionInstallationDescriptor : sectionInstallationDescriptors)
			{
				Section currentSection = _getSections().get(sectionInstallationDescriptor.name);
				if (currentSection != null)
				{
					sectionsToCheckForDeletion.remove(currentSection.getName());
					currentSection.updateInstallationWith(modificationKey, sectionInstallationDescriptor);
				}
				else
				{
					//make a new section
					Section section = _folioFactory.createSection(sectionInstallationDescriptor, this);
					section.updateInstallationWith(modificationKey, sectionInstallationDescriptor);
					sectionsForCreation.put(section.getName(),section);
				}
			}
			_getSections().putAll(sectionsForCreation);
			List<String> sectionsToRemove = new ArrayList<String>();
			List<Section> sectionsForUnpersist = new ArrayList<Section>();
			for (String sectionToCheckForDeletion: sectionsToCheckForDeletion.keySet())
			{
				if (!sectionToCheckForDeletion.equals(""))
				{
					Section section = _getSections().get(sectionToCheckForDeletion);
					if (section != null)
					{
						sectionsToRemove.add(sectionToCheckForDeletion);
						sectionsForUnpersist.add(section);
					}
				}
			}
			_getSections().removeAll(sectionsToRemove);
			for (Section section : sectionsForUnpersist)
			{
				try
				{
					section.unpersist();
				}
				catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + section.getName(), e);
				}
			}
		}
		finally
		{
			_writeLock.unlock();
		}

	}

	/**
	 * Merges article descriptors by id across articles and other parts. With updateOnly true, only
	 * parts already known are updated: nothing is created, removed or marked. Otherwise unknown
	 * ids become new parts, and known parts missing from the list are marked for deletion when
	 * installed, or dropped and unpersisted when not. The article list is re-sorted by index at
	 * the end in either case.
	 */
	private void updateArticles(List<ArticleDescriptor> articleInfos, boolean updateOnly)
	{
		Map<String, FolioPart<?>> partsToAdd = new HashMap<String, FolioPart<?>>();
		List<Article> articlesToAdd = new ArrayList<Article>();
		List<Article> articlesToRemove = new ArrayList<Article>();
		List<String> idsOfPartsToRemove = new ArrayList<String>();
		List<FolioPart<?>> unloadedParts = new ArrayList<FolioPart<?>>();
		HashMap<String, FolioPart<?>> partsToCheckForDeletion = (HashMap<String,FolioPart<?>>)_getPartsMap().clone();
		for (ArticleDescriptor articleDescriptor : articleInfos)
		{
			FolioPart<?> currentPart = _getPartsMap().get(articleDescriptor.id);
			if (currentPart != null)
			{
				partsToCheckForDeletion.remove(currentPart.getId());
				currentPart.updateWith(modificationKey, articleDescriptor);
			}
			else if (updateOnly == false)
			{
				//make a new part
				if (!articleDescriptor.id.toLowerCase(Locale.US).equals("htmlresources"))
				{
					Article article = _folioFactory.createArticle(articleDescriptor, this);
					articlesToAdd.add(article);
					partsToAdd.put(article.getId(), article);
					// The exploded-content index is edited right away, while the article list and
					// parts map change later in one batch under the write lock.
					_explodedContentMap.put(article.getLocalStorageId(), article);
				}
				else
				{
					FolioPart<?> part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
					partsToAdd.put(part.getId(), part);
					_explodedContentMap.put(part.getLocalStorageId(), part);
				}
			}
		}
		if (updateOnly == false)
		{
			for (String idToCheckForDeletion: partsToCheckForDeletion.keySet())
			{
				FolioPart<?> part = _getPartsMap().get(idToCheckForDeletion);
				if (part != null)
				{
					if (part.isInstalled())
					{
						//We will be removing the content later
						part.markForDeletion(modificationKey);
					}
					else
					{
						if (part instanceof Article)
						{
							articlesToRemove.add((Article)part);
						}

						idsOfPartsToRemove.add(idToCheckForDeletion);
						_explodedContentMap.remove(part.getLocalStorageId());
						unloadedParts.add(part);
					}
				}
			}
		}
		_writeLock.lock();
		try
		{
			if (updateOnly == false)
			{
				_getArticles().addAll(articlesToAdd);
				_getPartsMap().putAll(partsToAdd);
				_getArticles().removeAll(articlesToRemove);
				_getPartsMap().removeAll(idsOfPartsToRemove);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		for (FolioPart<?> part : unloadedParts)
		{
			try
			{
				part.unpersist();
			}
			catch (SQLException e) {
				DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
			}
		}
		// Sorting follows the binding direction, so a right-bound folio lists its articles by
		// descending index.
		Collections.sort(_getArticles(),new ArticleComparatorByIndex(_isRightBinding));
	}

	/**
	 * Runs entirely under the write lock. Every part missing from the list is removed from the
	 * article list and parts map and unpersisted, regardless of installed state. New parts get
	 * their installation state before insertion.
	 */
	private void updateArticlesInstallation(List<ArticleInstallationDescriptor> articleInstallationDescriptors)
	{
		_writeLock.lock();
		try
		{
			HashMap<String, FolioPart<?>> partsToCheckForDeletion = (HashMap<String,FolioPart<?>>)_getPartsMap().clone();
			Map<String, FolioPart<?>> partsForCreation = new HashMap<String, FolioPart<?>>();
			List<Article> articlesForCreation = new ArrayList<Article>();
			for (ArticleInstallationDescriptor articleDescriptor : articleInstallationDescriptors)
			{
				FolioPart<?> currentPart = _getPartsMap().get(articleDescriptor.id);
				if (currentPart != null)
				{
					partsToCheckForDeletion.remove(currentPart.getId());
					currentPart.updateInstallationWith(modificationKey, articleDescriptor);
				}
				else
				{
					//make a new part
					if (!articleDescriptor.id.toLowerCase(Locale.US).equals("htmlresources"))
					{
						Article article = _folioFactory.createArticle(articleDescriptor, this);
						article.updateInstallationWith(modificationKey, articleDescriptor);
						articlesForCreation.add(article);
						partsForCreation.put(article.getId(), article);
					}
					else
					{
						FolioPart<?> part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
						part.updateInstallationWith(modificationKey, articleDescriptor);
						partsForCreation.put(part.getId(), part);
					}
				}
			}
			_getArticles().addAll(articlesForCreation);
			_getPartsMap().putAll(partsForCreation);
			List<Article> articlesToRemove = new ArrayList<Article>();
			List<String> idsOfPartsToRemove = new ArrayList<String>();
			List<FolioPart<?>> partsForUnpersist = new ArrayList<FolioPart<?>>();
			for (String partToCheckForDeletion: partsToCheckForDeletion.keySet())
			{
				FolioPart<?> part = _getPartsMap().get(partToCheckForDeletion);
				if (part != null)
				{
					if (part instanceof Article)
					{
						articlesToRemove.add((Article)part);
					}
					idsOfPartsToRemove.add(partToCheckForDeletion);
					partsForUnpersist.add(part);
				}
			}
			_getArticles().removeAll(articlesToRemove);
			_getPartsMap().removeAll(idsOfPartsToRemove);
			for (FolioPart<?> part : partsForUnpersist)
			{
				try
				{
					part.unpersist();
				}
				catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
				}
			}
			Collections.sort(_getArticles(),new ArticleComparatorByIndex(_isRightBinding));
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Returns the folio to an uninstalled state: clears the installed, installed-version and
	 * viewable fields, the scroll position and the download entitlement, drops all parts and
	 * sections, then deletes their records and the folio's content files. Parts and sections are
	 * snapshotted before the write lock is taken because the accessors may load them from the
	 * database.
	 */
	public void reset(ModificationKey key)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		ArrayList<FolioPart<?>> partsList = new ArrayList<FolioPart<?>>(_getPartsMap().size());

		partsList.addAll(_getPartsMap().values());

		ArrayList<Section> sectionsList = new ArrayList<Section>(_getSections().size());
		sectionsList.addAll(_getSections().values());

		_writeLock.lock();

		try
		{
			Queue<Object> oldValues = getCalculatedPropertyValues();

			if (_isInstalled)
			{
				changes.add(new PropertyChange<Folio>(this,"isInstalled", _isInstalled, false));
				_isInstalled = false;
			}
			if (_installedVersion != -1)
			{
				changes.add(new PropertyChange<Folio>(this,"installedVersion", _installedVersion, -1));
				_installedVersion = -1;
			}
			if (_isViewable)
			{
				changes.add(new PropertyChange<Folio>(this,"isViewable", _isViewable, false));
				_isViewable = false;
			}
			// The scroll position is reset without a PropertyChange entry and without firing the
			// scroll signal.
			_scrollPosition = ScrollPosition.BEGINNING;
			if (_downloadEntitlementType != null)
			{
				changes.add(new PropertyChange<Folio>(this,"downloadEntitlementType", _downloadEntitlementType, null));
				_downloadEntitlementType = null;
			}

      // Parts are orphaned and the maps cleared while the lock is held; the parts themselves are
      // deleted only after it is released.
      for(final FolioPart<?> part : partsList)
      {
        part.orphan();
      }

			_partsMap.clear();
			_explodedContentMap.clear();
			_articles.clear();

			_getSections().clear();

			_persisted.set(false);
			changes.addAll(getCalculatedChanges(oldValues));
		}
		finally
		{
			_writeLock.unlock();
			// The change signal fires from the finally block after unlocking, so listeners run
			// without the write lock and are told of changes gathered so far even if clearing
			// threw.
			if (changes.size()>0)
			{
				_changedSignal.dispatch(changes);
			}
		}

		// Deletion errors of any kind are logged and the loop moves on, so one failing part stops
		// neither the others nor the later steps.
		for(final FolioPart<?> part : partsList)
		{
			try
			{
				part.delete();
			}
			catch (Exception e1)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e1);
			}
		}

		for(final Section section : sectionsList) {
      try
      {
        section.unpersist();
      }
      catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Section [%s] could not be removed from the database", section);
      }
		}
		// The default section is recreated before persisting, so the stored folio again has its ""
		// section.
		addDefaultSection();
		try
		{
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist [%s] after a reset", this);
		}

		// The root content directory and any temporary file are deleted last, after the database
		// state has been reset.
		if (_root != null && _root.exists())
		{
			_fileUtils.recursiveDelete(_root,null);
		}

		if(_tempFile != null && _tempFile.exists())
		{
			_fileUtils.recursiveDelete(_tempFile, null);
		}
	}

	/**
	 * Creates the default section keyed "" with server version 1 only when it is absent, so
	 * repeated calls add it once. Adding it marks the folio unpersisted.
	 */
	private void addDefaultSection()
	{
		if (!_getSections().containsKey(""))
		{
			SectionDescriptor sectionDescriptor = new SectionDescriptor();
			sectionDescriptor.name = "";
			sectionDescriptor.serverVersion = 1;
			Section section = _folioFactory.createSection(sectionDescriptor, this);
			_getSections().put(section.getName(), section);
			_persisted.set(false);
		}
	}

	/**
	 * Adds a part by id and, for an Article, appends it to the article list without re-sorting. An
	 * existing part with the same id is replaced in the map.
	 */
	void addPart(FolioPart<?> part)
	{
		_writeLock.lock();
		try
		{
			_getPartsMap().put(part.getId(),part);
			if (part instanceof Article)
			{
				_getArticles().add((Article)part);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Returns true only if the id was in the parts map and, for an Article, the article list also
	 * held it. The && short-circuits, so an article missing from the map is not removed from the
	 * list at all. Non-articles return the map result alone.
	 */
	boolean removePart(FolioPart<?> part)
	{
		boolean result = false;
		_writeLock.lock();
		try
		{
			result = _getPartsMap().remove(part.getId()) != null;
			if (part instanceof Article)
			{
			  result = result && _getArticles().remove((Article) part);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		return result;
	}

	public String getId()
	{
		_readLock.lock();
		try
		{
			return _id;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Version getFormatVersion()
	{
		_readLock.lock();
		try
		{
			return _formatVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubpath()
	{
		_readLock.lock();
		try
		{
			return _subpath;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getPrice()
	{
		_readLock.lock();
		try
		{
			return _price;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getPriceAmountMicros()
	{
		_readLock.lock();
		try
		{
			return _priceAmountMicros;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getPriceCurrencyCode()
	{
		_readLock.lock();
		try
		{
			return _priceCurrencyCode;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFilter()
	{
		_readLock.lock();
		try
		{
			return _filter;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getCoverDate()
	{
		_readLock.lock();
		try
		{
			return _coverDate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getIssueId()
	{
		_readLock.lock();
		try
		{
			return _issueId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getProductId()
	{
		_readLock.lock();
		try
		{
			return _productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * The superclass check runs before the read lock. After it, the folio is purchasable only when
	 * it is not free, has no entitlement recorded and has a price set. For example, isFree false,
	 * entitlement "" and price "0.99" give true, while an entitlement of "x" gives false.
	 */
	public boolean canPurchase()
	{
		boolean result = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try
		{
			result = result && !_isFree && Strings.isNullOrEmpty(_entitlementType) && !Strings.isNullOrEmpty(_price);
		}
		finally
		{
			_readLock.unlock();
		}
		return result;
	}

	/**
	 * True only while the current state-changing operation is a BaseFolioDownload; a null or any
	 * other operation gives false. The operation is fetched before the read lock is taken.
	 */
	public boolean isDownloading()
	{
		Operation<?> operation = _getCurrentStateChangingOperation();

		_readLock.lock();
		try
		{
			boolean result = operation instanceof BaseFolioDownload;
			return result;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Adds to the superclass check that the folio must be free or carry a non-empty entitlement,
	 * the opposite of the entitlement condition in canPurchase.
	 */
	@Override
	public boolean canDownload()
	{
		boolean result = super.canDownload();
		_readLock.lock();
		try
		{
			result = result && (_isFree || !Strings.isNullOrEmpty(_entitlementType));
		}
		finally
		{
			_readLock.unlock();
		}
		return result;
	}

	public boolean hasSections()
	{
		_readLock.lock();
		try
		{
			return _hasSections;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	// Instant viewing is always reported as unavailable
	public boolean isInstantViewable()
	{
		_readLock.lock();
		_readLock.unlock();
		return false;
	}

	/**
	 * Dispatches the change while the write lock is still held, and only when the value actually
	 * changes.
	 */
	public void setInstantViewable(ModificationKey modificationKey, boolean isInstantViewable)
	{
    if (!validateKey(modificationKey))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
		_writeLock.lock();
		try
		{
			if (_isInstantViewable != isInstantViewable)
			{
				List<PropertyChange<Folio>> changes = PropertyChange.createList(this,"isInstantViewable", _isInstantViewable, isInstantViewable);
				_isInstantViewable = isInstantViewable;
				_persisted.set(false);
				_changedSignal.dispatch(changes);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	@Override
	public long getDownloadSize()
	{
		_readLock.lock();
		try
		{
			return _downloadSize;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Returns the live signaling map itself, so callers see later merges rather than a snapshot.
	 */
	public SignalingMap<String, Section> getSections()
	{
		return _getSections();
	}

	/**
	 * Set by the constructor for descriptor-built folios. For folios read from the database it
	 * starts false, so the first _getSections call queries the sections table.
	 */
	private AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);

	/**
	 * The flag is flipped before the query, inside a block synchronized on it, so only one thread
	 * loads and a failed query is logged and never retried. Sections whose folioId column matches
	 * this folio are added by name.
	 */
	private SignalingHashMap<String, Section> _getSections()
	{
		synchronized (_haveLoadedSections)
		{
			if (!_haveLoadedSections.getAndSet(true))
			{
				try
				{
					List<Section> results = Section.getDao().queryBuilder().where().eq("folioId",this).query();

					for (Section section : results)
					{
						_sections.put(section.getName(), section);
					}

				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing Articles");
				}
			}
		}

		_readLock.lock();
		try
		{
			return _sections;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	private final SignalingHashMap<String,Section> _sections = new SignalingHashMap<String,Section>();
	public SignalingMap<String, FolioPart<?>> getPartsMap()
	{
		return _getPartsMap();
	}

	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);

	/**
	 * Loads once, like _getSections: articles first, sorted by index in binding order, then other
	 * parts. Both kinds go into the parts map and the exploded-content index, but only articles go
	 * into the article list. An SQLException is logged and keeps whatever was loaded before it.
	 */
	private SignalingHashMap<String, FolioPart<?>> _getPartsMap()
	{
		synchronized (_haveLoadedParts)
		{
			if (!_haveLoadedParts.getAndSet(true))
			{
				try
				{
					List<Article> articles = Article.getDao().queryBuilder().where().eq("folioId",this).query();

					for (Article article : articles)
					{
						_partsMap.put(article.getId(), article);
						_explodedContentMap.put(article.getLocalStorageId(), article);
						_articles.add(article);
					}
					Collections.sort(_articles,new ArticleComparatorByIndex(_isRightBinding));

					List<OtherFolioPart> otherParts = OtherFolioPart.getDao().queryBuilder().where().eq("folioId",this).query();
					for (OtherFolioPart part : otherParts)
					{
						_partsMap.put(part.getId(), part);
						_explodedContentMap.put(part.getLocalStorageId(), part);
					}
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, "Folio#_getPartsMap(): There was a problem accessing the Database", e);
				}
			}
		}

		_readLock.lock();
		try
		{
			return _partsMap;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	/**
	 * Keyed by local storage id rather than part id; it maps a path segment back to its part for
	 * instant viewing.
	 */
	private final HashMap<String, FolioPart<?>> _explodedContentMap = new HashMap<String, FolioPart<?>>();
	/**
	 * Keyed by part id, holding articles and other parts alike.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();

	/**
	 * An empty index triggers the parts loader. Once loading has happened, a folio with no parts
	 * still yields the empty map.
	 */
	private HashMap<String, FolioPart<?>> _getInstantViewingMap()
	{
		HashMap<String, FolioPart<?>> result = null;
		if (_explodedContentMap.size() > 0)
		{
			result = _explodedContentMap;
		}
		else
		{
			_getPartsMap(); // Will populate _explodedContentMap
			result = _explodedContentMap;
		}
		return result;
	}

	/**
	 * Maps a local file under the folio root to a URL on the exploded content service. The root
	 * prefix is stripped, and the first remaining segment is taken as a local storage id. For
	 * example, root "/r" and path "/r/abc/img/x.png" give relative path "abc/img/x.png" and id
	 * "abc". If a part has that id, the result is the configured endpoint joined with
	 * "/articles/", then the part's server id, ";version=", its server version, "/resources/" and
	 * the encoded relative path. With no matching part the result is null.
	 */
	public String getInstantViewingPath(String contentPath)
	{
		String result = null;

		String rootPathPrefix = this.getRoot().getAbsolutePath() + "/";
		if (rootPathPrefix != null)
		{
			String relativePath = contentPath.replaceFirst(rootPathPrefix,"");
			String localStorageIdFromPath = relativePath.split("/")[0];
			FolioPart<?> part = _getInstantViewingMap().get(localStorageIdFromPath);
			if (part != null)
			{
				final String base = _settingsService.getString("Endpoints/ExplodedContentService");
				final String path1= UriUtils.combinePathParts(base, "/articles/");
				result = path1 + part.getServerId() + ";version=" + part.getCurrentServerVersion() + "/resources/" +
						_instantViewingUtils.urlEncodeParts(relativePath, 1);
			}
		}

		return result;
	}

	/**
	 * Article-only view of the parts, sorted by index in binding order after each load and each
	 * merge.
	 */
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

	public SignalingArrayList<Article> getArticles()
	{
		return _getArticles();
	}

	/**
	 * Forces the lazy parts load first, since articles are filled by the same pass.
	 */
	private SignalingArrayList<Article> _getArticles()
	{
		_getPartsMap(); // Make sure we load the articles
		return _articles;
	}

	public Version getTargetViewerVersion()
	{
		_readLock.lock();
		try
		{
			return _targetViewerVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getDate()
	{
		_readLock.lock();
		try
		{
			return _date;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getLastUpdated()
	{
		_readLock.lock();
		try
		{
			return _lastUpdated;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getMagazineTitle()
	{
		_readLock.lock();
		try
		{
			return _magazineTitle;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFolioNumber()
	{
		_readLock.lock();
		try
		{
			return _folioNumber;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getDescription()
	{
		_readLock.lock();
		try
		{
			return _description;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getStoreDescription()
	{
		_readLock.lock();
		try
		{
			return _storeDescription;
		}
		finally
		{
			_readLock.unlock();
		}
  }

  public SupportedOrientations getSupportedOrientations()
  {
    _readLock.lock();
    try
    {
      return _supportedOrientations;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  public String getEntitlementType()
  {
    _readLock.lock();
    try
    {
      return _entitlementType;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  public String getSubscriberId()
  {
    _readLock.lock();
    try
    {
      return _subscriberId;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  public String getSubscriberType()
  {
    _readLock.lock();
    try
    {
      return _subscriberType;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  public String getDownloadEntitlementType()
  {
    _readLock.lock();
    try
    {
      return _downloadEntitlementType;
    }
    finally
    {
      _readLock.unlock();
    }
  }

  /**
   * Object equality handles null on either side. A change marks the folio unpersisted but
   * dispatches no signal and records no PropertyChange.
   */
  public void setDownloadEntitlementType(ModificationKey key, String entitlementType)
  {
    if (!validateKey(key))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    String oldValue = _downloadEntitlementType;

    _writeLock.lock();
    try
    {
      if (!Objects.equal(entitlementType, oldValue))
      {
        _downloadEntitlementType = entitlementType;
        _persisted.set(false);
      }
    }
    finally
    {
      _writeLock.unlock();
    }
  }

	public boolean isRightBinding()
  {
		_readLock.lock();
		try
		{
			return _isRightBinding;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	// Returns the fill dimension set for HTML articles if there is one, otherwise the folio's target dimensions
	public TargetDimension getTargetDimensions()
	{
		_readLock.lock();
		try
		{
			return (_scaleHtmlArticlesToFillTargetDimension != null) ? _scaleHtmlArticlesToFillTargetDimension : _targetDimensions;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isFree()
	{
		_readLock.lock();
		try
		{
			return _isFree;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Created in postConstruct; each message carries the old position, the new position and the
	 * caller-supplied source.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	public SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		return _scrollPositionChangedSignal;
	}

	/**
	 * Fires the scroll signal after releasing the lock. A caller passing false is still notified
	 * when the position actually changes and equalsIntervalIndexWindow reports the old and new
	 * positions as different. An unchanged position is announced only when the caller asked for
	 * it.
	 */
	public void setScrollPosition(ScrollPosition position, Object source, boolean notifyChanged)
	{
		ScrollPosition oldPosition = _scrollPosition;
		_writeLock.lock();
		try
		{
			if (!_scrollPosition.equals(position))
			{

				notifyChanged = (notifyChanged || !_scrollPosition.equalsIntervalIndexWindow(position));
				_scrollPosition = position;
				_persisted.set(false);
			}

		}
		finally
		{
			_writeLock.unlock();
		}
		if (notifyChanged)
		{
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, source));
		}
	}

	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			return _scrollPosition;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isViewable()
	{
		_readLock.lock();
		try
		{
			return _isViewable;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public void setViewable(ModificationKey key, boolean isViewable)
	{
		boolean changed = false;

    if (!validateKey(key))
    {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
		// The old value in the change record is taken as the negation of the new one, which holds
		// because this branch is reached only when the two differ.
		if (_isViewable != isViewable)
		{
			_writeLock.lock();
			List<PropertyChange<Folio>> changes = null;
			try
			{
				_isViewable = isViewable;
				_persisted.set(false);
				changes = PropertyChange.createList(this,"isViewable", !isViewable, isViewable);
				changed = true;
			}
			finally
			{
				_writeLock.unlock();
				if (changed)
				{
					_changedSignal.dispatch(changes);
				}
			}
		}
	}

	public int getLandscapePreviewVersion()
	{
		_readLock.lock();
		try
		{
			return _landscapePreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion()
	{
		_readLock.lock();
		try
		{
			return _portraitPreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sums the positive uncompressed sizes of all parts; when that sum is zero it estimates one
	 * and a half times the download size. For example, parts reporting 0 and -1 with a download
	 * size of 1000 give 1500, while parts reporting 400 and 600 give 1000.
	 */
	public long calculateUncompressedSize()
	{
    final Collection<FolioPart<?>> parts = _getPartsMap().values();
		_readLock.lock();
		try
		{
			long size = 0;
			for (FolioPart<?> part : parts)
			{
				size = (part.getUncompressedSize()>0) ? (size+part.getUncompressedSize()) : size;
			}
			return (size>0) ? size : ((long)(_downloadSize*1.5));
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Accepts either the folio's own key, through the superclass check, or the library model's
	 * key, so code holding the library key can modify any folio.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		_readLock.lock();
		try
		{
			boolean result = super.validateKey(key) || _libraryModel.validateKey(key);
			return result;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * The folio row is written under the read lock, then each section is persisted outside it. A
	 * section's SQLException propagates and skips the remaining sections.
	 */
	@Override
	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			super.persist();
		}
		finally
		{
			_readLock.unlock();
		}
		for (Section section : _getSections().values())
		{
			section.persist();
		}
	}

	/**
	 * A non-empty subpath marks a stage folio; null and "" both count as not stage.
	 */
	public boolean isStage()
	{
		return !Strings.isNullOrEmpty(getSubpath());
	}

	/**
	 * Orders articles by index, ascending, or descending when reversed. For example, indices 2 and
	 * 5 compare as -1 normally, putting 2 first, and as 1 when reversed, putting 5 first.
	 */
	public static final class ArticleComparatorByIndex implements Comparator<Article>
	{
		public boolean _isReverse = false;

		public ArticleComparatorByIndex(boolean isReverse)
		{
			_isReverse = isReverse;
		}

		@Override
		public int compare(final Article article1, final Article article2)
		{
			return ((_isReverse) ? -1 : 1) * Integer.valueOf(article1.getIndex()).compareTo(Integer.valueOf(article2.getIndex()));
		}
	}

	/**
	 * Compares only major and minor versions and ignores patch numbers. For example, a viewer at
	 * 20.1 opens a folio targeting 20.0 or 20.1 but not one targeting 20.2 or 21.0.
	 */
	public boolean isCompatible()
	{
		final Version app = MainApplication.VIEWER_VERSION;
		final Version target = this.getTargetViewerVersion();
		return app.getMajor() > target.getMajor() ||
				(app.getMajor() == target.getMajor() && app.getMinor() >= target.getMinor());
	}

	/**
	 * Stores the container size with the larger side first, whatever its orientation: a 768 by
	 * 1024 container becomes TargetDimension(1024, 768), the same as a 1024 by 768 one. From then
	 * on getTargetDimensions returns this instead of the folio's own target dimensions.
	 */
	public void setScaleHtmlArticlesToFillDimension(Dimension containerDimension)
	{
		if (containerDimension.width >= containerDimension.height)
		{
			_scaleHtmlArticlesToFillTargetDimension = new TargetDimension(containerDimension.width, containerDimension.height);
		}
		else
		{
			_scaleHtmlArticlesToFillTargetDimension = new TargetDimension(containerDimension.height, containerDimension.width);
		}
	}
	/**
	 * Null until setScaleHtmlArticlesToFillDimension runs. It carries no DatabaseField annotation,
	 * so it is not stored with the folio.
	 */
	private TargetDimension _scaleHtmlArticlesToFillTargetDimension = null;
}
