/*
 * Decides whether a downloaded folio may be opened automatically, and launches the folio viewer
 * activity. canAutoOpenFolio reads the AutoOpenFolioAfterDownload setting once and caches it. Both
 * openFolio variants start FolioActivity from the application's current activity: one passes the
 * folio id and the other passes a file URI for a folio directory. When no activity is current,
 * they log an error instead.
 */
package com.telmevia.brochure.galapagos.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController
{
	@Inject
	SettingsService _settingsService;

	/**
	 * Null means the setting has not been read yet; after the first canAutoOpenFolio call it holds
	 * the cached value for the singleton's lifetime.
	 */
	private Boolean _autoOpenConfig = null;

	@Inject
	public FolioOpenController()
	{
		
	}
	
	public boolean canAutoOpenFolio(Folio folio)
	{
		if (_autoOpenConfig==null) {
			_autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
			// A missing setting counts as false, so auto-open stays off unless the setting is
			// explicitly true.
			if (_autoOpenConfig==null)
				_autoOpenConfig=false;
		}
		// Both conditions must hold: for example, with the setting true and a folio that is not
		// viewable, the result is false.
		return _autoOpenConfig && folio.isViewable();
	}
	
	public void openFolio(Folio folio)
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if(currentActivity!=null)
		{			
			Intent intent;
			intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folioId", folio.getId());
			// REORDER_TO_FRONT brings an existing FolioActivity to the front instead of stacking
			// another instance on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			currentActivity.startActivity(intent);
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
	
	public void openFolio(File path)
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if(currentActivity!=null)
		{			
			Intent intent;
			intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folio_dir", Uri.fromFile(path));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			currentActivity.startActivity(intent);
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
}
