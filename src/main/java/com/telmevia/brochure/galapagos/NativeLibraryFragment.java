/*
 * Shows the library's folios as a grid of covers and keeps the grid, the progress bar and the
 * options menu in step with changes in the library model, the network and authentication. The
 * constructor fills the injected fields. onCreate subscribes four signal handlers, and onDestroy
 * removes the same handler objects. onCreateView builds the grid, and onStart/onStop create and
 * tear down the preview caching strategy around it. When the model reports a new state-changing
 * operation, the fragment shows the progress bar and registers one-shot handlers that hide the
 * bar, refresh the info view and may sign out or alert when the operation finishes. View changes
 * made from those handlers are posted through ThreadUtils.runOnUiThread.
 */
package com.telmevia.brochure.galapagos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.widget.ProgressBar;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.library.CoverAdapter;
import com.telmevia.brochure.galapagos.library.CoverGridView;
import com.telmevia.brochure.galapagos.library.LibraryInfoView;
import com.telmevia.brochure.galapagos.library.PreviewCachingStrategy;
import com.telmevia.brochure.galapagos.library.PreviewCachingStrategyFactory;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.model.LibraryViewModel;
import com.telmevia.brochure.galapagos.library.operation.LibraryUpdate;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.operation.SignOut;
import com.telmevia.brochure.galapagos.library.operation.Subscribe;
import com.telmevia.brochure.galapagos.library.operation.exceptions.DistributionException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PurchasingException;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.placeholder.SdcardBrowserActivity;
import com.telmevia.brochure.galapagos.purchasing.PurchasingService;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.PdfUtils;
import com.telmevia.brochure.galapagos.utils.UriUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * A fragment that shows the folio library as a grid of covers.
 */
public class NativeLibraryFragment extends Fragment {

	// Dependency injections
	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	/**
	 * These fields are package-private so the injection adapter can assign them directly, and they
	 * are set during the constructor's inject call, before any lifecycle method runs.
	 */
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	@Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;

	// Instance fields
	private ProgressBar _progressBar;
	/**
	 * Set in onCreateView; onStart and onStop dereference it, so they rely on the view having been
	 * created first.
	 */
	private CoverGridView _gridView;
	/**
	 * Non-null only between onStart and onStop; a new strategy is created on every start.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;
	/**
	 * Reset to true on every onStart and cleared only when a LibraryUpdate completes. While it is
	 * true, a network reconnect triggers another update.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Becomes true once the menu has been inflated. Until then, workaroundMenuPrerendering does
	 * nothing.
	 */
	private boolean _optionsMenuCreated = false;
	
	// Content Viewer specific stuff
	private LibraryInfoView _libraryInfoView;

	/**
	 * Constructor
	 */
	public NativeLibraryFragment() {
		// Because injection happens here, the fields are usable from onCreate on.
		// setRetainInstance keeps this instance across configuration changes, so the listeners
		// registered in onCreate are not re-registered on rotation.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, the system never calls onCreateOptionsMenu or onPrepareOptionsMenu
		// for this fragment.
		setHasOptionsMenu(true);
		
		// Set up listeners
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		// The model's changed signal receives two handlers: one tracks operations and one reacts
		// to subscription changes. Every add here is matched by a remove of the same object in
		// onDestroy.
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Tear down listeners
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		// Removal must use the same handler instances that onCreate added; otherwise the signals
		// keep dispatching to this fragment after it is destroyed.
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_native_library,
				container, false);

		// ACTIVITY BAR
		_progressBar = (ProgressBar) rootView.findViewById(R.id.activity_bar);
		_progressBar.setIndeterminate(true);

		// GRID VIEW
		_gridView = (CoverGridView) rootView.findViewById(R.id.gridview);
		// The info view exists only in this mode. Otherwise _libraryInfoView stays null, and
		// setupLibraryInfoView checks the same setting before touching it.
		if (_settingsService.isAdobeContentViewer()) {
			// Inflate library info view into root view
			inflater.inflate(R.layout.view_library_info,
					(FrameLayout) rootView.findViewById(R.id.activity_frame));
			_libraryInfoView = (LibraryInfoView) rootView
					.findViewById(R.id.library_info_view);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			// Sets the initial visibility from the current authentication state and folio list.
			setupLibraryInfoView();
		}
		CoverAdapter coverAdapter = new CoverAdapter(
				getActivity(),
				_libraryViewModel,
				_previewProvider,
				_libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFolios();
		_gridView.setAdapter(coverAdapter);
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marks the library as stale on every start. An update starts immediately only if no other
		// state-changing operation is running; otherwise a later reconnect can start it.
		_libraryUpdateNeeded = true;
		if (_libraryModel.getCurrentStateChangingOperation() == null) {
			_libraryModel.update();
		}
		
		// Set up preview cache and progressive preview loading
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Tear down preview cache and progressive preview loading
		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		// Clearing the scroll listener and dropping the strategy keeps stopped fragments from
		// loading previews; the preview memory cache and bitmap resources are released while the
		// grid is not visible.
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;
		_previewProvider.stopCachingAndClearMemoryCache();
		_bitmapFactory.releaseResources(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_library, menu);
		
		// Hide menu items that may not always be enabled
		String integratorId = _settingsService.getString("IntegratorId");
		String accountId = _settingsService.getString("AccountId");
		if (Strings.isNullOrEmpty(integratorId) && !Strings.isNullOrEmpty(accountId)) {
			// Account ID set without an integrator ID, don't show authentication menu.
			menu.removeItem(R.id.menu_authenticate);
		}
		
		// The subscribe item appears only when a default subscription SKU is configured;
		// showSubscription reads the same key.
		String subscriptionId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
		if (Strings.isNullOrEmpty(subscriptionId)) {
			menu.removeItem(R.id.menu_subscribe);
		}
		
		// Remove if no valid, non-file privacy policy URL is configured
		String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
		// The item is kept only when the URL is valid and is not a file URI.
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
			menu.removeItem(R.id.menu_privacy_policy);
		}
		
