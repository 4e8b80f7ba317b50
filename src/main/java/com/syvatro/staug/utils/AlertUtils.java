package com.syvatro.staug.utils;

import android.app.AlertDialog;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{
	@Inject
	public AlertUtils()
    {
    }

	/**
	 * This method handles creation of the alert Builder and ensures that it has a current activity object
	 * before returning the Builder object
	 *
	 * @return AlertDialog.Builder, or null if there is no current activity
	 */
	public AlertDialog.Builder createAlertBuilder()
	{
		AlertDialog.Builder builder = null;

		// The current activity is read twice, so it could become null between the check and the
		// builder call.
		if(MainApplication.getCurrentActivity() != null)
		{
			builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
		}

		// Callers must null-check the result, since it is null whenever there is no current
		// activity.
		return builder;
	}
}
