package com.syvatro.staug.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.library.model.Marketplace;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The settings of the app. Values come from the bundled application_settings (LocalSettingsReader).
 * When "ConfigServiceUrl" is set, the endpoints the config server returns (ConfigService) are laid
 * over them as "Endpoints/<name>". They are fetched once per start on a background thread, since
 * getString is called on the UI thread, and kept in shared preferences with the server's
 * Last-Modified date, so a later start uses them at once and a 304 answer keeps them.
 */
@Singleton
public class SettingsService {
	
	private static final String PREFS_NAME = "ConfigPrefs";
	private static final String LAST_MODIFIED_KEY = "lastModified";
	private static final String ENDPOINTS_PREFIX = "Endpoints/";
	
	private final Map<String, Object> _localSettings;
	/**
	 * Written by the background fetch while the UI thread reads it.
	 */
	private final Map<String, String> _serverEndpoints = new ConcurrentHashMap<String, String>();
	private final ConfigService _configService;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	
	@Inject
	public SettingsService(LocalSettingsReader localSettingsReader, ConfigService configService,
			SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor) {
		_localSettings = localSettingsReader.getSettings();
		_configService = configService;
		_sharedPreferencesFactory = sharedPreferencesFactory;
		
		// Endpoints stored by an earlier fetch.
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			if (entry.getKey().startsWith(ENDPOINTS_PREFIX) && entry.getValue() instanceof String) {
				_serverEndpoints.put(entry.getKey(), (String) entry.getValue());
			}
		}
		
		final String configServiceUrl = getLocalString("ConfigServiceUrl");
		// Without a URL nothing is fetched, and endpoints stored earlier still apply.
		if (!Strings.isNullOrEmpty(configServiceUrl)) {
			backgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					fetchEndpoints(configServiceUrl);
				}
			});
		}
	}
	
	/**
	 * Returns the setting as text, or null when it is not configured. A config server endpoint
	 * takes precedence over the local value of the same key.
	 */
	public String getString(String key) {
		// Server keys all start with "Endpoints/", so they shadow only local keys with that
		// prefix.
		String value = _serverEndpoints.get(key);
		if (value == null) {
			value = getLocalString(key);
		}
		return value;
	}
	
	/**
	 * Returns null when the setting is not configured.
	 */
	public Boolean getBoolean(String key) {
		String value = getString(key);
		// Trimmed, so " true " counts as true; any text other than "true", in any case, is false.
		return value != null ? Boolean.valueOf(value.trim()) : null;
	}
	
	public boolean isAdobeContentViewer() {
		return Boolean.TRUE.equals(getBoolean("AdobeContentViewer"));
	}
	
	public boolean isInstantViewingTurnedOn() {
		return Boolean.TRUE.equals(getBoolean("InstantViewing"));
	}
	
	/**
	 * The marketplace named in <Marketplace>; NONE when none is named.
	 */
	public Marketplace getMarketplace() {
		String marketplace = getString("Marketplace");
		if ("GooglePlay".equals(marketplace)) {
			return Marketplace.GOOGLE;
		} else if ("Amazon".equals(marketplace)) {
			return Marketplace.AMAZON;
		} else if ("Samsung".equals(marketplace)) {
			return Marketplace.SAMSUNG;
		}
		return Marketplace.NONE;
	}
	
	/**
	 * The supported renditions as the servers take them, e.g. "1024x768,2048x1536"; null when no
	 * rendition is configured (callers then send "all").
	 */
	public String getSupportedRenditionsAsServerString() {
		Object renditions = _localSettings.get("SupportedRenditions");
		// An empty list is treated like a missing one.
		if (renditions instanceof Collection && !((Collection<?>) renditions).isEmpty()) {
			return Joiner.on(',').join((Collection<TargetDimension>) renditions);
		}
		return null;
	}
	
	private String getLocalString(String key) {
		Object value = _localSettings.get(key);
		return value instanceof String ? (String) value : null;
	}
	
	private SharedPreferences getPreferences() {
		return _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Runs on a background thread. A failure or a 304 gives no endpoints, so the stored ones stay.
	 */
	private void fetchEndpoints(String configServiceUrl) {
		SharedPreferences preferences = getPreferences();
		ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(configServiceUrl,
				getLocalString("AccountId"), getLocalString("IntegratorId"), preferences.getString(LAST_MODIFIED_KEY, null));
		
		Map<String, String> endpoints = new HashMap<String, String>();
		for (Map.Entry<String, String> endpoint : response.endpoints.entrySet()) {
			// Empty endpoint values are dropped, so they never hide a local value.
			if (!Strings.isNullOrEmpty(endpoint.getValue())) {
				endpoints.put(ENDPOINTS_PREFIX + endpoint.getKey(), endpoint.getValue());
			}
		}
		// Nothing stored or held is touched, so a 304 or an empty answer keeps the previous
		// endpoints.
		if (endpoints.isEmpty()) {
			return;
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		// Old keys are removed first, so endpoints the server no longer returns do not survive in
		// preferences. Removal and writes go out in one apply.
		for (String key : _serverEndpoints.keySet()) {
			editor.remove(key);
		}
		for (Map.Entry<String, String> endpoint : endpoints.entrySet()) {
			editor.putString(endpoint.getKey(), endpoint.getValue());
		}
		// Saved with the endpoints so that the next request can be answered with 304.
		editor.putString(LAST_MODIFIED_KEY, response.lastModifiedDate);
		editor.apply();
		
		// putAll runs before retainAll, so a reader on the UI thread never misses a key present in
		// both old and new sets; it may briefly still see a dropped one.
		_serverEndpoints.putAll(endpoints);
		_serverEndpoints.keySet().retainAll(endpoints.keySet());
		DpsLog.i(DpsLogCategory.CONFIG, "Received %d endpoints from the config service.", endpoints.size());
	}
}
