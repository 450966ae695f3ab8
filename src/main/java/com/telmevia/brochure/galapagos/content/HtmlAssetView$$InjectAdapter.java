/*
 * Members injector for HtmlAssetView. attach resolves bindings for the lifecycle delegate factory
 * and network utilities, plus the members binding of the superclass DpsAbstractWebView, which the
 * superclass's own fields are injected through. getDependencies reports all three as
 * member-injection dependencies. injectMembers copies the two field values into the view and then
 * hands the same object to the superclass binding, so fields declared in both classes get filled;
 * attach must run before injectMembers.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for injecting the members of {@link HtmlAssetView}.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DpsAbstractWebView> _superBinding;

  public HtmlAssetView$$InjectAdapter() {
    // Registered only under the members key with no provide key, so it fills existing instances
    // rather than constructing them.
    super(null, "members/com.telmevia.brochure.galapagos.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", HtmlAssetView.class);
    _superBinding = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.telmevia.brochure.galapagos.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_superBinding);
  }

  @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    // Superclass fields are filled after this class's own.
    _superBinding.injectMembers(object);
  }
}
