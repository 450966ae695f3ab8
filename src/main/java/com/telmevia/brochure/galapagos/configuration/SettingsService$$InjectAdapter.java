package com.telmevia.brochure.galapagos.configuration;

import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SettingsService>} implementation which satisfies
 * dependencies of the injectable constructor.
 * <p>
 * And provides instances by invoking the {@code @Inject}-annotated constructor.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  /**
   * Each binding is set in attach and must be linked before get is called.
   */
  private  Binding<ConfigService> configService;
  private  Binding<LocalSettingsReader> localSettingsReader;
  private  Binding<BackgroundExecutor> backgroundExecutor;
  private  Binding<NetworkUtils> networkUtils;

  /** Constructs a new instance. */
  public SettingsService$$InjectAdapter() {
    // The binding is registered under the class name and its members key, and the true flag marks
    // it as a singleton, matching @Singleton.
    super("com.telmevia.brochure.galapagos.configuration.SettingsService", "members/com.telmevia.brochure.galapagos.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Requests the bindings for the constructor's dependencies.
   */
  @Override 
  public void attach(Linker linker) {
    // Keys must match the fully qualified names of the constructor parameter types or linking
    // fails.
    configService = (Binding<ConfigService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * Adds this binding's dependencies when requested.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are reported; SettingsService has no injected members.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  /**
   * Provides an instance by invoking the annotated injectable constructor
   * {@code SettingsService(com.telmevia.brochure.galapagos.configuration.ConfigService, com.telmevia.brochure.galapagos.configuration.LocalSettingsReader, com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor, com.telmevia.brochure.galapagos.utils.NetworkUtils)}
   */
  @Override
  public SettingsService get() {
    // Argument order must follow the constructor's parameter order.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