		// Hide debug options
		menu.removeItem(R.id.menu_sdcard_browser);
		menu.removeItem(R.id.menu_update_library);
		menu.removeItem(R.id.menu_pdf_rendering_time);
		
		// Enables workaroundMenuPrerendering to invalidate the menu from now on.
		_optionsMenuCreated  = true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Set menu item states that may change depending on conditions
		MenuItem authenticationMenuItem = menu
				.findItem(R.id.menu_authenticate);
		// Items may have been removed in onCreateOptionsMenu, so findItem can return null here.
		if (authenticationMenuItem != null) {
			if (_libraryModel.isSignedIn()) {
				authenticationMenuItem.setTitle(getResources().getString(
						R.string.authenticationTitleSignedIn));
			} else {
				authenticationMenuItem.setTitle(getResources().getString(
						R.string.authenticationTitleSignedOut));
			}
		}
		
		MenuItem subscribeMenuItem = menu.findItem(R.id.menu_subscribe);
		if (subscribeMenuItem != null) {
			// Hidden once subscribed; the subscription handlers call invalidateOptionsMenu so this
			// runs again when isCurrentlySubscribed changes.
			if (_libraryModel.isCurrentlySubscribed()) {
				subscribeMenuItem.setVisible(false);
			} else {
				subscribeMenuItem.setVisible(true);
			}
		}
	}

	/**
	 * Called when the user selects a toolbar menu option.
	 * 
	 * @param item
	 *            The menu item selected.
	 * @return The result of the superclass handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch falls through to the superclass call, so this method's return value is
		// always the superclass result.
		if (item.getItemId() == R.id.menu_authenticate) {
			if (_libraryModel.isSignedIn()) {
				_libraryModel.signOut();
			} else {
				showAuthentication();
			}
		} else if (item.getItemId() == R.id.menu_subscribe) {
			showSubscription();
		} else if (item.getItemId() == R.id.menu_privacy_policy) {
			Uri privacyPolicyUri = 
					Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler.handleUriWithAnalytics(
					privacyPolicyUri, null, OverlayType.APPLICATION);
		} else if (item.getItemId() == R.id.menu_about) {
			showAboutDialog();
		} else if (item.getItemId() == R.id.menu_sdcard_browser) {
			startActivityForResult(new Intent(getActivity(),
					SdcardBrowserActivity.class), 0);
		} else if (item.getItemId() == R.id.menu_update_library) {		
			_libraryModel.update();
		} else if (item.getItemId() == R.id.menu_pdf_rendering_time) {		
			// Toggles a static flag shared by the whole process, not just this fragment.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		} 
		return super.onOptionsItemSelected(item);
	}

	// EVENT HANDLERS
	
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			// A single dispatch can carry several property changes, so each one is checked.
			for (PropertyChange<LibraryModel> change : changes) {
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					Operation operation = _libraryModel
							.getCurrentStateChangingOperation();
					// Only update, sign-out and subscribe operations are tracked. For each one,
					// the done handler is added with addOnce, and the progress bar is shown on the
					// UI thread.
					if (operation instanceof LibraryUpdate
							|| operation instanceof SignOut
							|| operation instanceof Subscribe) {
						operation.getWorkDoneSignal().addOnce(
								_libraryOperationDoneHandler);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
					}

					// Subscribe operations get a second one-shot handler on the same work-done
					// signal so purchase failures can be reported.
					if (operation instanceof Subscribe) {
						Subscribe subscribeOperation = (Subscribe) operation;
						subscribeOperation.getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}
				if (change.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = 
			new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			// Only a PurchasingException produces an alert; any other failure is ignored here.
			Throwable throwable = operation.getThrowable();
			if (throwable instanceof PurchasingException) {
				PurchasingException purchasingException = (PurchasingException) throwable;
				alert(purchasingException.getAlertMessageId());
			}		
		}
	};

	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo networkInfo) {
			// Example: the fragment starts offline, the update fails, so _libraryUpdateNeeded
			// stays true, and a later connected NetworkInfo with no running operation starts a new
			// update. A null NetworkInfo is skipped.
			if (_libraryUpdateNeeded
					&& networkInfo != null
					&& networkInfo.isConnected()
					&& _libraryModel.getCurrentStateChangingOperation() == null) {
				_libraryModel.update();
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> operation) {
			// Only a completed LibraryUpdate clears the stale flag, and a failed update whose
			// DistributionException carries INVALID_TICKET signs the user out. Any tracked
			// operation, whatever its type or outcome, hides the progress bar and refreshes the
			// info view.
			if (operation instanceof LibraryUpdate) {
				if (operation.getState() == OperationState.COMPLETED) {
					_libraryUpdateNeeded = false;
				} else {
					Throwable throwable = operation.getThrowable();
					if (throwable instanceof DistributionException && ((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
						_libraryModel.signOut();
					}
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};

	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean isAuthenticated) {
			// The menu's sign-in title and the info view's visibility both depend on
			// authentication, so both are refreshed.
			workaroundMenuPrerendering();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});
		}
	};
	
	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = 
	        new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                // Refreshes the menu so the subscribe item's visibility follows the new
                // subscription state.
                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

	// EVENT HANDLERS (Content Viewer)
	
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
		@Override
		public void onClick(String link) {
			// The "acv:signIn" link starts authentication; any other link is parsed as a URI and
			// opened with an ACTION_VIEW intent.
			if (link.equals("acv:signIn")) {
				showAuthentication();
			} else {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(intent);
			}
		}
	};

	// METHODS
	
	/**
	 * Asks the hosting LibraryActivity, if any, to show authentication.
	 */
	public void showAuthentication() {
		// Does nothing when the host is not a LibraryActivity.
		if (getActivity() instanceof LibraryActivity) {
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}
	
	/**
	 * Show the subscription dialog.
	 */
	public void showSubscription() {
		// The activity is captured on the calling thread, and the purchase runs on the background
		// executor. An ERROR response is only logged; any other response is passed with the SKU to
		// the model's subscribe. Exceptions are logged and not rethrown.
		final LibraryActivity activity = (LibraryActivity) getActivity();
		_executor.execute(new Runnable() {
			public void run() {
				try {
					String skuId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");	
					PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(activity, skuId, "");
					if (purchaseResponse.response == PurchasingService.Response.ERROR) {
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					} else {
						_libraryModel.subscribe(skuId, purchaseResponse);				
					}
										
				} catch (Exception e) {
					DpsLog.i(DpsLogCategory.PURCHASING, e, 
							"[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}
	
	private void showAboutDialog() {
		// Example: the text is the magazine id, a blank line, then either the non-empty client
		// version or "v" plus the compact viewer version, followed by a blank line and the
		// disclosure in content viewer mode.
		String about = getResources().getString(R.string.magazineId) + "\n\n";

		// If app defined client version exists, use that. Otherwise, default to
		// Viewer version.
		String appVersion = _deviceUtils.getClientVersion();
		// getClientVersion is dereferenced directly, so this code relies on it returning a
		// non-null string.
		if (!appVersion.isEmpty()) {
			about += appVersion;
		} else {
			about += "v" + MainApplication.VIEWER_VERSION.toCompactString();
		}

		// If content viewer, add attributions
		if (_settingsService.isAdobeContentViewer()) {
			about += "\n\n";
			about += getResources().getString(
					R.string.third_party_disclosure);
		}

		// Show dialog
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			new AlertDialog.Builder(currentActivity)
			.setMessage(about)
			.setPositiveButton(
					R.string.alert_ok,
					null)
			.show();
		} else {
			DpsLog.e(
					DpsLogCategory.ACTIVITY, 
					"Cannot show about dialog because the currentActivity is null");
		}
	}

	private void alert(final int alertMessageId) {
		// The activity is captured before posting, and a message id of 0 shows no dialog.
		final Activity activity = getActivity();
		
		// Dialogs have to be shown on the UI thread.
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				if (alertMessageId != 0) {
					new AlertDialog.Builder(activity)
					.setMessage(alertMessageId)
					.setPositiveButton(R.string.alert_ok, null).show();
				}
			}
		});
	}

	private void workaroundMenuPrerendering() {
		// Nothing happens before the menu exists. getActivity is checked inside the runnable
		// because the fragment may be detached by the time it runs.
		if (_optionsMenuCreated) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Force the system to call onPrepareOptionsMenu again so the
					// menu reflects the current state.
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			});
		}
	}

	/**
	 * Acts only in the mode where the view was inflated. The view is visible only while the user
	 * is unauthenticated and the library has no folios.
	 */
	private void setupLibraryInfoView() {
		// Set content viewer specific stuff
		if (_settingsService.isAdobeContentViewer()) {
			// Show the info view while the user is not authenticated and the
			// library is empty.
			if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty()) {
				_libraryInfoView.setVisibility(View.VISIBLE);
			} else {
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * All UI-thread work in this fragment goes through the injected ThreadUtils.
     */
    private void runOnUiThread(Runnable runnable) {
        _threadUtils.runOnUiThread(runnable);
    }
}
