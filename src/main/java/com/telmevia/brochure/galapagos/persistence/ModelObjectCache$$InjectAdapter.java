/*
 * Dagger binding that creates ModelObjectCache and injects its ObjectGraph field, which the cache
 * uses to inject the objects it stores. It also injects any members of ReferenceObjectCache.
 * attach must run before get or injectMembers, because the Binding fields are null until then.
 */
package com.telmevia.brochure.galapagos.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated ProvisionBinding for ModelObjectCache.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.persistence.ModelObjectCache", "members/com.telmevia.brochure.galapagos.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    // Requests the ObjectGraph binding itself, so the cache can inject arbitrary objects at a
    // later time.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    object.applicationGraph = applicationGraph.get();
    // The object's own field is set first, then the superclass members are filled through the
    // members-only supertype binding.
    supertype.injectMembers(object);
  }
}
