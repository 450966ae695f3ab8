/*
 * Builds DistributionService objects for a Dagger object graph. attach looks up a binding for each
 * of the eight dependencies by its type key, getDependencies reports those bindings to the linker,
 * and get creates the service through its SignalFactory constructor before injectMembers fills the
 * other seven fields. attach has to run before get or injectMembers; otherwise every binding field
 * is still null and the first get() call throws a NullPointerException.
 */
package com.telmevia.brochure.galapagos.distribution;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;
import com.telmevia.brochure.galapagos.utils.TimeUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for public class com.telmevia.brochure.galapagos.distribution.DistributionService which uses JIT to construct the class being bound.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements Provider<DistributionService>, MembersInjector<DistributionService> {
  /**
   * Only this binding feeds the constructor; the seven after it are used only by injectMembers.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<EntitlementService> entitlementServiceBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<TimeUtils> timeUtilsBinding;

  public DistributionService$$InjectAdapter() {
    // The first key serves requests for the object itself and the second serves members-only
    // injection; true marks the binding as a singleton.
    super("com.telmevia.brochure.galapagos.distribution.DistributionService", "members/com.telmevia.brochure.galapagos.distribution.DistributionService", true, DistributionService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // DistributionService.class is passed as the requester, so a missing binding is reported
    // against this class.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", DistributionService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", DistributionService.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", DistributionService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", DistributionService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.HttpUtils", DistributionService.class);
    entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.EntitlementService", DistributionService.class);
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory", DistributionService.class);
    timeUtilsBinding = (Binding<TimeUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.TimeUtils", DistributionService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor inputs go into the first set and field inputs into the second, matching how get
    // and injectMembers use them.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(entitlementServiceBinding);
    injectMembersBindings.add(sharedPreferencesFactoryBinding);
    injectMembersBindings.add(timeUtilsBinding);
  }

  @Override
  public DistributionService get() {
    // The constructor runs before any field is set, so it can see only the SignalFactory, not the
    // seven injected fields.
    DistributionService result = new DistributionService(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DistributionService object) {
    // Assigning these fields directly from this class requires that none of them be private in
    // DistributionService.
    object._settingsService = settingsServiceBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._httpUtils = httpUtilsBinding.get();
    object._entitlementService = entitlementServiceBinding.get();
    object._sharedPreferencesFactory = sharedPreferencesFactoryBinding.get();
    object._timeUtils = timeUtilsBinding.get();
  }
}
