/*
 * Dagger binding that both constructs LibraryActivity and fills its injected fields. The linker
 * calls attach to resolve one binding per injected field, plus a members binding for the
 * superclass, all by string key; getDependencies reports them as members-injection dependencies so
 * the graph can be validated, and get or injectMembers then pull values from those bindings.
 * attach must run before get or injectMembers, because the binding fields stay null until then.
 * Fields are assigned directly, so the adapter depends on LibraryActivity's package-private
 * @Inject fields and must match them in name and type.
 */
package com.telmevia.brochure.galapagos;

import com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory;
import com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.purchasing.PurchasingActivity;
import com.telmevia.brochure.galapagos.utils.AssetUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as provider and members injector at once, so the same object serves both requests for a new
 * activity and requests to inject an existing one.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements Provider<LibraryActivity>, MembersInjector<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Members-only binding for PurchasingActivity, used to fill the fields declared in the
   * superclass.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // First key is used to provide instances and the second to inject members; false marks the
    // binding as not a singleton.
    super("com.telmevia.brochure.galapagos.LibraryActivity", "members/com.telmevia.brochure.galapagos.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix requests field injection only, so no PurchasingActivity instance is
    // created.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.telmevia.brochure.galapagos.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into the get set, because the activity
    // is constructed through its no-argument constructor rather than with injected arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // Construction plus member injection; injection here also requires attach to have run.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // Each assignment takes whatever the bound provider yields on this call.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
