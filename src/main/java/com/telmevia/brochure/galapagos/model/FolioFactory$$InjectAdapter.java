/*
 * Both builds and injects FolioFactory under its class-name key, with the true flag marking the
 * binding singleton. attach must run first to look up the ObjectGraph binding, which
 * getDependencies then reports. get creates a FolioFactory with its no-argument constructor and
 * copies the graph into the applicationGraph field through injectMembers.
 */
package com.telmevia.brochure.galapagos.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects {@link com.telmevia.brochure.galapagos.model.FolioFactory}.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.model.FolioFactory", "members/com.telmevia.brochure.galapagos.model.FolioFactory", true, FolioFactory.class);
  }



  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }



  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override
  public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }

}
