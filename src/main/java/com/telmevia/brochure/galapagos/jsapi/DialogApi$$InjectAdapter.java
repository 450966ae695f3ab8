/*
 * Builds DialogApi objects for Dagger in the same way. attach links an ExternalIntentHandler
 * binding for the single constructor argument and a members binding for JsApiService. get builds
 * the object and then injects the superclass members. attach must run before get.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation which injects the annotated constructor and/or fields.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements Provider<DialogApi>, MembersInjector<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.jsapi.DialogApi", "members/com.telmevia.brochure.galapagos.jsapi.DialogApi", true, DialogApi.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", DialogApi.class);
    // With false, this request does not fail when JsApiService has no injectable members.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", DialogApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override public DialogApi get() {
    // The handler comes from its own binding, so every DialogApi created here shares whatever
    // instance that binding supplies.
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }

}
