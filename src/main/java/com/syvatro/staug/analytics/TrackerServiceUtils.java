package com.syvatro.staug.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * TrackerServiceUtils
 * 
 * Implements analytics convenience methods, including showing the usage tracking prompt.
 * 
 * This is also an observer for changes in the analytics tracking preference.
 *
 */

@Singleton
public class TrackerServiceUtils implements SharedPreferences.OnSharedPreferenceChangeListener { 
	//
	// static analytics preference settings
	//
	protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
	protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

	//
	// private member variables
	private PreferencesService _preferenceService;  	// manages setting the tracking preference
	private TrackerService _trackerService;         	// default tracker service used for analytics  
	private AlertUtils _alertUtils; 				   	// utility to help create the dialog to enable tracker
	private AlertDialog _usagePromptDialog;             // the dialog to prompt the user to enable tracking


	//-----------------------------------------
	// constructors 
	//-----------------------------------------

	/**
	 * Constructor for TrackerServiceUtils
	 * 
	 * @param alertUtils
	 * @param preferenceService
	 * @param trackerService
	 */
	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService, TrackerService trackerService) {
		// The constructor registers this instance as a preference listener, and no method here
		// unregisters it.
		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
		_trackerService = trackerService;
		
		// set this class to be a listener
		_preferenceService.registerOnChangedListener(this);
	}

	//------------------------------------------
	// public methods
	//------------------------------------------

	
	/**
	 * showEnableUsageTrackerPrompt - method that displays yes/no
	 * 		prompt asking the user if he or she wants to take part in 
	 * 		usage tracking 
	 */
	public void showEnableUsageTrackerPrompt(Activity activity) {

		// show the dialog unless it is already showing
		if (_usagePromptDialog == null || !_usagePromptDialog.isShowing()) {
			// A dialog is built only when none has been shown yet or the last one is closed, so
			// repeated calls don't stack prompts.
			AlertDialog.Builder usagePromptBuilder = _alertUtils.createAlertBuilder();
			usagePromptBuilder.setTitle(
					activity.getResources().getString(R.string.share_usage_data_title));
			usagePromptBuilder.setMessage(
					activity.getResources().getString(R.string.share_usage_data_message));

			// Each button only writes the preference; the tracker itself is switched in
			// onSharedPreferenceChanged.
			usagePromptBuilder.setPositiveButton(R.string.share_data_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					// user enables the tracking preference
					_preferenceService.setBoolean(R.string.pref_enable_tracking, true);
				}
			});	
			usagePromptBuilder.setNegativeButton(R.string.share_data_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_preferenceService.setBoolean(R.string.pref_enable_tracking, false);
				}
			});
			usagePromptBuilder.setIcon(android.R.drawable.ic_dialog_info);
			_usagePromptDialog = usagePromptBuilder.show();
			// Taps outside the dialog do not dismiss it. If it is closed another way, neither
			// button runs and the preference stays as it was.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * PreferenceManager OnSharedPreferenceChange event handler
	 */
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

		// if tracking preference changes then we need to respond appropriately
		String setting = MainApplication.getAppContext().getString(R.string.pref_enable_tracking);
		// contains matches any key that includes the tracking preference name, not only an exact
		// match. The key must not be null.
		if (key.contains(setting) == true) {
			// enable or disable the tracker based on user's setting
			boolean isTrackingEnabled = sharedPreferences.getBoolean(setting,  false);
			// A missing value reads as false, so tracking stays off until the user agrees.
			_trackerService.setTrackerEnabled(isTrackingEnabled);
		}
	}
}
