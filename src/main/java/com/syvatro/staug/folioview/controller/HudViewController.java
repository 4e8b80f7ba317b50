/*
 * Shows and hides the reader's heads-up display, meaning the action bar plus the system status
 * bar, for one activity. It hides the display automatically three seconds after it is shown.
 * showHud and startHudTimer post a HudTimerTask on the content view that calls hideHud, and
 * hideHud cancels any pending task. The only shared mutable state is that pending task, guarded by
 * synchronizing the start and stop methods. The activity is held weakly, so each method first
 * checks that it is still alive.
 */
package com.syvatro.staug.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.model.Marketplace;
import com.syvatro.staug.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController {

	private final SettingsService _settingsService;

	private final WeakReference<Activity> _activity;

	private Runnable _hudTimerTask = null;
	
	HudViewController(Activity activity, SettingsService settingsService) { 
		
		if(activity == null)
			throw new NullPointerException("Expected a non-null activity!");

		_activity = new WeakReference<Activity>(activity);
		_settingsService = settingsService;
	}

	public void initWithFolio(Folio folio) {

		Activity activity = _activity.get();

		if(activity != null) {
			// requestWindowFeature must be called before the activity's content is added, so
			// initWithFolio has to run before the content view is set.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			
			ActionBar actionBar = activity.getActionBar();

			// Only the Samsung marketplace leaves out the up arrow.
			if(_settingsService.getMarketplace() != Marketplace.SAMSUNG)
				actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setTitle(folio.getMagazineTitle());
			actionBar.setSubtitle(folio.getFolioNumber());
		}
	}

	public synchronized void startHudTimer() {
		// Cancelling first keeps at most one pending hide, so repeated calls restart the
		// three-second countdown instead of stacking.
		stopHudTimer();
		_hudTimerTask = new HudTimerTask(this);
		getContentView().postDelayed(_hudTimerTask, 3000);		
	}

	public synchronized void stopHudTimer() {
		if(_hudTimerTask != null) {
			getContentView().removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}
	
	@SuppressLint("InlinedApi")
	public void hideHud() {

		Activity activity = _activity.get();

		if(activity != null) {
			ActionBar actionBar = activity.getActionBar();
			actionBar.hide();
		}

		View contentView = getContentView();

		if(contentView != null) {
			if (Build.VERSION.SDK_INT > 15) {
				//go into fullscreen mode
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
				
				// activity cannot be null here, because contentView was found through it. The
				// window fullscreen flag is added only while the window has focus.
				if(activity.hasWindowFocus())
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			stopHudTimer();				
		}
	}

	@SuppressLint("InlinedApi")
	public void showHud() {

		Activity activity = _activity.get();

		if(activity != null) {
			ActionBar actionBar = activity.getActionBar();
			
			actionBar.show();
	
			if (Build.VERSION.SDK_INT > 15)  {
				//clear fullscreen mode if present
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		View contentView = getContentView();

		if(contentView != null) {
			if (Build.VERSION.SDK_INT > 15) {
				//show the status bar again, keeping the stable fullscreen layout
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}

			// Showing restarts the timer, so the HUD hides itself again after 3000 ms unless it is
			// shown again in the meantime.
			startHudTimer();
		}
	}	

	public boolean hudIsVisible() {

		Activity activity = _activity.get();

		if(activity != null)
			return activity.getActionBar().isShowing();		
		else
			return false;
	}
	
	private View getContentView() {
		Activity activity = _activity.get();

		return activity == null ? null : activity.findViewById(android.R.id.content);		
	}

	/**
	 * A static nested class holding only the controller, so a pending task keeps the controller
	 * reachable but not the activity directly.
	 */
	final static class HudTimerTask implements Runnable {

		private final HudViewController _controller;

		HudTimerTask(HudViewController controller) {
			_controller = controller;
		}
	
		@Override
		public void run() {
			_controller.hideHud();
		}

	}
}
