/*
 * Base class for the app's activities. It logs every lifecycle callback, tagging each line with
 * the class's simple name and the instance's hash code in hex. It also keeps MainApplication's
 * current-activity slot pointing at whichever activity is resumed: onResume stores this activity
 * there. onPause and onDestroy then clear the slot, but only when it still holds this same
 * instance.
 */
package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

/**
 * A base activity class, which lets activity lifecycle events be visible in logs and registers the resumed
 * activity as the current activity of the application.
 */
public abstract class DpsActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The hex hash code tells apart two live instances of the same class, such as the old and
		// new activity during a configuration change.
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		super.onCreate( savedInstanceState );
	}

	@Override
	protected void onStart()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		super.onResume();

		// This registration runs after super.onResume, so the activity is already resumed when
		// other code reads it as current.
		MainApplication.setCurrentActivity( this );
	}

	@Override
	protected void onPause()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ), isFinishing() );
		// The slot is cleared on pause, not just on destroy, so code never sees a paused activity
		// as current.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName
				(), Integer.toHexString( hashCode() ), isChangingConfigurations() );
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(),
				Integer.toHexString( hashCode() ) );
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b",
				getClass().getSimpleName(), Integer.toHexString( hashCode() ), isFinishing(),
				isChangingConfigurations() );
		// Repeating the guarded clear here is harmless: if the slot is already null or holds
		// another activity, nothing changes.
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
	 * If another activity has already registered itself, the check leaves that registration in
	 * place.
	 */
	private void clearReferences()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if ( this.equals( currentActivity ) )
		{
			MainApplication.setCurrentActivity( null );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Logs the finishing and configuration-change flags, which show whether a result arrives
		// while the activity is being torn down.
		DpsLog.d( DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():" +
				"%b", getClass().getSimpleName(), Integer.toHexString( hashCode() ), isFinishing(),
				isChangingConfigurations() );
		super.onActivityResult( requestCode, resultCode, data );
	}
}
