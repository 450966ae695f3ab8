/*
 * Members injector for CrossfadeView: attach resolves the ThreadUtils binding through the linker,
 * getDependencies reports it as a member-injection dependency, and injectMembers copies its
 * current value into the view's field; attach has to run before injectMembers.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for injecting the members of {@link CrossfadeView}.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // Registered only under the members key with no provide key, so it fills fields of existing
    // instances rather than creating them.
    super(null, "members/com.telmevia.brochure.galapagos.content.CrossfadeView", false, CrossfadeView.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }
}
