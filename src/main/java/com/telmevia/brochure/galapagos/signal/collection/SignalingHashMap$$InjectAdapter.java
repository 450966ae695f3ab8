/*
 * Supplies SignalingHashMap instances to Dagger: the constructor registers the binding keys and
 * the class, and get() returns a fresh map on each call from the no-argument constructor, with no
 * instance members injected.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> 
                                                   implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap<K, V>", "members/com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    // Construction needs the static SignalFactory already injected, since the signal fields use
    // it.
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }

}
