/*
 * Dagger members-injection binding for ScrollableFrameOverlayView. attach asks the linker for the
 * bindings of its three injected fields. getDependencies reports them as members-injection
 * dependencies. injectMembers copies each binding's value into the matching field. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that can inject fields annotated with {@code
 * javax.inject.Inject}.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // No provides key is passed, so this binding only fills the fields of an instance that already
    // exists; the false flag marks it as not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(ScrollableFrameOverlayView object) {
    // Each get() is called once per injected object, in the same order as in attach.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
