/*
 * Shows the preference screen from its XML resource and removes the analytics opt-in checkbox
 * unless the settings service reports the opt-in setting as true.
 */
package com.syvatro.staug.library.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.preferences);

    // The analytics checkbox is only shown when the opt-in setting is enabled
    Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
    // A null Boolean, meaning the setting is absent, is handled like false and the checkbox is
    // removed.
    if (showOptInDialog != null && showOptInDialog) {
      // Keep the checkbox
    } else {
      CheckBoxPreference analyticsOptInPref = (CheckBoxPreference) findPreference(
          MainApplication.getResourceString(R.string.library_preference_enableanalytics_key));
      getPreferenceScreen().removePreference(analyticsOptInPref);
    }
  }

  /**
   * Set by injection and read in onCreate, so it must be filled before onCreate runs.
   */
  @Inject SettingsService _settingsService;
}
