/*
 * Lets Dagger fill the five injected fields of an existing CoverView. attach asks the linker for
 * one binding per dependency, keyed by class name. getDependencies reports those bindings as
 * members-injection dependencies. injectMembers takes an instance from each binding and assigns it
 * to the matching package-private field. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.telmevia.brochure.galapagos.library;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.utils.AlertUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class that tells Dagger how to provide dependencies for members of type {@link com.telmevia.brochure.galapagos.library.CoverView}.
 */
public final class CoverView$$InjectAdapter extends Binding<CoverView> implements MembersInjector<CoverView> {
  /**
   * One binding per injected CoverView field; all five are resolved in attach.
   */
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<AlertUtils> _alertUtils;
  private Binding<SettingsService> _settingsService;

  public CoverView$$InjectAdapter() {
    // The key carries the members/ prefix and the provide key is null, so this binding only
    // injects into a CoverView it is handed and never creates one; false marks it as not a
    // singleton.
    super(null, "members/com.telmevia.brochure.galapagos.library.CoverView", false, CoverView.class);
  }
  
  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name, with CoverView passed
    // as the class that needs it.
    _folioPreviewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider", CoverView.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", CoverView.class);
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("com.telmevia.brochure.galapagos.library.FolioOpenController", CoverView.class);
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.AlertUtils", CoverView.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", CoverView.class);
  }
  
  /**
   * Adds the bindings needed to inject the instance's members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into the get set, because this binding
    // injects fields and provides no instances.
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_settingsService);
  }
  
  /**
   * Injects any member fields annotated with &#064;Inject.
   */
  @Override
  public void injectMembers(CoverView object) {
    // The order of the five assignments does not matter, since none of them reads another.
    object._folioPreviewProvider = _folioPreviewProvider.get();
    object._networkUtils = _networkUtils.get();
    object._folioOpenController = _folioOpenController.get();
    object._alertUtils = _alertUtils.get();
    object._settingsService = _settingsService.get();
  }
}
