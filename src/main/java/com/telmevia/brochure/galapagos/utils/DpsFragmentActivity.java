/*
 * Support-library counterpart of DpsActivity. It logs the resume, pause, destroy and
 * configuration-change callbacks with the class name and hex hash code, without the extra state
 * flags. On resume it registers itself as MainApplication's current activity, and on pause or
 * destroy it clears that registration only when the slot still holds this instance.
 */
package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

/**
 * A base fragment activity class, which lets activity lifecycle events be visible in logs and registers the resumed
 * activity as the current activity of the application.
 */
public abstract class DpsFragmentActivity extends FragmentActivity
{
	@Override
	protected void onResume()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		super.onResume();

		// Set after super.onResume, so the stored activity is already in the resumed state.
		MainApplication.setCurrentActivity( this );
	}

	@Override
	protected void onPause()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		// Clearing here and in onDestroy keeps a paused or destroyed instance from staying
		// registered as current.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		clearReferences();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		super.onConfigurationChanged( newConfig );
	}

	/**
	 * Compares the slot with this instance so that an activity resumed meanwhile is not
	 * unregistered.
	 */
	private void clearReferences()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if ( this.equals( currentActivity ) )
		{
			MainApplication.setCurrentActivity( null );
		}
	}

}
