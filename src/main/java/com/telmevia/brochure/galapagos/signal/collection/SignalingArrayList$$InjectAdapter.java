/*
 * Supplies SignalingArrayList instances to Dagger: the constructor registers the binding keys and
 * the class, and get() builds a fresh list on each call with the no-argument constructor,
 * injecting no instance members.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> 
                                                     implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList<E>", "members/com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    // A new list per call; its signal fields need the static factory to be injected already.
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }

}
