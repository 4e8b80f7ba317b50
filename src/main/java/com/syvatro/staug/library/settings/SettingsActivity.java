package com.syvatro.staug.library.settings;

import android.app.Fragment;
import android.os.Bundle;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.utils.DpsActivity;

/**
 * Shows the viewer's preferences (SettingsFragment) full screen.
 */
public class SettingsActivity extends DpsActivity {
  /**
   * Injection runs at construction, before any lifecycle call, so injected fields are ready in
   * onCreate.
   */
  public SettingsActivity() {
    super();
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // After a recreation the fragment manager has already put the old fragment back.
    if (savedInstanceState == null) {
      // android.R.id.content is the window's content view, so the activity sets no layout of its
      // own. replace drops anything already shown there.
      getFragmentManager().beginTransaction()
          .replace(android.R.id.content, new SettingsFragment())
          .commit();
    }
  }

  /**
   * SettingsFragment never injects itself and reads its fields in onCreate, which runs right after
   * it is attached; this covers new fragments and those the fragment manager restores.
   */
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    // Only SettingsFragment is injected here. Other fragments attached to this activity are left
    // as they are.
    if (fragment instanceof SettingsFragment) {
      MainApplication.getApplication().getApplicationGraph().inject(fragment);
    }
  }
}
