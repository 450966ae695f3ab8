package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection Adapter for fields marked with @Inject in com.telmevia.brochure.galapagos.model.Article" type declared in the project.
 */
public final class Article$$StaticInjection extends StaticInjection {
  // Binding declaration for fields marked with @Inject
  private Binding<PersistenceManager> _persistenceManager;
  // Constructor
  public Article$$StaticInjection() {
  }
  // Initialize binding keys
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
   _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", Article.class);
  }
  // This is where we perform static injection, assign values to static fields
  @Override
  public void inject() {
   // This is the only place Article._persistenceManager is assigned. It must run before getDao is
   // first called.
   Article._persistenceManager = _persistenceManager.get();
  }
}
