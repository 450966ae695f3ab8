/*
 * Dagger members-only binding for EntitlementBannerView. attach looks up the WebViewUtils binding
 * and getDependencies lists it as a members dependency. injectMembers writes the instance into the
 * view's package-private field. With no provide key the graph can only inject a view that already
 * exists, and attach must run first.
 */
package com.telmevia.brochure.galapagos.library;

import com.telmevia.brochure.galapagos.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    super(null, "members/com.telmevia.brochure.galapagos.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }

}
