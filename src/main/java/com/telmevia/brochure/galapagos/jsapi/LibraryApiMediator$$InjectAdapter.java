package com.telmevia.brochure.galapagos.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link LibraryApiMediator}s which supports method and field injections.
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {

  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // The provide key is null because the class has no @Inject constructor; it needs a WebView.
    // This adapter only injects members into instances built elsewhere, and it is not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.DeviceApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.telmevia.brochure.galapagos.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // Same optional library request for the superclass members as in the other adapters.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  /**
   * Used internally to retrieve the set of dependencies of this type.
   * In that context we don't really care about the *values* of
   * these dependencies but rather what they *are*. In particular, we just
   * want their keys.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // All seven APIs are field injections, so they go into injectMembersBindings. There is no
    // constructor dependency, so getBindings stays empty.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields on the given instance {@code LibraryApiMediator}
   * and any of its supertypes that requested member injection.
   */
  @Override public void injectMembers(LibraryApiMediator object) {
    // Fields are assigned before the JsApiMediator members. LibraryApi comes from its singleton
    // binding, so every mediator shares one instance.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    supertype.injectMembers(object);
  }

}
