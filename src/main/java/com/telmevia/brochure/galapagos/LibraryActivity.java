/*
 * Portrait-only screen that hosts a single library fragment, choosing the HTML or the native
 * implementation by whether the HTML library assets are available, and shows the authentication
 * dialog on demand. Its injected services are filled in the constructor from the application's
 * object graph, so they are ready before onCreate runs. showAuthentication passes those services
 * into a new AuthenticationFragment, and the tag lookup limits it to one auth dialog on screen.
 */
package com.telmevia.brochure.galapagos;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory;
import com.telmevia.brochure.galapagos.auth.AuthenticationFragment;
import com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.purchasing.PurchasingActivity;
import com.telmevia.brochure.galapagos.utils.AssetUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity
{
  public static final String AUTH_DIALOG_TAG = "authDialog";

  protected static final String LIBRARY_FRAGMENT_TAG = "libraryFragmentTag";
  @Inject
  DeviceUtils _deviceUtils;
  @Inject
  LibraryModel _libraryModel;
  @Inject 
  ExternalIntentHandler _externalIntentHandler;
  @Inject
  AuthenticationHandlerFactory _authenticationHandlerFactory;
  @Inject
  AuthProgressDialogFactory _authProgressDialogFactory;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  SettingsService _settingsService;
  @Inject
  AssetUtils _assetUtils;

  public LibraryActivity()
  {
    // Relies on MainApplication having built its graph in Application.onCreate, which Android runs
    // before any activity is created.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Launched with FLAG_ACTIVITY_NEW_TASK into a task where it is not the root, the activity
    // finishes immediately and returns before setting any content.
    if (!isTaskRoot() && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK))
    {
      DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
      finish();
      return;
    }
    
    // the library is shown in portrait only
    _deviceUtils.setRequestedOrientation(this, SupportedOrientations.PORTRAIT_ONLY);
    
    // set the view
    super.setContentView(R.layout.activity_library);
    
    // The transaction is begun before the lookup so the same transaction either re-attaches a
    // restored fragment or adds a new one.
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    
    //If the fragment was recreated by the OS, it will be found by its tag.
    Fragment systemCreatedDialog = getFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);
    
    //create the library fragment if none exists
    if(systemCreatedDialog == null)
    {
      // The choice is made only when no fragment was restored, so a restored fragment keeps its
      // type even if asset availability has changed.
      if(isHTMLLibraryEnabled())
      {
        systemCreatedDialog = new HtmlLibraryFragment();
      }
      else
      {
        systemCreatedDialog = new NativeLibraryFragment();
      }
    }
    
    // Replacing with the same tag keeps exactly one library fragment in the frame instead of
    // stacking a second one on a restored one.
    transaction.replace(R.id.activity_frame, systemCreatedDialog, LIBRARY_FRAGMENT_TAG);
    transaction.commit();
  }

  public void showAuthentication()
  {
    // The tag check prevents a second dialog while one is already showing.
    if(getFragmentManager().findFragmentByTag(AUTH_DIALOG_TAG) == null)
    {
      AuthenticationFragment authFragment = new AuthenticationFragment();
        authFragment.init(_libraryModel, 
            _authenticationHandlerFactory,
            _authProgressDialogFactory,
            _networkUtils,
            _settingsService, 
            _externalIntentHandler);
      authFragment.show(getFragmentManager(), AUTH_DIALOG_TAG);
      // Executing the pending transactions right away registers the tag immediately, so a quick
      // second call sees the dialog and does not show another.
      getFragmentManager().executePendingTransactions();
    }
  }
  
  /**
   * Native alerts are disabled when the HTML library is used
   */
  public boolean shouldDisableNativeAlert()
  {
    // Evaluated afresh through the asset check on every call rather than cached.
    return isHTMLLibraryEnabled();
  }
  
  /**
   * Determine whether the HTML Library should be used
   * 
   * @return true if the HTML Library is available
   */
  private boolean isHTMLLibraryEnabled()
  {
    return _assetUtils.evaluateLibraryAvailability();
  }
  
}
