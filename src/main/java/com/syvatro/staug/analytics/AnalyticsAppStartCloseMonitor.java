package com.syvatro.staug.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton so one started-activities list covers every activity, which is what lets start and
 * close be judged for the whole app.
 */
@Singleton
@SuppressWarnings("unused")
public class AnalyticsAppStartCloseMonitor
{
	private Signal.Handler<TrackEvent> _handler = null;
	private boolean _shouldDispatchStartupEvent;

	@Inject SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public AnalyticsAppStartCloseMonitor() {}

	/**
	 * The handler will be called when the start or close Agent::TrackEvent
	 * happens
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		// Only the first handler is kept; later calls change nothing. Until this runs, both
		// monitor methods do nothing and the list is null.
		if (_handler == null) {
			_handler = handler;
			_shouldDispatchStartupEvent = true;
			_startedActivities = new LinkedList<String>();
		}
	}

	// List to track the number of currently open activities.
	private List<String> _startedActivities;

	/**
	 * Call this from Activities.onStart.
	 *
	 * @param event event corresponding to the start of the app
	 */
	public void monitorActivityStarted(TrackEvent event) {
		if (_handler != null) {
			// Every start adds an entry, so the same class started twice appears twice and needs
			// two stops to be removed.
			_startedActivities.add(event.activityClassName);
			if (_shouldDispatchStartupEvent) {
				event.activity.getCacheDir();
				TrackEvent dispatched = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
				_handler.onDispatch(dispatched);

				// The install event always follows the start event, and is sent only while the
				// "appInstalled" flag is absent or false.
				if (isFreshInstall()) {
					// We track a separate installation event
					TrackEvent installDispatched = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
					_handler.onDispatch(installDispatched);
					persistInstalledFlag();
				}

				// Later starts in this session send no APP_START; the flag is set again only when
				// the last activity closes.
				_shouldDispatchStartupEvent = false;
			}
		}
	}

	/**
	 * Returns the live list rather than a copy, and null before initWithHandler.
	 */
	public List<String> getStartedActivitiesList() {
		return _startedActivities;
	}

	private boolean isFreshInstall()
	{
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		boolean isInstalled = sharedPreferences.getBoolean("appInstalled", false);
		return !isInstalled;
	}

	private void persistInstalledFlag()
	{
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("appInstalled", true);
		editor.apply();
	}

	/**
	 * Call this from Activities.onStop.
	 *
	 * @param event event corresponding to the close of the app
	 */
	public void monitorActivityStopped(TrackEvent event) {
		if (_handler != null) {
			// remove drops one matching entry and returns false for a name never started, so an
			// unmatched stop sends nothing.
			if (_startedActivities.remove(event.activityClassName)) {
				// We need to be conservative to avoid activities going away on an orientation change.
				if (!event.isChangingConfigurations) {
					// Example: A starts, B starts, A stops leaves one entry; only B stopping
					// empties the list and sends APP_CLOSE.
					if (_startedActivities.size() == 0) {
						TrackEvent dispatched = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
						_handler.onDispatch(dispatched);
						_shouldDispatchStartupEvent = true;
					}
				}
			}
		}
	}
}
