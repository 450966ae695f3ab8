/*
 * Resolves and fills the seven injected fields of VideoOverlayView through Dagger's binding graph.
 * The linker first calls attach to look up one binding per dependency key. getDependencies then
 * reports every one of them as a members-injection dependency. injectMembers copies each binding's
 * instance into the matching package-visible field of a view that already exists. attach has to
 * run before injectMembers, because until then every binding field is null.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<VideoOverlayView>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the dependencies of VideoOverlayView
 * <li>Satisfying the {@code Binding<VideoOverlayView>} requested by other object graphs
 * </ul>
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {

  /**
   * Each field holds the linker-resolved binding for one dependency and stays null until attach
   * runs; the names match the target fields assigned in injectMembers.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public VideoOverlayView$$InjectAdapter() {
    // A null provide key together with a members key means this binding only injects fields into
    // an existing VideoOverlayView and never constructs one; false marks it as not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }
    
  @Override 
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and VideoOverlayView.class is passed as the requester
    // so an unresolved key is reported against it; the unchecked casts rely on the linker
    // returning a binding of the requested type.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", VideoOverlayView.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils", VideoOverlayView.class);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, because this
    // adapter only assigns fields.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  @Override 
  public void injectMembers(VideoOverlayView object) {
    // Each get() yields an instance according to that dependency's own binding; the view's
    // constructor triggers this before it reads any of these fields.
    object._signalFactory = _signalFactory.get();
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }

}
