package com.syvatro.staug.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.syvatro.staug.MainApplication;

import javax.inject.Inject;

/**
 * Base of the viewer's fragment activities (the library). Subclasses inject themselves in their
 * constructor, which also injects the fields declared here.
 */
public class DpsFragmentActivity extends FragmentActivity
{
	/**
	 * Never read here: injecting it makes the service exist, and so register for the application's
	 * lifecycle callbacks, before this activity's first callback.
	 */
	@Inject ActivityLifecycleService _activityLifecycleService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set after super.onCreate, so other code reaching the activity through MainApplication
		// gets one that is already created.
		super.onCreate(savedInstanceState);
		// A job started before the first onResume (the first library update) may need to alert.
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Dialogs and alerts are built on whichever activity came to the front last.
		MainApplication.setCurrentActivity(this);
	}
}
