/*
 * Sets the static PersistenceManager field that every BaseFolioDownload shares: attach looks up
 * the binding by the type's fully qualified name, and inject, which must follow attach, assigns
 * the binding's value to the class field.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override
  public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
