/*
 * Injects the fields of an existing WebOverlayView through Dagger's linker. attach resolves the
 * factory binding and the binding for the parent class's members, and getDependencies reports both
 * as member dependencies. injectMembers sets the factory field and then passes the object to the
 * parent's injection. attach must run first, because both bindings start null.
 */
package com.telmevia.brochure.galapagos.content.overlays.web;

import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory;
import com.telmevia.brochure.galapagos.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The members/ key and null provide key make this binding inject fields only and never
    // construct the view; false marks it as not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.telmevia.brochure.galapagos.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
