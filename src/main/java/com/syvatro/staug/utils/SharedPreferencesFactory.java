/*
 * Injectable singleton that hands out SharedPreferences through the application context from
 * MainApplication.getAppContext(), either by name and mode or as the default preferences from
 * PreferenceManager.
 */
package com.syvatro.staug.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvatro.staug.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {
  @Inject
  public SharedPreferencesFactory() {
  }

  public SharedPreferences getSharedPreferences(String name, int mode) {
    return MainApplication.getAppContext().getSharedPreferences(name, mode);
  }

  public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
    return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
  }
}
