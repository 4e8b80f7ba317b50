/*
 * A screen fragment that fills itself with three injected services, inflates the HTML library
 * layout, and on each resume may ask the user for usage tracking consent. It asks only when the
 * settings flag allows the prompt and the tracking preference has never been answered.
 */
package com.syvatro.staug;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.staug.analytics.TrackerServiceUtils;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment
{
    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    public HtmlLibraryFragment()
    {
        // Injection happens in the constructor through the application's object graph, so
        // MainApplication.onCreate must already have built the graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A retained instance survives configuration changes, so the activity usually finds this
        // same fragment by its tag instead of building a new one.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Ask for usage tracking consent if enabled and not answered yet
        Boolean allowPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // Checking for null first avoids an unboxing exception when the setting is absent; a
        // missing or false flag skips the prompt.
        if (allowPrompt != null && allowPrompt)
        {
            Boolean checked = _preferencesService.getBoolean(R.string.pref_enable_tracking);
            // Null means the user never answered; any stored true or false skips the prompt.
            // Because this runs on every resume, the prompt returns until an answer is saved.
            if (checked == null)
            {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.html_library_layout, container, false);
        return view;
    }
}
