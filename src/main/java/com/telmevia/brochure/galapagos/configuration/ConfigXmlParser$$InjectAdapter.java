package com.telmevia.brochure.galapagos.configuration;

import com.telmevia.brochure.galapagos.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigXmlParser>} implementation which satisfies
 * Dagger's infrastructure requirements including: Providing instances via
 * {@code get()}, injecting dependencies via {@code attach()}, and specifying
 * this binding's own dependencies via {@code getDependencies()}.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements Provider<ConfigXmlParser>, MembersInjector<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, matching @Singleton.
    super("com.telmevia.brochure.galapagos.configuration.ConfigXmlParser", "members/com.telmevia.brochure.galapagos.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  /**
   * Links this linker <strong>requires</strong>.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Requests the members binding of BaseXmlParser so that fields declared in the superclass are
    // injected too.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.telmevia.brochure.galapagos.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  /**
   * Add each type which this binding <strong>provides</strong> to the set.
   */
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigXmlParser object) {
    // ConfigXmlParser declares no injected fields of its own, so members injection only delegates
    // to the superclass binding.
    supertype.injectMembers(object);
  }

}
