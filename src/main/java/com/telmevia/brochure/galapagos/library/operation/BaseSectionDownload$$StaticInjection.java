/*
 * Fills the static PersistenceManager field shared by every BaseSectionDownload. attach requests
 * the binding from the linker and inject stores its instance, so attach must run first and one
 * value serves all instances.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/** Injection for BaseSectionDownload. */
public final class BaseSectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public BaseSectionDownload$$StaticInjection() { }

  /** {@inheritDoc} */
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", BaseSectionDownload.class);
  }

  /** {@inheritDoc} */
  @Override
  public void inject() {
    BaseSectionDownload._persistenceManager = _persistenceManager.get();
  }
}
