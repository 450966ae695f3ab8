package com.telmevia.brochure.galapagos.configuration;

import com.telmevia.brochure.galapagos.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigService>} implementation which satisfies
 * Dagger's infrastructure requirements including: Providing instances via
 * {@code get()}, injecting dependencies via {@code attach()}, and specifying
 * this binding's own dependencies via {@code getDependencies()}.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, matching @Singleton.
    super("com.telmevia.brochure.galapagos.configuration.ConfigService", "members/com.telmevia.brochure.galapagos.configuration.ConfigService", true, ConfigService.class);
  }

  /**
   * Links this linker <strong>requires</strong>.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.HttpUtils", ConfigService.class);
  }

  /**
   * Add each type which this binding <strong>provides</strong> to the set.
   */
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Both are constructor arguments, so they go in the get set; ConfigService has no injected
    // fields.
    get.add(configParser);
    get.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // There is no members-injection step: everything arrives through the @Inject constructor.
    return new ConfigService(configParser.get(), httpUtils.get());
  }

}
