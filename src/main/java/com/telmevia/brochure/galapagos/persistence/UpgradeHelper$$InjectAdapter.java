/*
 * Dagger binding for the UpgradeHelper singleton. attach resolves the SharedPreferencesFactory and
 * EntitlementService bindings, getDependencies lists both as field dependencies, and get builds
 * the helper with its default constructor and then injects both fields.
 */
package com.telmevia.brochure.galapagos.persistence;

import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated ProvisionBinding for UpgradeHelper.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements Provider<UpgradeHelper>, MembersInjector<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;

  /**
   * The true argument marks the binding as singleton, so every request shares one UpgradeHelper.
   */
  public UpgradeHelper$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.persistence.UpgradeHelper", "members/com.telmevia.brochure.galapagos.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.EntitlementService", UpgradeHelper.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
  }

  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpgradeHelper object) {
    // Until this runs, upgradeViewer and the preference helpers would fail on a null factory or
    // service.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
  }
}
