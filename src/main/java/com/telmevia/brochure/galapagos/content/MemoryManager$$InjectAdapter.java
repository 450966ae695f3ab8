/*
 * Builds MemoryManager instances for the dependency graph. attach() looks up the SignalFactory,
 * ThreadUtils and DeviceUtils bindings. get() passes the SignalFactory instance to the constructor
 * and then fills the other two fields through injectMembers(). getDependencies() reports
 * SignalFactory as a construction dependency and the other two as field dependencies. attach()
 * must run first, because get() and injectMembers() read the bindings it stores.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements Provider<MemoryManager>, MembersInjector<MemoryManager> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;

  public MemoryManager$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.content.MemoryManager", "members/com.telmevia.brochure.galapagos.content.MemoryManager", true, MemoryManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", MemoryManager.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", MemoryManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
    // The first set holds what get() needs to call the constructor, and the second set holds what
    // injectMembers() needs.
    set.add(_signalFactory);
    set1.add(_threadUtils);
    set1.add(_deviceUtils);
  }

  @Override
  public MemoryManager get() {
    // The constructor reads _deviceUtils, so it relies on its own injection from the application
    // graph. injectMembers() then assigns both fields again.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
