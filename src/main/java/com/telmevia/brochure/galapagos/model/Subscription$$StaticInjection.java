/*
 * Sets Subscription's static PersistenceManager, which getDao needs to create its DAO. attach must
 * resolve the binding before inject copies the instance into the static field, and inject must run
 * before the first getDao call.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection for {@code com.telmevia.brochure.galapagos.model.Subscription}.
 *
 */
public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", Subscription.class);
  }

  @Override
  public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
