/*
 * Copies seven collaborators from Dagger's object graph into the package-visible fields of an
 * existing ArticleContentViewController. attach looks up one binding per dependency by its fully
 * qualified type key. getDependencies reports those same bindings as members-injection
 * dependencies so the graph can link them. injectMembers then writes each binding's instance into
 * the matching field. attach has to run before the other two methods, because every binding field
 * stays null until it does.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController;
import com.telmevia.brochure.galapagos.content.ContentFactory;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.content.overlays.OverlayFactory;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Injection adapter for {@link com.telmevia.brochure.galapagos.folioview.controller.ArticleContentViewController}. */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController> implements MembersInjector<ArticleContentViewController> {
  /**
   * Each binding stays null until attach fills it, and injectMembers reads it through get() on
   * every call.
   */
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ViewFactory> _viewFactory;

  public ArticleContentViewController$$InjectAdapter() {
    // A null provide key with a members/ key and singleton set to false makes this a members-only
    // binding: it fills fields of an instance that already exists instead of providing new
    // instances.
    super(null, "members/com.telmevia.brochure.galapagos.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are plain class names, and passing the controller class as requiredBy lets the linker
    // name the requester when a binding cannot be resolved.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.ViewFactory", ArticleContentViewController.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.ContentFactory", ArticleContentViewController.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.overlays.OverlayFactory", ArticleContentViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController", ArticleContentViewController.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", ArticleContentViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MemoryManager", ArticleContentViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, because nothing here is injected through a
    // constructor.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(ArticleContentViewController object) {
    // The fields are assigned in the same order as attach; none of these values depends on
    // another.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._signalFactory = _signalFactory.get();
    object._memoryManager = _memoryManager.get();
  }
}
