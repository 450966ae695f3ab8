/*
 * Supplies Subscription instances to the Dagger object graph and fills their SignalFactory and
 * LibraryModel fields. The linker calls attach first to resolve both bindings, and get and
 * injectMembers read those bindings afterwards, so calling either before attach fails on null
 * bindings. getDependencies reports both bindings as members-injection dependencies so the graph
 * can check and link them.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.telmevia.brochure.galapagos.model.Subscription}.
 *
 */
public final class Subscription$$InjectAdapter extends Binding<Subscription> implements Provider<Subscription>, MembersInjector<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get call builds a new
    // Subscription.
    super("com.telmevia.brochure.galapagos.model.Subscription", "members/com.telmevia.brochure.galapagos.model.Subscription", false, Subscription.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", Subscription.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public Subscription get() {
    // The no-arg constructor marks the new instance as already persisted.
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Subscription object) {
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
