package com.telmevia.brochure.galapagos.webview;

import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can have its members injected.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
        implements Provider<DpsWebViewClient>, MembersInjector<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public DpsWebViewClient$$InjectAdapter() {
    // A provider key plus a members key, so the graph can both build a client and inject one. Not
    // a singleton: each get() returns a new instance.
    super("com.telmevia.brochure.galapagos.webview.DpsWebViewClient", "members/com.telmevia.brochure.galapagos.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // get() and injectMembers both need attach to have run first.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", DpsWebViewClient.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public DpsWebViewClient get() {
    // The constructor already injects through the application graph. injectMembers then sets the
    // field again from this binding.
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
  }

}
