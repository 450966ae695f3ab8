/*
 * Dagger binding for ConfigurationApi. attach requests the DeviceUtils and ExternalIntentHandler
 * bindings plus the members binding of JsApiService, and getDependencies reports them to the
 * linker. get passes both helpers to the public constructor before injecting the inherited fields.
 * The false constructor flag leaves the binding unscoped, so each get builds a new
 * ConfigurationApi.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements Provider<ConfigurationApi>, MembersInjector<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.jsapi.ConfigurationApi", "members/com.telmevia.brochure.galapagos.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }
  @Override public ConfigurationApi get() {
    // The argument order, DeviceUtils then ExternalIntentHandler, must match the constructor's
    // parameters.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(ConfigurationApi object) {
    // Only the JsApiService members are injected here; ConfigurationApi's own fields are set by
    // its constructor.
    supertype.injectMembers(object);
  }
}
