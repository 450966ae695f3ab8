/*
 * Builds DeviceApi objects for Dagger's runtime object graph. attach asks the Linker for the
 * bindings of the three constructor arguments and for the members injector of the JsApiService
 * superclass. getDependencies reports those bindings so the graph can check and link them. get
 * then calls the constructor and runs the superclass member injection on the new object. attach
 * must run before get or injectMembers, because every binding field stays null until then.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation which injects the annotated constructor and/or fields.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements Provider<DeviceApi>, MembersInjector<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // The first key names the provide binding and the second the members-injection binding; true
    // marks the binding as a singleton, so the graph keeps one instance.
    super("com.telmevia.brochure.galapagos.jsapi.DeviceApi", "members/com.telmevia.brochure.galapagos.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // The "members/" key requests only field injection for JsApiService; false lets that class
    // have no injectable members without an error.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings because get() calls their get(); the superclass
    // binding goes into injectMembersBindings because only its injectMembers is used.
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public DeviceApi get() {
    // The argument order must match DeviceApi's constructor.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    // Superclass fields are injected after construction, so the constructor cannot use them.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
