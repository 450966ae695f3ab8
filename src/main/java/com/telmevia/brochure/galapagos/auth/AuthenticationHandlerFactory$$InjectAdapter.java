package com.telmevia.brochure.galapagos.auth;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AuthenticationHandlerFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including: Providing instances via
 * {@code get()}, injecting dependencies via {@code attach()}, and specifying
 * this binding's own dependencies via {@code getDependencies()}.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
        implements Provider<AuthenticationHandlerFactory>, MembersInjector<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, in line with @Singleton on the
    // class.
    super("com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory", "members/com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  /**
   * Links this linker <strong>requires</strong>.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  /**
   * Add each type which this binding <strong>provides</strong> to the set.
   */
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // The model is a field dependency, so it goes in the members-injection set, not the get set.
    injectMembers.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    // The constructor takes no arguments; injectMembers fills in the model field before the
    // instance is returned.
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }

}
