/*
 * Stores and reads boolean preferences keyed by string resources in the default shared
 * preferences. The preferences are fetched from the injected factory on first use and then cached.
 */
package com.syvatro.staug.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvatro.staug.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {
    private SharedPreferences _sharedPreferences = null;

    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        // The factory is not touched until the first read, write or listener registration.
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }

        return _sharedPreferences;
    }

    public void setBoolean(int resId, boolean enabled) {
        Context context = MainApplication.getAppContext();
        String key = context.getString(resId);
        // apply() updates the in-memory copy at once and persists in the background, so a
        // following getBoolean already sees the new value.
        getSharedPreferences().edit().putBoolean(key, enabled).apply();
    }

    public Boolean getBoolean(int resId) {
        Context context = MainApplication.getAppContext();

        // The key is the resource's string, so setBoolean and getBoolean called with the same id
        // share one entry.
        String key = context.getString(resId);
        // null when the preference has never been set
        Boolean bResult = getSharedPreferences().contains(key) ? (Boolean) getSharedPreferences().getBoolean(key, false) : null;

        return bResult;
    }

    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference or
        // the listener may stop firing.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
