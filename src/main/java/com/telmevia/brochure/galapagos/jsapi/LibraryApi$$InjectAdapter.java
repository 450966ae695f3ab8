package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link LibraryApi}s which supports method and field injections.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {

  private Binding<LibraryModel> libraryModel;
  private Binding<JsApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // The arguments are the provide key, the members key, singleton true to match @Singleton, and
    // the class requiring the binding.
    super("com.telmevia.brochure.galapagos.jsapi.LibraryApi", "members/com.telmevia.brochure.galapagos.jsapi.LibraryApi", true, LibraryApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", LibraryApi.class);
    // The supertype is requested as a library binding that need not have injections, so
    // JsApiService may have no injectable members.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", LibraryApi.class, false, true);
  }

  /**
   * Used internally to retrieve the set of dependencies of this type.
   * In that context we don't really care about the *values* of
   * these dependencies but rather what they *are*. In particular, we just
   * want their keys.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  /** Returns a user-manageable instance of {@code LibraryApi}. */
  @Override public LibraryApi get() {
    // Constructor injection runs first, then superclass members. The instance is returned only
    // after both.
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance {@code LibraryApi}
   * and any of its supertypes that requested member injection.
   */
  @Override public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
