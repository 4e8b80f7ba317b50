package com.syvatro.staug.analytics;

import android.content.Context;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.signal.Signal;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * OmnitureTracker - the default tracker: sends TrackEvents to Omniture Site Catalyst through
 * CustomAppMeasurement.
 *
 * Activity helper events feed the app start/close monitor; overlay events pass through the
 * overlay tracking monitor, which holds overlay stops until they are due. Both monitors hand the
 * events they create or release back to onDispatch.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {
	private static final String EXIT_LINK_TYPE = "e";

	private final CustomAppMeasurement _measurement;
	private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
	private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
	private boolean _isMeasurementConfigured = false;

	@Inject
	public OmnitureTracker(Context context, AnalyticsAppStartCloseMonitor appStartCloseMonitor,
			AnalyticsOverlayTrackingMonitor overlayTrackingMonitor) {
		_measurement = new CustomAppMeasurement(context);
		_appStartCloseMonitor = appStartCloseMonitor;
		_overlayTrackingMonitor = overlayTrackingMonitor;
		_appStartCloseMonitor.initWithHandler(this);
		_overlayTrackingMonitor.initWithHandler(this);
	}

	/**
	 * Synchronized because events come from the UI, download and JavaBridge threads; the monitors
	 * call back into it on the same thread.
	 */
	@Override
	public synchronized void onDispatch(TrackEvent event) {
		// Only the first event type picks the branch. Types added later, such as FOLIO_AD_VIEW,
		// reach Omniture only through the events string. An event with an empty type list throws
		// here.
		switch (event.eventTypes.get(0)) {
			case ACTIVITY_START:
				// Activity events are never sent themselves. They drive the measurement's activity
				// lifecycle and the start/close monitor, which dispatches app start or close
				// events back here.
				_measurement.startActivity(event.activity);
				_appStartCloseMonitor.monitorActivityStarted(event);
				return;
			case ACTIVITY_STOP:
				// Only a finishing FolioActivity ends its overlays; a stop for backgrounding or a
				// configuration change leaves them running.
				if (event.activity instanceof FolioActivity && event.activity.isFinishing()) {
					_overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
				}
				// The monitor runs before stopActivity, so any event it dispatches back here is
				// tracked while the activity is still measured.
				_appStartCloseMonitor.monitorActivityStopped(event);
				_measurement.stopActivity();
				return;
			case APP_CLOSE:
				// the overlays still open are stopped before the app closes
				_overlayTrackingMonitor.monitorAppClose(event);
				break;
			case FOLIO_CONTENT_VIEW:
				_overlayTrackingMonitor.monitorContentView(event);
				break;
			case FOLIO_OVERLAY_START:
				// A started overlay takes the engagement type of the overlay that triggered it
				// when the monitor knows that overlay; otherwise it keeps its own.
				if (event.triggeringOverlayType != null) {
					EngagementType triggeringEngagement = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
					if (triggeringEngagement != null) {
						event.engagementType = triggeringEngagement;
					}
				}
				send(event);
				// after the send, so events the monitor adds (audio started) follow the start
				_overlayTrackingMonitor.monitorOverlayStarted(event);
				return;
			case FOLIO_OVERLAY_STOP:
				if (!_overlayTrackingMonitor.shouldSendOverlayStop(event)) {
					// A monitored overlay's stop comes back here as its completed start event.
					_overlayTrackingMonitor.monitorOverlayStopped(event);
					return;
				}
				break;
			case FOLIO_VIDEO_START:
			case FOLIO_VIDEO_STOP:
			case FOLIO_VIDEO_PAUSE:
			case FOLIO_VIDEO_RESUME:
				// Video events take the values the monitor kept from the matching video start
				// before they are sent.
				_overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
				break;
			default:
				break;
		}
		send(event);
	}

	private void send(TrackEvent event) {
		// The account comes from the first event sent. Later events' server, report suite, charset
		// and visitor id are never applied.
		if (!_isMeasurementConfigured) {
			_measurement.configureMeasurement(event.trackerServer, event.reportSuiteId);
			_measurement.setCharSet(event.charSet);
			_measurement.setVisitorId(event.visitorId);
			_measurement.setOfflineTrackingEnabled(true);
			_isMeasurementConfigured = true;
		}

		// Recomputed on every send: held overlay events are sent again as stops.
		event.eventContext = AnalyticsEventHelper.getEventContext(event);

		_measurement.setCurrencyCode(event.currencyCode);
		setEvars(event);
		_measurement.setEvents(event.getEventsString());
		_measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
		_measurement.setAppState(AnalyticsEventHelper.getOmniturePageName(event));

		// Events with a URL are sent as exit links ("e") named after the event; all others are
		// plain tracks.
		if (event.url != null) {
			_measurement.trackLink(event.url, EXIT_LINK_TYPE, event.getName(), null, null);
		} else {
			_measurement.track();
		}
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracked %s (%s): %s", event.getName(), event.getEventsString(), event.eventContext);
	}

	/**
	 * Every variable is set on each send, to null when the event has no value, so no value is
	 * carried over from the previous event.
	 */
	private void setEvars(TrackEvent event) {
		// Only video events carry a video name, so the length and offset below are left empty for
		// other events.
		boolean isVideoEvent = event.videoName != null;

		setEvar(2, event.applicationVersion);
		setEvar(3, event.publicationId);
		setEvar(4, event.viewerVersion);
		setEvar(5, event.contentTitle);
		setEvar(6, event.screenId);
		setEvar(7, event.contentType);
		setEvar(8, event.orientation);
		setEvar(9, event.overlayName);
		setEvar(10, event.overlayType);
		setEvar(11, event.folioFulfillmentId);
		setEvar(12, event.stackId);
		setEvar(13, event.distributionChannel);
		setEvar(14, event.segmentId);
		setEvar(15, event.stackTitle);
		setEvar(16, event.folioSupportedOrientations);
		setEvar(17, event.marketplace);
		setEvar(19, event.folioName);
		setEvar(20, event.adTitle);
		setEvar(21, event.viewerType);
		setEvar(22, event.triggeringOverlayType);
		setEvar(23, event.triggeringOverlayId);
		setEvar(25, event.currencyCode);
		setEvar(26, event.charSet);
		setEvar(29, event.eventContext);
		setEvar(30, event.folioLayoutType);
		setEvar(32, event.purchaseType);
		setEvar(33, event.networkStatus);
		setEvar(34, event.subscriberId);
		setEvar(35, event.subscriberType);
		setEvar(36, event.osVersion);
		setEvar(37, event.errorType);
		setEvar(38, event.downloadState);
		setEvar(39, event.sharingMode);
		setEvar(40, event.videoName);
		// The length is sent only when positive. Time played is sent only when not negative, so
		// negative values are left out.
		setEvar(41, isVideoEvent && event.videoLength > 0 ? event.videoLength : null);
		setEvar(42, isVideoEvent ? event.videoOffset : null);
		setEvar(43, event.videoTimePlayed >= 0 ? event.videoTimePlayed : null);
		setEvar(44, event.broker);
		setEvar(45, event.price);
		setEvar(46, event.custom1);
		setEvar(47, event.custom2);
		setEvar(48, event.custom3);
		setEvar(49, event.custom4);
		setEvar(50, event.custom5);
		setEvar(54, event.startupSource);
		setEvar(56, event.pushNotificationId);
		setEvar(57, event.engagementType);
		setEvar(58, event.pushNotificationType);
		setEvar(59, event.downloadSource);
		setEvar(60, event.urlDestination);
		setEvar(96, event.custom6);
		setEvar(97, event.custom7);
		setEvar(98, event.custom8);
		setEvar(99, event.custom9);
		setEvar(100, event.custom10);
	}

	private void setEvar(int index, Object value) {
		// An empty string is sent as null, the same as a missing value.
		_measurement.setEvar(index, value == null ? null : Strings.emptyToNull(value.toString()));
	}
}
