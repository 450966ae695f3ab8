/*
 * Supplies Dagger with ready-made OverlayFactory instances and fills the injected fields of
 * existing ones. attach asks the Linker for one binding per dependency, keyed by fully qualified
 * class name, and getDependencies reports all of them as members-injection dependencies. get
 * builds the object with the no-argument constructor and then calls injectMembers, which copies
 * each dependency binding's value into the matching package-private field. attach must run before
 * get or injectMembers, because every binding field is null until then.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.RendererFactory;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.pdf.PdfManager;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.MediaUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
  /**
   * One binding per injected field of OverlayFactory. Each stays null until attach fills it, and
   * injectMembers reads it.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<MediaUtils> _mediaUtils;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public OverlayFactory$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.content.overlays.OverlayFactory", "members/com.telmevia.brochure.galapagos.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key must exactly match the fully qualified name of the dependency's type for the Linker
    // to resolve it. OverlayFactory.class is passed as the class that requires the binding.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.BitmapUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.MediaUtils", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils", OverlayFactory.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.RendererFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.telmevia.brochure.galapagos.pdf.PdfManager", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MediaPlaybackManager", OverlayFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because
    // OverlayFactory receives them through fields rather than constructor parameters. A new
    // injected field has to be added here, in attach, in injectMembers and as a binding field, or
    // it will stay null.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_mediaUtils);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  @Override
  public OverlayFactory get() {
    // Fields are assigned only after construction, so OverlayFactory's constructor cannot use any
    // injected service.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayFactory object) {
    // Each get() call returns whatever the dependency's own binding supplies. Whether that is a
    // shared or a fresh instance depends on that binding's scope, not on this adapter.
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._mediaUtils = _mediaUtils.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._rendererFactory = _rendererFactory.get();
    object._pdfManager = _pdfManager.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
