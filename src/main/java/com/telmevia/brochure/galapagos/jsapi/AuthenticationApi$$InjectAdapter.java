/*
 * Dagger binding for AuthenticationApi. attach requests the AuthenticationProvider binding and the
 * members binding of JsApiService, and getDependencies lists both for the linker. get builds the
 * object with the provider before injecting its inherited fields. The true constructor flag makes
 * the binding a singleton, in line with the class annotation.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements Provider<AuthenticationApi>, MembersInjector<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.jsapi.AuthenticationApi", "members/com.telmevia.brochure.galapagos.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }
  /**
   * Must run before get or injectMembers, since both use the bindings stored here.
   */
  @Override public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.telmevia.brochure.galapagos.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }
  @Override public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }
}
