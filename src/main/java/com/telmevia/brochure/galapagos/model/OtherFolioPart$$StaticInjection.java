package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * An implementation of {@link StaticInjection} which populates the
 * {@code Inject} annotated static fields of OtherFolioPart.
 */
public final class OtherFolioPart$$StaticInjection extends StaticInjection {
  /**
   * Fills OtherFolioPart._persistenceManager. inject must run before OtherFolioPart.getDao is
   * first called, or getDao dereferences null.
   */
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")  // This method defines the generic types
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding(
        "com.telmevia.brochure.galapagos.persistence.PersistenceManager", OtherFolioPart.class);
  }

  /**
   * Injects the static fields
   */
  @Override
  public void inject() {
    OtherFolioPart._persistenceManager = (PersistenceManager) _persistenceManager.get();
  }
}
