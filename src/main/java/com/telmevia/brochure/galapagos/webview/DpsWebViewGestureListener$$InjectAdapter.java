package com.telmevia.brochure.galapagos.webview;

import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object that can have its members injected.
 */
public final class DpsWebViewGestureListener$$InjectAdapter
        extends Binding<DpsWebViewGestureListener>
        implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // No provider key: the graph cannot build this listener, only fill its fields.
    super(null, "members/com.telmevia.brochure.galapagos.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService", DpsWebViewGestureListener.class);
    // Also links the superclass members binding, so fields declared there are injected too.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    // Order: this class's field first, then the superclass members.
    supertype.injectMembers(object);
  }

}
