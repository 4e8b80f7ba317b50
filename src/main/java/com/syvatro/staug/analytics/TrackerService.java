/*
 * Builds every analytics event the viewer reports and hands it to OmnitureTracker. createEvent
 * fills the app, device and account properties; createFolioEvent, createOverlayEvent and
 * createVideoEvent each add a layer on top, taking the folio, article and screen from fields that
 * setFolio, setArticleInformation and trackFolioContentView keep current. Activity starts and
 * stops arrive through the lifecycle signals it subscribes to in its constructor. Every event
 * passes through dispatch, which drops it unless tracking is enabled. The public track methods,
 * except trackFolioOverlayView and trackFolioPurchase, synchronize on the instance, so the
 * position fields and the event built from them stay consistent across threads.
 */
package com.syvatro.staug.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.ConfigurationUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.PreferencesService;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * TrackerService
 *
 * Builds a TrackEvent for everything the viewer tracks, adds the context it keeps (the current
 * folio, article and screen, the device and the app) and dispatches it to the trackers, of which
 * OmnitureTracker is the default. Events are dropped while the user has not enabled tracking.
 */
@Singleton
public class TrackerService {
	//
	// settings keys of the measurement account
	//
	private static final String REPORT_SUITE_ID_KEY = "Analytics/ReportSuiteId";
	/**
	 * Both keys are read again for each event, and a missing key gives null; OmnitureTracker,
	 * however, configures its measurement only from the first event it sends, so later values are
	 * not applied there.
	 */
	private static final String TRACKING_SERVER_KEY = "Analytics/TrackingServer";
	/**
	 * Set as contentType only on content view events; OmnitureTracker reports it as evar 7.
	 */
	private static final String CONTENT_TYPE_CONTENT_VIEW = "folioContentView";

	@Inject SettingsService _settingsService;
	@Inject SignalFactory _signalFactory;
	/**
	 * The only handler ever added to the track event signal.
	 */
	@Inject OmnitureTracker _defaultTracker;
	@Inject DeviceUtils _deviceUtils;
	@Inject NetworkUtils _networkUtils;
	@Inject PreferencesService _preferenceService;

	/**
	 * Created on the first dispatch that passes the enabled check, so no signal exists while
	 * tracking stays disabled.
	 */
	private SignalFactory.SignalImpl<TrackEvent> _trackEventSignal = null;
	/**
	 * Once setTrackerEnabled has run, the preference is not consulted again in this process.
	 */
	private Boolean _trackerEnabled = null;	// read from the preferences on first use

	// the folio being read, set by AnalyticsFolioController
	private String _folioId = null;
	private String _issueId = null;
	private PurchaseType _purchaseType = null;
	private String _subscriberId = null;
	private String _subscriberType = null;
	private SupportedOrientations _supportedOrientations = null;

	// the article and screen in view
	private String _articleTitle = null;
	private boolean _articleIsAd = false;
	/**
	 * -1 means no article or screen yet; createFolioEvent then reports the id as the text "-1".
	 */
	private int _articleIndex = -1;
	private int _screenIndex = -1;
	private LayoutType _layoutType = null;

	/**
	 * Only stops of a FolioActivity update this, so it keeps the value of the last such stop until
	 * the next one.
	 */
	private boolean _folioActivityChangingConfiguration = false;

