/*
 * Injects the static PersistenceManager field of FolioArchive: attach resolves the binding, and
 * inject then stores its instance, which FolioArchive.getDao needs before its first call.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
