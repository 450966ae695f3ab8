package com.telmevia.brochure.galapagos.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OtherFolioPart>} which can inject the members of a
 * {@code OtherFolioPart} and provide injected instances of {@code OtherFolioPart}.
 */
public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart> {
  /**
   * Only a supertype binding is needed. The static _persistenceManager is filled by a separate
   * static injection.
   */
  private Binding<FolioPart> supertype;

  public OtherFolioPart$$InjectAdapter() {
    // A provider key is given, so unlike the FolioPart adapter this one can build instances
    // through get().
    super("com.telmevia.brochure.galapagos.model.OtherFolioPart", "members/com.telmevia.brochure.galapagos.model.OtherFolioPart", NOT_SINGLETON, OtherFolioPart.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")  // This method defines the generic types
  @Override public void attach(Linker linker) {
    supertype = (Binding<FolioPart>)linker.requestBinding(
        "members/com.telmevia.brochure.galapagos.model.FolioPart", OtherFolioPart.class, false, true);
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an injected instance of the {@code OtherFolioPart}.
   */
  @Override public OtherFolioPart get() {
    // Uses the no-arg constructor, so folio and section are loaded lazily on first access.
    OtherFolioPart result = new OtherFolioPart();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OtherFolioPart object) {
    // Delegates to the FolioPart binding, which in turn injects the ContentImpl members.
    supertype.injectMembers(object);
  }

}
