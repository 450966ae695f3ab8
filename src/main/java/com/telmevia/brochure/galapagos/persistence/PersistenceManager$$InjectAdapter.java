/*
 * Dagger binding for the PersistenceManager singleton. attach looks up the ModelObjectCache and
 * ApplicationOpenHelper bindings, getDependencies lists both as field dependencies, and get builds
 * the object with its no-argument constructor and then injects both fields.
 */
package com.telmevia.brochure.galapagos.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated ProvisionBinding for PersistenceManager.
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements Provider<PersistenceManager>, MembersInjector<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.persistence.PersistenceManager", "members/com.telmevia.brochure.galapagos.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.ModelObjectCache", PersistenceManager.class);
    // Going through the singleton binding keeps a single helper, which matters because the
    // helper's constructor throws on a second instance.
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // Both fields are null until this runs, so createDao needs an instance that has been injected.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
