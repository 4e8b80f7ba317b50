/*
 * Exposes the analytics setting to the web view as the settingsService bridge service, and opens
 * the native settings screen when the page asks for it. getInitJson reports the tracker's current
 * state, with isSupported fixed to true, nested as update.analytics.update. onActivate registers
 * the service as a preference listener, so changes are pushed through sendUpdate only after
 * activation.
 */
package com.syvatro.staug.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.settings.SettingsActivity;
import com.syvatro.staug.utils.PreferencesService;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService implements SharedPreferences.OnSharedPreferenceChangeListener {

	private PreferencesService _preferenceService;
	private TrackerService _trackerService;

	@Inject
	public SettingsApi(PreferencesService preferenceService, TrackerService trackerService) {
		_preferenceService = preferenceService;
		_trackerService = trackerService;
	}

	@Override
	public String getName() {
		return "settingsService";
	}

	@Override
	protected JSONObject getInitJson() {
		// Stays null if any put fails, and the catch resets it to null, so callers get either the
		// full structure or null, never a partial one.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			JSONObject update = new JSONObject();

			jsonObject.put("path", getName());

			JSONObject analytics = new JSONObject();
			analytics.put("isEnabled", _trackerService.getTrackerEnabled());
			analytics.put("isSupported", true);

			JSONObject analyticsUpdate = new JSONObject();
			analyticsUpdate.put("update", analytics);

			update.put("analytics", analyticsUpdate);

			jsonObject.put("update", update);

		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			jsonObject = null;
		}

		return jsonObject;
	}

	@Override
	protected void call(JsApiAction action) {

		try {
			// getString throws when the action data has no method key, and that is logged as a
			// warning below rather than passed on.
			String methodName = action.data.getString("method");

			if (methodName.equals("displaySettingsDialog")) {
				Activity activity = MainApplication.getCurrentActivity();
				Intent intent = new Intent(activity, SettingsActivity.class);
				// Reorder-to-front brings a running settings activity back to the top instead of
				// stacking another copy.
				intent = intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivityForResult(intent, 0);
			}
			else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}

		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}

	}

	@Override
	public JSONObject onActivate() {
		// Registration happens here rather than in the constructor, so preference changes made
		// before activation send nothing to the page.
		_preferenceService.registerOnChangedListener(this);
		return super.onActivate();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only keys containing this resource string push an update, and it carries isEnabled
		// alone, without isSupported. The value is read from the preference: the tracker is switched
		// by another listener, which may run after this one.
		if (key.contains(MainApplication.getAppContext().getString(2131296256))) {
			JSONObject json = new JSONObject();
			JSONObject update = new JSONObject();

			try {
				json.put("path", getName());
				// Falls back to false when the preference holds no value for this key.
				update.put("isEnabled", sharedPreferences.getBoolean(key, false));
				json.put("update", update);
				sendUpdate(json, "analytics");
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}
}