	// the signals hold their handlers weakly, so this service keeps them
	private final Signal.Handler<Activity> _activityStartedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			trackActivity(TrackEventType.ACTIVITY_START, activity);
		}
	};

	private final Signal.Handler<Activity> _activityStoppedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			trackActivity(TrackEventType.ACTIVITY_STOP, activity);
		}
	};

	@Inject
	public TrackerService() {
		// The fields are injected only after construction, so the lifecycle service comes from
		// the graph here; activity starts and stops drive the app start/close tracking.
		ActivityLifecycleService lifecycleService = MainApplication.getApplication().getApplicationGraph().get(ActivityLifecycleService.class);
		// Subscribed in the constructor, so only activity starts and stops after this singleton is
		// first created are tracked.
		lifecycleService.getActivityStartedSignal().add(_activityStartedHandler);
		lifecycleService.getActivityStoppedSignal().add(_activityStoppedHandler);
	}

	//------------------------------------------
	// enabling
	//------------------------------------------

	public synchronized void setTrackerEnabled(boolean enabled) {
		DpsLog.d(DpsLogCategory.ANALYTICS, "Usage tracking %s", enabled ? "enabled" : "disabled");
		// Only the in-memory value changes; nothing is written to the preferences here.
		_trackerEnabled = enabled;
	}

	public synchronized boolean getTrackerEnabled() {
		if (_trackerEnabled == null) {
			// Never answered means not enabled.
			Boolean enabled = _preferenceService.getBoolean(R.string.pref_enable_tracking);
			// The null check comes before unboxing, so a missing preference gives false instead of
			// a NullPointerException.
			_trackerEnabled = enabled != null && enabled;
		}
		return _trackerEnabled;
	}

	//------------------------------------------
	// folio context
	//------------------------------------------

	public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType, SupportedOrientations supportedOrientations) {
		_folioId = folioId;
		_issueId = issueId;
		_purchaseType = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_supportedOrientations = supportedOrientations;

		// The previous folio's article and screen no longer apply, so they return to their none
		// values until the new position is reported.
		_articleTitle = null;
		_articleIsAd = false;
		_articleIndex = -1;
		_screenIndex = -1;
		_layoutType = null;
	}

	public synchronized void setArticleInformation(String title, boolean isAd, int articleIndex, LayoutType layoutType) {
		_articleTitle = title;
		_articleIsAd = isAd;
		_articleIndex = articleIndex;
		_layoutType = layoutType;
		// The new article's first content view sets the screen; until then its events report
		// screen -1.
		_screenIndex = -1;
	}

	/**
	 * True while the FolioActivity last stopped is being recreated for a configuration change,
	 * so the folio position is kept.
	 */
	public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _folioActivityChangingConfiguration;
	}

	//------------------------------------------
	// folio content
	//------------------------------------------

	public synchronized void trackFolioContentView(int screenIndex) {
		// Stored before the event is built, so later end-of-article, overlay-stop and URL-click
		// events report this screen.
		_screenIndex = screenIndex;
		TrackEvent event = createFolioEvent(TrackEventType.FOLIO_CONTENT_VIEW, _articleIndex, screenIndex);
		event.contentType = CONTENT_TYPE_CONTENT_VIEW;
		if (_articleIsAd) {
			// Appended after the content view type, so OmnitureTracker, which switches on the
			// first type only, still routes the event as a content view.
			event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
			event.adTitle = _articleTitle;
		}
		dispatch(event);
	}

	public synchronized void trackFolioEndOfArticleReached() {
		dispatch(createFolioEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED, _articleIndex, _screenIndex));
	}

	//------------------------------------------
	// overlays
	//------------------------------------------

	/**
	 * No Omniture event stands for an overlay coming into view; only its starts and stops are
	 * reported, so this only logs.
	 */
	public void trackFolioOverlayView(String overlayId, OverlayType overlayType, int stackIndex, int screenIndex) {
		DpsLog.v(DpsLogCategory.ANALYTICS, "Overlay %s (%s) in view at stack %d, screen %d", overlayId, overlayType, stackIndex, screenIndex);
	}

	public synchronized void trackFolioOverlayStarted(String overlayId, OverlayType overlayType, int stackIndex, int screenIndex,
			EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType) {
		TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayId, overlayType, stackIndex, screenIndex);
		// OmnitureTracker may replace this with the triggering overlay's engagement when a
		// triggering type is set and its monitor knows one.
		event.engagementType = engagementType;
		event.triggeringOverlayId = triggeringOverlayId;
		event.triggeringOverlayType = triggeringOverlayType;
		dispatch(event);
	}

	/**
	 * For overlays without a tracker of their own (hyperlinks): a user start on the screen in view.
	 */
	public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType) {
		trackFolioOverlayStarted(overlayId, overlayType, _articleIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	/**
	 * The stop carries only the overlay; the tracker completes it from the overlay's start.
	 */
	public synchronized void trackFolioOverlayStopped(String overlayId, OverlayType overlayType) {
		// Takes the current article and screen, not where the overlay was started.
		dispatch(createOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayId, overlayType, _articleIndex, _screenIndex));
	}

	/**
	 * Times are in milliseconds, as the players give them; they are reported in seconds.
	 */
	public synchronized void trackFolioVideoOverlayStarted(String overlayId, int stackIndex, int screenIndex, int videoLength, int mediaTime) {
		TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_START, overlayId, stackIndex, screenIndex, mediaTime);
		// Dividing by 1000.0 keeps the fraction: 90500 ms gives 90.5 seconds, where integer
		// division would give 90.
		event.videoLength = videoLength / 1000.0;
		dispatch(event);
	}

	public synchronized void trackFolioVideoOverlayStopped(String overlayId, int stackIndex, int screenIndex, int mediaTime) {
		dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayId, stackIndex, screenIndex, mediaTime));
	}

	public synchronized void trackFolioVideoOverlayPaused(String overlayId, int stackIndex, int screenIndex, int mediaTime) {
		dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayId, stackIndex, screenIndex, mediaTime));
	}

	public synchronized void trackFolioVideoOverlayResumed(String overlayId, int stackIndex, int screenIndex, int mediaTime) {
		dispatch(createVideoEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayId, stackIndex, screenIndex, mediaTime));
	}

	/**
	 * A click from an overlay is a folio URL click; without an overlay type it is an app URL click.
	 */
	public synchronized void trackURLClicks(String url, UrlDestination destination, String overlayId, OverlayType overlayType) {
		TrackEvent event;
		if (overlayType != null) {
			event = createOverlayEvent(TrackEventType.FOLIO_URL_CLICK, overlayId, overlayType, _articleIndex, _screenIndex);
		} else {
			event = createEvent(TrackEventType.APP_URL_CLICK);
		}
		// A non-null url makes OmnitureTracker send the event as an exit link rather than a plain
		// track.
		event.url = url;
		event.urlDestination = destination;
		dispatch(event);
	}

	//------------------------------------------
	// purchases and custom events
	//------------------------------------------

	public void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String issueId,
			String price, String priceAmountMicros, String priceCurrencyCode) {
		// Passes null for the screen, stack and custom values; the locking comes from
		// trackFolioPurchaseExtra, which is synchronized.
		trackFolioPurchaseExtra(eventType, purchaseType, productId, folioId, issueId, price, priceAmountMicros, priceCurrencyCode,
				null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	public synchronized void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String issueId, String price, String priceAmountMicros, String priceCurrencyCode, String screenId, String stackId,
			String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10) {
		TrackEvent event = createEvent(eventType);
		event.purchaseType = purchaseType;
		event.productId = productId;
		event.folioFulfillmentId = folioId;
		event.publicationId = issueId;
		// The issue id serves as both publication id and folio name, as in the other folio events.
		event.folioName = issueId;
		// Micros take precedence, with the currency from priceCurrencyCode; otherwise price and
		// currency are both parsed from the formatted price. With neither, both stay unset.
		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
			event.currencyCode = priceCurrencyCode;
		} else if (!Strings.isNullOrEmpty(price)) {
			event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
			event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
		}
		// Unlike folio events, screen and stack come from the caller, not from the stored
		// position.
		setScreenAndCustomValues(event, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5,
				custom6, custom7, custom8, custom9, custom10);
		dispatch(event);
	}

	public synchronized void trackCustom(TrackEventType eventType, String productId, String issueId, String price, String screenId,
			String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5,
			String custom6, String custom7, String custom8, String custom9, String custom10) {
		TrackEvent event = createEvent(eventType);
		event.productId = productId;
		event.publicationId = issueId;
		event.folioName = issueId;
		// The price is taken as given, unparsed, and no currency code is set.
		event.price = price;
		setScreenAndCustomValues(event, screenId, stackId, stackTitle, custom1, custom2, custom3, custom4, custom5,
				custom6, custom7, custom8, custom9, custom10);
		dispatch(event);
	}

	//------------------------------------------
	// folio downloads
	//------------------------------------------

	/**
	 * Tracks a step of a folio download or update (the track*() hooks of BaseFolioDownload).
	 *
	 * @param eventType one of the FOLIO_DOWNLOAD_* types
	 * @param folio the folio being downloaded
	 * @param downloadState the pathing state reached
	 * @param errorType the kind of error, or null when there is none
	 */
	public synchronized void trackFolioDownload(TrackEventType eventType, Folio folio, AnalyticsFolioDownloadPathingState downloadState,
			AnalyticsFolioDownloadErrorType errorType) {
		TrackEvent event = createEvent(eventType);
		// The values come from the folio passed in, not from setFolio, so a download of a folio
		// other than the one being read reports its own ids.
		event.folioFulfillmentId = folio.getId();
		event.publicationId = folio.getIssueId();
		event.folioName = folio.getIssueId();
		event.productId = folio.getProductId();
		event.purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
		event.subscriberId = folio.getSubscriberId();
		event.subscriberType = folio.getSubscriberType();
		event.downloadState = downloadState;
		event.errorType = errorType;
		dispatch(event);
	}

	//------------------------------------------
	// private methods
	//------------------------------------------

	private synchronized void trackActivity(TrackEventType eventType, Activity activity) {
		if (eventType == TrackEventType.ACTIVITY_STOP && activity instanceof FolioActivity) {
			// Set before the event is dispatched, so the flag already reflects this stop while the
			// handlers run.
			_folioActivityChangingConfiguration = activity.isChangingConfigurations();
		}
		TrackEvent event = createEvent(eventType);
		// OmnitureTracker uses the activity itself to start and stop measurement and to see
		// whether a FolioActivity is finishing.
		event.activity = activity;
		event.activityClassName = activity.getClass().getName();
		event.isChangingConfigurations = activity.isChangingConfigurations();
		dispatch(event);
	}

	private void dispatch(TrackEvent event) {
		// Callers have already built the event with all its properties; a disabled tracker
		// discards it here.
		if (!getTrackerEnabled()) {
			DpsLog.v(DpsLogCategory.ANALYTICS, "Tracking disabled, dropping %s", event.getName());
			return;
		}
		if (_trackEventSignal == null) {
			_trackEventSignal = _signalFactory.createSignal();
			_trackEventSignal.add(_defaultTracker);
		}
		_trackEventSignal.dispatch(event);
	}

	/**
	 * The properties every event carries: app, device and measurement account.
	 */
	private TrackEvent createEvent(TrackEventType eventType) {
		Context context = MainApplication.getAppContext();
		TrackEvent event = new TrackEvent(eventType);
		event.applicationVersion = _deviceUtils.getMarketingVersion();
		event.viewerVersion = MainApplication.VIEWER_VERSION.toString();
		event.osVersion = Build.VERSION.RELEASE;
		event.visitorId = _deviceUtils.getDeviceId();
		// Evaluated at the moment of the event, not cached.
		event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		// Folio events may replace this in createFolioEvent.
		event.orientation = getDeviceOrientation(context);
		event.distributionChannel = AnalyticsMarketPlace.getDistributionChannel(
				context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		event.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
		event.viewerType = ConfigurationUtils.isDevelopmentBuild(context) ? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;
		// OmnitureTracker applies the charset only from the first event it sends; later events
		// still report it as evar 26.
		event.charSet = "UTF-8";
		event.reportSuiteId = _settingsService.getString(REPORT_SUITE_ID_KEY);
		event.trackerServer = _settingsService.getString(TRACKING_SERVER_KEY);
		return event;
	}

	/**
	 * Adds the folio and article in view; the folio fixes the orientation axis.
	 */
	private TrackEvent createFolioEvent(TrackEventType eventType, int stackIndex, int screenIndex) {
		TrackEvent event = createEvent(eventType);
		event.folioFulfillmentId = _folioId;
		event.publicationId = _issueId;
		event.folioName = _issueId;
		event.purchaseType = _purchaseType;
		event.subscriberId = _subscriberId;
		event.subscriberType = _subscriberType;
		event.folioSupportedOrientations = _supportedOrientations;
		event.folioLayoutType = _layoutType;
		// The device orientation computed in createEvent is the input; the folio's supported
		// orientations decide the reported value.
		event.orientation = AnalyticsEventHelper.getOrientationForFolio(_supportedOrientations, event.orientation);
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		// Titles are added only when the event concerns the current article, so an overlay on
		// another stack carries its ids but no title.
		if (stackIndex == _articleIndex) {
			event.stackTitle = _articleTitle;
			event.contentTitle = _articleTitle;
		}
		return event;
	}

	private TrackEvent createOverlayEvent(TrackEventType eventType, String overlayId, OverlayType overlayType, int stackIndex, int screenIndex) {
		TrackEvent event = createFolioEvent(eventType, stackIndex, screenIndex);
		// The overlay id doubles as the overlay name.
		event.overlayName = overlayId;
		event.overlayType = overlayType;
		return event;
	}

	private TrackEvent createVideoEvent(TrackEventType eventType, String overlayId, int stackIndex, int screenIndex, int mediaTime) {
		TrackEvent event = createOverlayEvent(eventType, overlayId, OverlayType.VIDEO, stackIndex, screenIndex);
		// A non-null video name makes OmnitureTracker report the video length and offset.
		event.videoName = overlayId;
		// For example, a mediaTime of 12345 ms gives an offset of 12.345 seconds.
		event.videoOffset = mediaTime / 1000.0;
		return event;
	}

	private static void setScreenAndCustomValues(TrackEvent event, String screenId, String stackId, String stackTitle,
			String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7,
			String custom8, String custom9, String custom10) {
		// Every field is overwritten, so a null argument clears any value set earlier on this
		// event.
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
		event.custom1 = custom1;
		event.custom2 = custom2;
		event.custom3 = custom3;
		event.custom4 = custom4;
		event.custom5 = custom5;
		event.custom6 = custom6;
		event.custom7 = custom7;
		event.custom8 = custom8;
		event.custom9 = custom9;
		event.custom10 = custom10;
	}

	private static AnalyticsOrientation getDeviceOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// A display turned 180 or 270 degrees counts as flipped.
		boolean flipped = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		// The configured orientation picks the axis: landscape with ROTATION_90 gives LANDSCAPE,
		// with ROTATION_270 LANDSCAPE_FLIPPED; any orientation other than portrait or landscape
		// gives OTHER whatever the rotation.
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return flipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
			case Configuration.ORIENTATION_LANDSCAPE:
				return flipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
			default:
				return AnalyticsOrientation.OTHER;
		}
	}
}
