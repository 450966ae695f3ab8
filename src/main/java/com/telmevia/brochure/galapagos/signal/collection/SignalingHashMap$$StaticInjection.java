/*
 * Fills SignalingHashMap's static signal factory through Dagger: attach() requests the
 * SignalFactory binding from the linker, and inject() stores that binding's value in the static
 * field. attach() must come before inject(), and inject() before any map is constructed.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> signalFactory_sFactory;

  @Override
  public void attach(Linker linker) {
    signalFactory_sFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.telmevia.brochure.galapagos.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override
  public void inject() {
    SignalingHashMap._signalFactory = signalFactory_sFactory.get();
  }
}
