/*
 * Dagger binding that fills the package-private _signalFactory field of a ContentViewModel: attach
 * looks up the SignalFactory binding by its key, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies its current value into the object. attach must run before
 * injectMembers, or _signalFactory is still null and the copy fails.
 */
package com.telmevia.brochure.galapagos.folioview.model;

import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of a {@link ContentViewModel}.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel>
    implements MembersInjector<ContentViewModel> {

  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key and false singleton flag mean this binding only injects fields and
    // never constructs instances.
    super(null, "members/com.telmevia.brochure.galapagos.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", ContentViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
