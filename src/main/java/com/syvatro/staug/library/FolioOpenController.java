/*
 * Decides whether a downloaded folio may open on its own, and launches FolioActivity for a folio
 * given either by id or by directory. The auto-open setting is read from SettingsService once and
 * cached in this singleton, so later changes to the setting are not seen. Both open paths start
 * the activity from the activity MainApplication reports as current, and only log an error when
 * there is none.
 */
package com.syvatro.staug.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController {
	@Inject public FolioOpenController(){}

	@Inject SettingsService _settingsService;

	/**
	 * Null means the setting has not been read yet; after the first canAutoOpenFolio call it is
	 * always true or false.
	 */
	private Boolean _autoOpenConfig = null;
	public boolean canAutoOpenFolio(Folio folio) {
		// Lazy retrieval of the setting on first use.
		if (_autoOpenConfig == null)
		{
			_autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");

			// If we didn't get a real answer just disable it.
			if (_autoOpenConfig == null){
				_autoOpenConfig = false;
			}
		}

		return _autoOpenConfig && folio.isViewable();
	}

	public void openFolio(Folio folio) {
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			// Open the folio
			Intent startFolioIntent = new Intent(currentActivity, FolioActivity.class);
			startFolioIntent.putExtra("folioId", folio.getId());
			// REORDER_TO_FRONT brings an existing FolioActivity in the task forward instead of
			// stacking a second instance.
			startFolioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			currentActivity.startActivity(startFolioIntent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}

	public void openFolio(File folioPath) {
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			// Open the folio
			Intent startFolioIntent = new Intent(currentActivity, FolioActivity.class);
			startFolioIntent.putExtra("folio_dir", Uri.fromFile(folioPath));
			startFolioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(startFolioIntent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
}
