/*
 * Fills the three injected fields of an already-built ContentImpl. attach must run first: it asks
 * the Linker for the PersistenceManager, SignalFactory and BackgroundExecutor bindings by
 * class-name key. getDependencies reports those bindings as members-injection dependencies.
 * injectMembers copies each binding's current value into the matching package-private field.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects {@link com.telmevia.brochure.galapagos.model.ContentImpl}.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public ContentImpl$$InjectAdapter() {
    // The null provide key and false singleton flag make this a members-only binding: it injects
    // into existing ContentImpl objects and never constructs one, which fits the abstract class.
    super(null, "members/com.telmevia.brochure.galapagos.model.ContentImpl", false, ContentImpl.class);
  }



  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", ContentImpl.class);
  }



  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public void injectMembers(ContentImpl object) {
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
