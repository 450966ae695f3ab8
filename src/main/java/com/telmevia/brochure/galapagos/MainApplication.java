package com.telmevia.brochure.galapagos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.persistence.UpgradeHelper;
import com.telmevia.brochure.galapagos.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Main Android Application class that gets instantiated for the life of the application.
 * 
 */
public class MainApplication extends Application
{
  /**
   * The released version of the viewer.
   */
  public static final Version VIEWER_VERSION = new Version(31, 0, 1);
  
  /**
   * The minimum format version the viewer can parse.
   */
  public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
  
  /**
   * The static fields are set in onCreate, so static getters return null if used before the
   * application is created.
   */
  private ObjectGraph _graph;
  private static Context _context;
  private static Activity _currentActivity;
  private static MainApplication _application;
  
  @Override
  public void onCreate()
  {
    // Set before init so objects created while building the graph can already reach the context
    // and the application.
    _context = getApplicationContext();
    _application = this;
    
    init();
    
    // The graph is built and the viewer upgraded before super.onCreate runs.
    super.onCreate();
  }

  /**
   * Initialization
   */
  protected void init() 
  {
    // injectStatics must follow create, because static injection needs the completed graph.
    _graph = ObjectGraph.create(getModules().toArray());
    _graph.injectStatics();

    // Upgrade the viewer
    UpgradeHelper upgradeHelper = getApplicationGraph().get(UpgradeHelper.class);
    // Runs synchronously during application start, before any activity is created.
    upgradeHelper.upgradeViewer();
  }

  /**
   * Returns the modules used to build the {@link dagger.ObjectGraph}.
   */
  protected List<Object> getModules()
  {
    return Arrays.asList((Object) new ApplicationModule(this));
  }
  
  /**
   * Sets android strict mode
   */
  protected void setStrictMode() 
  {
    // Relies on the caller; nothing in this class calls setStrictMode.
    if (Build.MANUFACTURER != null)
    {
      if (Build.MANUFACTURER.equals("Amazon"))
      {
        // Amazon devices: detect network access only
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build());
      }
      else
      {  
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
      }
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
  }
  
  /**
   * Gets the application context
   * 
   * @return Context the application context
   */
  public static Context getAppContext()
  {
    return _context;
  }
  
  /**
   * Get the current activity
   * 
   * @return Activity activity
   */
  public static Activity getCurrentActivity()
  {
    return _currentActivity;
  }

  /**
   * Set the current activity
   * 
   * @param currentActivity current activity
   */
  public static void setCurrentActivity(Activity currentActivity)
  {
    DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
    MainApplication._currentActivity = currentActivity;
  }

  
  /**
   * Returns the singleton application instance.
   * 
   * @return The singleton application instance
   */
  public static MainApplication getApplication()
  {
    return _application;
  }
  
  /**
   * 
   * @return String resource bundle value
   * @param resourceId bundle resource Id
   */
  public static String getResourceString(int resourceId)
  {
    Context context = getAppContext();
    // Throws if called before onCreate has stored the context.
    String resource = context.getResources().getString(resourceId);
    return resource;
  }

  /**
   * Gets the dependency injection object graph for the application
   * 
   * @return the dependency injection object graph for the application
   */
  public ObjectGraph getApplicationGraph()
  {
    return _graph;
  }
}
