/*
 * Dagger binding that builds ReceiptApi and hands it out as a provider. attach resolves two
 * bindings: the LibraryModel binding, and the members binding of the JsApiService superclass.
 * getDependencies reports the model as a get dependency and the superclass binding as a members
 * dependency. get constructs the object with the model and then runs the superclass member
 * injection. attach must run before get or injectMembers, because both bindings are null until
 * then.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReceiptApi$$InjectAdapter extends Binding<ReceiptApi> implements Provider<ReceiptApi>, MembersInjector<ReceiptApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<JsApiService> supertype;

  public ReceiptApi$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.jsapi.ReceiptApi", "members/com.telmevia.brochure.galapagos.jsapi.ReceiptApi", false, ReceiptApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", ReceiptApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", ReceiptApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReceiptApi get() {
    // Constructor injection comes first, then members injection, so the new object has
    // JsApiService's injected fields before it is returned.
    ReceiptApi result = new ReceiptApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReceiptApi object) {
    supertype.injectMembers(object);
  }

}
