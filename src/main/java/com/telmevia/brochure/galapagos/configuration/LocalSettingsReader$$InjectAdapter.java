package com.telmevia.brochure.galapagos.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LocalSettingsReader>} implementation which satisfies
 * Dagger's infrastructure requirements including: Providing instances via
 * {@code get()}, injecting dependencies via {@code attach()}, and specifying
 * this binding's own dependencies via {@code getDependencies()}.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, matching @Singleton.
    super("com.telmevia.brochure.galapagos.configuration.LocalSettingsReader", "members/com.telmevia.brochure.galapagos.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Links this linker <strong>requires</strong>.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  /**
   * Add each type which this binding <strong>provides</strong> to the set.
   */
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Context is a constructor argument, so it belongs in the get set.
    get.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // The context is whatever the object graph binds to Context.
    return new LocalSettingsReader(context.get());
  }

}
