package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.model.Orientation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A collection of utilities for performing various device related operations and for getting around quirks between
 * different versions of Android.
 */
@Singleton
public class DeviceUtils
{
	private static final String DEVICE_PREFS = "DevicePrefs";
	private static final String DEVICE_ID = "deviceId";

	/**
	 * An enumeration representing memory profiles.
	 */
	public enum MemoryProfile
	{
		/**
		 * A memory profile representing low Java heap memory returns 180 as the max memory for this object.
		 */
		LOW( 180 ),
		/**
		 * A memory profile representing medium Java heap memory returns 240 as the max memory for this object.
		 */
		MEDIUM( 240 ),
		/**
		 * A memory profile representing high Java heap memory returns Integer.MAX_VALUE as the max memory for this
		 * object.
		 */
		HIGH( Integer.MAX_VALUE );

		private final int _maxMemoryMB;

		/**
		 * Creates a new memory profile with the specified maximum memory.
		 *
		 * @param maxMemoryMB The maximum Java heap size in megabytes.
		 */
		MemoryProfile( int maxMemoryMB )
		{
			_maxMemoryMB = maxMemoryMB;
		}

		/**
		 * Returns the maximum Java heap size represented by this memory profile, in megabytes.
		 *
		 * @return The maximum Java heap size, in megabytes.
		 */
		public int getMaxMemory()
		{
			return _maxMemoryMB;
		}
	}

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	Resources _resources;

	// Cached data
	private MemoryProfile _memoryProfile = null;
	private String _id = null;
	private Properties _versionProperties = null;
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;

	@Inject
	public DeviceUtils()
	{
	}

	/**
	 * Retrieves a stable identifier for this device. It is generated once and then kept in the shared preferences.
	 *
	 * @return A stable identifier for this device.
	 */
	public synchronized String getDeviceId()
	{
		// The synchronized method keeps two threads from each generating and storing a different
		// UUID on first use.
		if ( _id == null )
		{
			// Reuse the identifier recorded in the shared preferences, if any.
			SharedPreferences sharedPreferences =
				_sharedPreferencesFactory.getSharedPreferences( DEVICE_PREFS, Context.MODE_PRIVATE );
			String recordedId = sharedPreferences.getString( DEVICE_ID, null );
			if ( recordedId == null )
			{
				// Generate a new identifier and save it.
				recordedId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString( DEVICE_ID, recordedId );
				// apply() writes asynchronously. The in-memory _id is the source of truth for the
				// rest of this process.
				editor.apply();
			}
			_id = recordedId;
		}
		return _id;
	}

