/*
 * Dagger members-injection binding for DpsWebViewJavascriptInterface. It implements
 * MembersInjector but not Provider, and passes no provider key, so the object is built by its own
 * constructor and then injected. attach looks up both dependency bindings through the linker,
 * getDependencies reports them for graph checks, and injectMembers copies a value from each into
 * the target's fields. attach must run before injectMembers, because both binding fields stay null
 * until then.
 */
package com.telmevia.brochure.galapagos.webview;

import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object that can have its members injected.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter
        extends Binding<DpsWebViewJavascriptInterface>
        implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    super(null, "members/com.telmevia.brochure.galapagos.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    // Calls get on each binding once per injection; whether instances are shared depends on how
    // those bindings are scoped.
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
