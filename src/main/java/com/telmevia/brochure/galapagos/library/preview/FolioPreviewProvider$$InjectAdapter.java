/*
 * Supplies FolioPreviewProvider to the Dagger 1 object graph. attach looks up bindings for the
 * dependency factory, signal factory and background executor. getDependencies reports those
 * bindings so the graph can be checked, and get passes their values to the package-private
 * injectable constructor. No fields are injected, so getDependencies fills only the first set.
 */
package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that constructs FolioPreviewProvider instances through its injectable constructor.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton class, and the
    // members key is registered even though no fields are injected.
    super("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider", "members/com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> dependency) {
    bindings.add(dependencyFactory);
    bindings.add(signalFactory);
    bindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    // Each call builds a new instance, and attach must have run first or the three binding fields
    // are still null.
    return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
  }
}