	/**
	 * Retrieves the device name
	 *
	 * @return The device name
	 */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER.toLowerCase( Locale.US );
		String model = Build.MODEL.toLowerCase( Locale.US );
		// Both names are lowercased in US locale, so the prefix test is case-insensitive and not
		// affected by locale rules such as Turkish dotless i. For example, manufacturer "samsung"
		// and model "SM-G900" give "samsung sm-g900", while model "Nexus 5" with manufacturer
		// "lge" gives "lge nexus 5".
		return model.startsWith( manufacturer ) ? model : ( manufacturer + " " + model );
	}

	/**
	 * Retrieves the current orientation of the device. This can differ from the default orientation of the device, see
	 * {@link #getDefaultOrientation()}.
	 *
	 * @return The current orientation of the device.
	 */
	public Orientation getCurrentOrientation()
	{
		Dimension screenSize = getUsableScreenDimensions();
		// A square screen counts as portrait because only a strictly wider screen is landscape.
		return screenSize.width > screenSize.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * Retrieves what is the default orientation for the device, derived from the current rotation and the current
	 * configuration orientation.
	 *
	 * @return The default orientation of the device.
	 */
	public Orientation getDefaultOrientation()
	{
		Configuration config = _resources.getConfiguration();
		int rotation = getCurrentRotation();

		// Landscape while unrotated, or portrait while rotated by 90 degrees, means a landscape natural orientation.
		if ( ( ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) &&
				config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ||
				( ( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ) &&
						config.orientation == Configuration.ORIENTATION_PORTRAIT ) )
		{
			return Orientation.LANDSCAPE;
		}
		else
		{
			return Orientation.PORTRAIT;
		}
	}

	/**
	 * Retrieves the current rotation of the screen from its natural rotation.
	 *
	 * @return The current rotation of the screen.
	 */
	public int getCurrentRotation()
	{
		WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(Context
				.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getRotation();
	}

	/**
	 * Sets the requested screen orientation of the given activity. If screen orientation is explicitly locked in the
	 * activity metadata in the manifest, no changes will be made. Before API 18 the sensor based landscape and
	 * portrait settings are used instead of the user based ones.
	 *
	 * @param activity The activity whose requested orientation should change.
	 * @param orientation The desired orientation of the screen.
	 * @return Whether the screen orientation has been updated.
	 */
	public boolean setRequestedOrientation( Activity activity, SupportedOrientations orientation )
	{
		try
		{
			ActivityInfo info = activity.getPackageManager().getActivityInfo( activity.getComponentName(),
					PackageManager.GET_META_DATA );
			// If the lookup throws, execution continues and the orientation is changed anyway.
			if ( info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			{
				// The activity declares an explicit screen orientation in the manifest. Do not overwrite it.
				return false;
			}
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			DpsLog.e( DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation." );
		}

		int activityInfoOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		switch ( orientation )
		{
			case BOTH:
			{
				DpsLog.i( DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation." );
				activityInfoOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
			}
			break;
			case LANDSCAPE_ONLY:
			{
				DpsLog.i( DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape." );
				// User-based landscape respects the system rotation lock. It is used only from API
				// 18, where the constant exists.
				activityInfoOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
			break;
			case PORTRAIT_ONLY:
			{
				DpsLog.i( DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait." );
				activityInfoOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
			break;
			// Any orientation value not listed above fails here, before anything is posted to the
			// UI thread.
			default:
			{
				throw new IllegalArgumentException( "Unable to set device orientation to " + orientation );
			}
		}
		final int requestedOrientation = activityInfoOrientation;

		// Don't assume this is being called from the UI thread.
		final WeakReference<Activity> activityRef = new WeakReference<>( activity );
		activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = activityRef.get();
				if ( activity != null )
				{
					activity.setRequestedOrientation( requestedOrientation );
				}
			}
		} );

		// The method returns true once the change is queued, not once it has been applied.
		return true;
	}

	/**
	 * Gets the human-readable (marketing) version of the app that is currently running on the device.
	 *
	 * @return The human-readable (marketing) version of the app that is being run on the device.
	 */
	public String getMarketingVersion()
	{
		// The result is the empty string if the lookup fails. It may also be null if the package
		// has no versionName.
		String result = "";
		try
		{
			result = MainApplication.getAppContext().getPackageManager().getPackageInfo(
					MainApplication.getAppContext().getPackageName(), 0 ).versionName;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			DpsLog.wtf( DpsLogCategory.SETTINGS, e, "The app isn't installed?" );
		}
		return result;
	}

	/**
	 * Read the package identifier of the app that is currently running on the device.
	 */
	public String getApplicationId() {
		return MainApplication.getAppContext().getPackageName();
	}

	/**
	 * Gets the full client version of the app that that is being run on the device. This is in the form
	 * "a.b.c", where:
	 * - "a" is the machine-readable version name,
	 * - "b" is the build number, and
	 * - "c" is the short form of the commit hash.
	 *
	 * @return The a.b.c form of the version name associated with the build; or the empty string if any part is
	 * missing.
	 */
	public String getClientVersion()
	{
		String versionName = readVersionProperty( "project.version" );
		String buildNumber = readVersionProperty( "build.number" );
		String revisionHash = readVersionProperty( "git.hash" );
		// readVersionProperty can return null when the file fails to load. In that case the
		// result is "" as well.
		if ( versionName == null || buildNumber == null || revisionHash == null ||
				versionName.isEmpty() || buildNumber.isEmpty() || revisionHash.isEmpty() )
		{
			return "";
		}
		else
		{
			return versionName + "." + buildNumber + "." + revisionHash;
		}
	}

	/**
	 * Reads a property from the version properties of the app.
	 *
	 * @param key The key for the property to retrieve.
	 * @return The value of the property; the empty string if the property was not set; or null if the properties
	 * could not be loaded.
	 */
	private String readVersionProperty( String key )
	{
		// We only need to read the properties file at most once.
		if ( _versionProperties == null )
		{
			Properties versionProperties = new Properties();
			try
			{
				versionProperties.load( _resources.openRawResource( R.raw.version ) );
			}
			catch ( IOException e )
			{
				DpsLog.e( DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties" );
				// Nothing is cached on failure, so every later call retries the load.
				return null;
			}

			// Let other threads see the new properties object only after it has been set up.
			_versionProperties = versionProperties;
		}
		String result = _versionProperties.getProperty( key, "" );
		// A value still in "${...}" form is an unsubstituted build placeholder and is treated as
		// unset.
		if ( result.startsWith( "${" ) )
		{
			// The properties file wasn't processed correctly.
			result = "";
		}
		return result;
	}

	/**
	 * Returns the usable screen dimensions. This is not necessarily the full screen as Android sometimes reserves
	 * parts of the screen for the status bar or navigation bar. This version also returns the dimensions with
	 * consideration for the current rotation -- if the device is rotated into landscape mode then the screen
	 * dimensions that are returned are also those of a landscape screen.
	 *
	 * @return The usable screen dimensions.
	 */
	public Dimension getUsableScreenDimensions()
	{
		WindowManager windowManager = (WindowManager)MainApplication.getAppContext().getSystemService(Context
				.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics( displayMetrics );

		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;

		return new Dimension( screenWidth, screenHeight );
	}

	/**
	 * The portrait size is measured when the device is actually portrait. Otherwise the last
	 * cached portrait size is used, or failing that the current size with width and height
	 * swapped. For example, 1280x720 in landscape gives 720x1280. The swap ignores any difference
	 * in system bars between orientations.
	 */
	public Dimension getPortraitDisplaySpace()
	{
		final Dimension usableDimensions = getUsableScreenDimensions();

		Dimension result;
		if ( getCurrentOrientation() == Orientation.PORTRAIT )
		{
			result = usableDimensions;
			_portraitDisplaySpace = result;
		}
		else
		{
			if ( _portraitDisplaySpace != null )
			{
				result = _portraitDisplaySpace;
			}
			else
			{
				result = new Dimension( usableDimensions.height, usableDimensions.width );
			}
		}

		return result;
	}

	/**
	 * This mirrors getPortraitDisplaySpace for landscape. The cache is only refreshed while the
	 * device is in landscape.
	 */
	public Dimension getLandscapeDisplaySpace()
	{
		final Dimension usableDimensions = getUsableScreenDimensions();

		Dimension result;
		if ( getCurrentOrientation() == Orientation.LANDSCAPE )
		{
			result = usableDimensions;
			_landscapeDisplaySpace = result;
		}
		else
		{
			if ( _landscapeDisplaySpace != null )
			{
				result = _landscapeDisplaySpace;
			}
			else
			{
				result = new Dimension( usableDimensions.height, usableDimensions.width );
			}
		}

		return result;
	}

	/**
	 * Gets the app's maximum memory in megabytes.
	 *
	 * @return The maximum Java heap size in megabytes.
	 */
	public int getMaxMemory()
	{
		// Runtime reports bytes, so dividing twice by 1024 gives whole megabytes, e.g. 268435456
		// bytes becomes 256. Clamping at zero keeps the later minimum non-negative.
		long maxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
		int vmAndroidHeapMB = Math.max( 0, (int)maxMemory );
		ActivityManager activityManager =
				(ActivityManager)MainApplication.getApplication().getSystemService( Context.ACTIVITY_SERVICE );
		// The large memory class is used even though the manifest may not request a large heap.
		// Taking the smaller of it and the VM limit keeps the result within what the runtime can
		// actually allocate.
		int heapSizeMB = activityManager.getLargeMemoryClass();
		return Math.max( 0, Math.min( heapSizeMB, vmAndroidHeapMB ) );
	}

	/**
	 * Retrieves a memory profile generated from the maximum memory of the app. This can then be used to determine what
	 * cache size should be used for certain resources.
	 *
	 * @return A memory profile generated from the maximum memory of the app.
	 */
	public MemoryProfile getMemoryProfile()
	{
		// The profile is computed once and cached. A later change in the heap limit never moves
		// the app to a different profile. This method is not synchronized, so concurrent first
		// calls may each compute and log the same value.
		if ( _memoryProfile == null )
		{
			int maxMemory = getMaxMemory();
			// Both bounds are inclusive, so exactly 180 MB is LOW and exactly 240 MB is MEDIUM.
			// Anything above 240 MB is HIGH.
			if ( maxMemory <= MemoryProfile.LOW.getMaxMemory() )
			{
				_memoryProfile = MemoryProfile.LOW;
			}
			else if ( maxMemory <= MemoryProfile.MEDIUM.getMaxMemory() )
			{
				_memoryProfile = MemoryProfile.MEDIUM;
			}
			else
			{
				_memoryProfile = MemoryProfile.HIGH;
			}
			DpsLog.i( DpsLogCategory.UTILS, "App has %d MB maximum memory. Using %s memory profile.", maxMemory,
					_memoryProfile );
		}
		return _memoryProfile;
	}

	/**
	 * Returns the current memory usage of the app's JVM.
	 *
	 * @return The memory usage of the app's JVM.
	 */
	public int getCurrentMemoryUsage()
	{
		// Used bytes, not megabytes. The cast to int truncates silently if usage ever exceeds
		// Integer.MAX_VALUE bytes.
		return (int)( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() );
	}
}
