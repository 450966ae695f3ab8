/*
 * Creates and injects SdcardBrowserActivity through Dagger. attach asks the Linker for bindings of
 * TrackerService, FolioOpenController and the DpsActivity member injector, and getDependencies
 * reports all three as member-injection dependencies. get builds an activity and passes it to
 * injectMembers. injectMembers fills the two fields, then lets the DpsActivity binding fill the
 * inherited ones. attach must run before get or injectMembers, because the binding fields are null
 * until then.
 */
package com.telmevia.brochure.galapagos.placeholder;

import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements Provider<SdcardBrowserActivity>, MembersInjector<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // Both a provider key and a "members/" key are registered, so the type can be constructed or
    // only member-injected.
    super("com.telmevia.brochure.galapagos.placeholder.SdcardBrowserActivity", "members/com.telmevia.brochure.galapagos.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.telmevia.brochure.galapagos.library.FolioOpenController", SdcardBrowserActivity.class);
    // The "members/" key requests DpsActivity's member injector rather than a provider for a
    // DpsActivity instance.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.telmevia.brochure.galapagos.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    // The no-argument constructor runs here; SdcardBrowserActivity's constructor itself also
    // injects through the application graph.
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // The superclass binding runs after the two own fields, so DpsActivity's injected members are
    // filled as well.
    supertype.injectMembers(object);
  }

}
