/*
 * Supplies FolioViewGestureDetector instances to a Dagger object graph. attach looks up bindings
 * for Context and FolioViewGestureListener through the Linker, getDependencies reports both, and
 * get builds a detector from their current values. attach must run before get; otherwise both
 * fields are still null.
 */
package com.telmevia.brochure.galapagos.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding provider for {@link FolioViewGestureDetector} objects.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The provider key and members key both name the detector class, and true marks the binding as
    // singleton-scoped, matching the @Singleton annotation.
    super("com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector", "members/com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings because they are constructor arguments, not injected members.
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public FolioViewGestureDetector get() {
    return new FolioViewGestureDetector(context.get(), listener.get());
  }
}
