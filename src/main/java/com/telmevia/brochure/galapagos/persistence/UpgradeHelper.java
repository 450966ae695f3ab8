/*
 * Keeps stored state in step with the running app. upgradeViewer compares the viewer version saved
 * in shared preferences with the current one, records the new version, and queues device
 * re-registration for some upgrades. upgradeDatabase migrates the SQLite schema step by step from
 * the old database version. Both injected fields are set by members injection after construction,
 * so neither method may run before injection.
 */
package com.telmevia.brochure.galapagos.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;
import com.telmevia.brochure.galapagos.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {
	protected static final String UPGRADE_PREFS = "UpgradePrefs";
	protected static final String OLD_VIEWER_VERSION = "oldViewerVersion";

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	EntitlementService _entitlementService;

	/**
	 * Does nothing when the stored version equals the current one. A stored "0.0.0" (the default
	 * when nothing was saved) with no entitlement preference counts as a fresh install; any other
	 * mismatch counts as an upgrade. Both branches save the current version, so a second call on
	 * the same version does nothing.
	 */
	public void upgradeViewer(){
		Version newVersion = MainApplication.VIEWER_VERSION;
		Version oldVersion = getOldVersion();
		if(!oldVersion.equals(newVersion)){
			if(oldVersion.equals(new Version(0,0,0)) && !oldPreferencesFound()) { //fresh install
				setCurrentVersion();
			}
			else { //upgrade
				// Re-registration is only queued here, not performed. It is queued whenever
				// compareTo places the stored version below Version(29,3).
				if(oldVersion.compareTo(new Version(29,3)) < 0) {//upgrades from before 29.3 re-register the device
					_entitlementService.queueReregisterDevice();
				}
				setCurrentVersion();
			}
		}
	}
	
	/**
	 * Applies migration steps cumulatively: each block handles one version bump, and every block
	 * above oldVersion runs in order. Example: oldVersion 1 runs the <2, <3 and <4 blocks, while
	 * oldVersion 3 runs only the <4 block. Each step checks tableExists first, because the table
	 * may not have been created yet and ALTER or INSERT on a missing table would throw.
	 */
	public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			if (tableExists(database, "article")) {
				// Rebuilds article with localStorageId as primary key by copy-and-swap, because
				// SQLite's ALTER TABLE cannot change a primary key. The temp table must list the
				// same columns in the same order as the old one, since the copy uses SELECT *.
				database.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				database.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				// Dropping only after the copy keeps rows from being lost, and the rename then
				// gives the new table the old name.
				database.execSQL("DROP TABLE `article`;");
				database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");

			}

			if (tableExists(database, "otherfoliopart")) {
				// Same copy-and-swap as for article, using the shorter otherfoliopart column set.
				database.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				database.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				database.execSQL("DROP TABLE `otherfoliopart`;");
				database.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}

			// IF EXISTS lets this step run even when the table was never created.
			database.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}

		if (oldVersion < 3) {
			if (tableExists(database, "folio")) {
				// Existing rows get NULL in the new columns.
				database.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
				database.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
			}
		}

		if (oldVersion < 4) {
			if (tableExists(database, "article")) {
				database.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}

			if (tableExists(database, "folio")) {
				// The column must be added before the UPDATE below fills it.
				database.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
				// Only rows with installedVersion above -1 are filled. isFree 1 gives 'free', and
				// isFree 0 copies entitlementType. Any other isFree value, NULL included, leaves
				// NULL because the CASE has no ELSE.
				database.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
			}
		}
	}
	
	/**
	 * Any string stored under the entitlement key in EntitlementPrefs counts as evidence of an
	 * earlier install; if it is absent, the install is treated as fresh. Mode 0 is
	 * Context.MODE_PRIVATE.
	 */
	private boolean oldPreferencesFound(){
		boolean retVal = true;
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
		String ticket = prefs.getString("entitlementTicket", null);
		if(ticket == null){
			retVal = false;
		}
		return retVal;
	}
	
	private Version getOldVersion(){
		Version retVal = null;
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, 0);
		// A missing key defaults to "0.0.0", which upgradeViewer reads as a possible fresh
		// install.
		retVal = Version.fromString(prefs.getString(OLD_VIEWER_VERSION, "0.0.0"));
		return retVal;
	}
	
	private void setCurrentVersion(){
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(OLD_VIEWER_VERSION, MainApplication.VIEWER_VERSION.toString());
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later getOldVersion in the same process already sees the new value.
		editor.apply();
	}

	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean exists = false;
		// Matches any schema object named tableName in sqlite_master, not only tables. The name is
		// passed as a bound argument rather than spliced into the SQL.
		Cursor c = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] {tableName});

		if (c != null) {
			if(c.getCount() > 0) {
				exists = true;
			}

			// Closed on every non-null path so the cursor is not left open.
			c.close();
		}

		return exists;
	}
}
