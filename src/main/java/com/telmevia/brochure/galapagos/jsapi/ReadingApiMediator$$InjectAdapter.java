package com.telmevia.brochure.galapagos.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link ReadingApiMediator}s which supports method and field injections.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {

  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // Members-only adapter: there is no provide key because instances are built with a WebView,
    // and it is not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.AnalyticsApi", ReadingApiMediator.class);
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  /**
   * Used internally to retrieve the set of dependencies of this type.
   * In that context we don't really care about the *values* of
   * these dependencies but rather what they *are*. In particular, we just
   * want their keys.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Five field injections plus the JsApiMediator members. getBindings stays empty since there is
    // no injected constructor.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields on the given instance {@code ReadingApiMediator}
   * and any of its supertypes that requested member injection.
   */
  @Override public void injectMembers(ReadingApiMediator object) {
    // The injected APIs are assigned first, then the superclass members.
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    supertype.injectMembers(object);
  }

}
