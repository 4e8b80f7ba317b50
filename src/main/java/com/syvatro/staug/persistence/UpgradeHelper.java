/*
 * Carries app state forward across upgrades of the viewer and its SQLite schema. `upgradeViewer`
 * compares the version saved in the "UpgradePrefs" preferences with
 * `MainApplication.VIEWER_VERSION`. When they differ, it may queue device re-registration and then
 * saves the current version. On every call it also schedules deletion of legacy folders on the
 * background executor, unless a flag says this was already done. `upgradeDatabase` applies schema
 * steps keyed by the old schema version code. The injected fields must be set before any method
 * runs.
 */
package com.syvatro.staug.persistence;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.Version;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;

	//Inner class to handle cleanup on a background thread
	protected Runnable _cleanUpLegacyFolios = new Runnable() {
		@Override
		public void run() {
			// Preferences are read when the task runs on the background thread, not when it is
			// built.
			SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
			File baseDir = MainApplication.getAppContext().getExternalFilesDir(null);
			String[] legacySubFileNames = {
				".library",
				".previews",
				".temp"
			};
			// A name is deleted only when it exists as a directory; a plain file with one of these
			// names is left in place.
			for(int i = 0; i < legacySubFileNames.length; i++) {
				String legacySubFileName = legacySubFileNames[i];
				File subFile = _fileUtils.createFile(baseDir, legacySubFileName);
				if (subFile.exists() && subFile.isDirectory()) {
					_fileUtils.recursiveDelete(subFile, null);
				}
			}

			//Set a flag so we don't do this again
			SharedPreferences.Editor upgradeEditor = upgradePrefs.edit();
			// The flag is written only after the loop. If a deletion throws first, the flag stays
			// false and the cleanup is scheduled again on the next `upgradeViewer` call.
			upgradeEditor.putBoolean("cleanUpLegacyFoliosDone", true);
			upgradeEditor.apply();
		}
	};
	public void upgradeViewer() {
		Version current = MainApplication.VIEWER_VERSION;
		// A missing "oldViewerVersion" entry parses from "0.0.0", which also marks an install that
		// has never recorded a version.
		Version old = getOldVersion();

		// This check runs on every call, even when the stored and current versions already match.
		cleanUpLegacyViewerFoliosIfNeeded();

		if (!old.equals(current)) {
			// A version of 0.0.0 with no saved entitlement ticket is treated as a fresh install.
			// If a ticket exists, an earlier install ran before versions were recorded, so it
			// takes the upgrade path. For example, 0.0.0 with a ticket compares below 29.3 and
			// queues re-registration.
			if (old.equals(new Version(0,0,0)) && !oldPreferencesFound()) {
				//We are starting fresh, so we don't have to convert from anything
				setCurrentVersion(); //save off our current state
			} else {
				//We have to convert from an older version
				if (old.compareTo(new Version(29,3)) < 0) {
					_entitlementService.queueReregisterDevice();
				}

				setCurrentVersion(); //save off our current state
			}
		}
	}

	/**
	 * The blocks are cumulative and each one tests only `oldVersionCode`. For example, code 2
	 * skips the first block and runs the <3, <4 and <5 steps in order. Each step checks that its
	 * table exists before changing it.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersionCode, int newVersionCode) {
		// The tables are rebuilt by copying into a temporary table, dropping the original and
		// renaming the copy. `INSERT ... SELECT *` maps columns by position, so the old table must
		// have the same column count and order as the new definition.
		if(oldVersionCode < 2) {
			//Rebuild the tables with the current column layout
			if(tableExists(db, "article")) {
				db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				db.execSQL("DROP TABLE `article`;");
				db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
			}

			if(tableExists(db, "otherfoliopart")) {
				db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				db.execSQL("DROP TABLE `otherfoliopart`;");
				db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}

			// Dropped whenever the old version code is below 2; `IF EXISTS` avoids an error when
			// the table is absent.
			db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}

		if(oldVersionCode < 3) {
			if(tableExists(db, "folio")) {
				// Rows that already exist get NULL in the new columns.
				db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
				db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
			}
		}

		if(oldVersionCode < 4) {
			if(tableExists(db, "article")) {
				db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}

			if(tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");

				//If folio is free, set downloadEntitlementType to "free", else set downloadEntitlementType to same as current entitlementType
				db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
			}
		}

		if(oldVersionCode < 5) {
			if(tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
				db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
			}
		}
	}
	
	private boolean oldPreferencesFound() {
		SharedPreferences entitlementPrefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
    	String entitlementTicket = entitlementPrefs.getString("entitlementTicket", null);
    	// Any non-null ticket counts as evidence of an earlier install, even an empty string.
    	return entitlementTicket != null;
	}
	private Version getOldVersion() {
		SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		return Version.fromString(upgradePrefs.getString("oldViewerVersion", "0.0.0"));
	}
	private void setCurrentVersion() {
		SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		SharedPreferences.Editor upgradeEditor = upgradePrefs.edit();
		// This is saved as a string so that `getOldVersion` can parse it back with
		// `Version.fromString` on the next launch.
		upgradeEditor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
		upgradeEditor.apply();
	}

	private boolean tableExists(SQLiteDatabase db, String tableName) {
		// The name is matched against every schema object in `sqlite_master`, because the query
		// does not filter on type.
		Cursor tableSchemaCursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
		boolean tableExists = false;
		// A null cursor is treated as the table being absent.
		if(tableSchemaCursor != null) {
			if(tableSchemaCursor.getCount() > 0) {
				tableExists = true;
			}
			tableSchemaCursor.close();
		}

		return tableExists;
	}

	protected void cleanUpLegacyViewerFoliosIfNeeded() {
		SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		boolean cleanUpLegacyFoliosDone = upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false);
		if (!cleanUpLegacyFoliosDone) {
			// The method returns at once. The flag becomes true only when the runnable finishes,
			// so until then each call schedules the cleanup again.
			_backgroundExecutor.execute(_cleanUpLegacyFolios);
		}
	}

}
