package com.telmevia.brochure.galapagos.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.telmevia.brochure.galapagos.folioview.controller.NavigationController}.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController>
    implements Provider<NavigationController>, MembersInjector<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ViewControllerFactory> _controllerFactory;

  /** Creates an unlinked Binding. */
  public NavigationController$$InjectAdapter() {
    // Keys the binding by class name and marks it singleton, so one navigation controller is
    // shared.
    super("com.telmevia.brochure.galapagos.folioview.controller.NavigationController", "members/com.telmevia.brochure.galapagos.folioview.controller.NavigationController", true, NavigationController.class);
  }

  /**
   * Links this adapter with other Bindings.
   *
   * @param linker    the linker to use to satisfy {@code required} dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // Both dependencies are resolved at link time; a missing binding fails there, not on first
    // use.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.ViewControllerFactory", NavigationController.class);
  }

  /**
   * Add the transitive dependencies of this instance to {@code
   * dependencies}. Typically this includes all dependencies of the
   * constructor and fields.
   *
   * @param getBindings the set of known bindings, populated by {@code
   *       Binding#attach}.
   * @param injectMembersBindings the set of members injection
   *       bindings, populated by {@code Binding#attach}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both come from field injection, not the constructor, so they are member dependencies.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_controllerFactory);
  }

  /**
   * Returns the fully injected instance with constructor, method, and field
   * injections executed.
   *
   * @return the fully injected instance.
   */
  @Override
  public NavigationController get() {
    // The constructor takes nothing; fields are filled right after, before the instance is
    // returned.
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * as well as any supertype.
   */
  @Override
  public void injectMembers(NavigationController object) {
    // Until this runs, the controller's fields are null and any navigation call would fail.
    object._folioViewUtils = _folioViewUtils.get();
    object._controllerFactory = _controllerFactory.get();
  }
}
