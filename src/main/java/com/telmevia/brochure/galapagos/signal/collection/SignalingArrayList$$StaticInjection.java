/*
 * Fills SignalingArrayList's static signal factory through Dagger: attach() asks the linker for
 * the SignalFactory binding, and inject() then copies that binding's value into the static field.
 * attach() must run before inject(), and inject() before any list is built.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> signalFactory_sFactory;

  @Override
  public void attach(Linker linker) {
    signalFactory_sFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.telmevia.brochure.galapagos.signal.SignalFactory", SignalingArrayList.class);
  }

  @Override
  public void inject() {
    SignalingArrayList._signalFactory = signalFactory_sFactory.get();
  }
}
