/*
 * Dagger 1 binding that builds and injects FullscreenVideoActivity. attach must run first, because
 * it resolves the four field bindings and the DpsActivity members binding through the Linker.
 * getDependencies then reports those bindings for graph validation. injectMembers fills the
 * activity's fields from them and hands the same object to the superclass binding, and get creates
 * a new activity and injects it.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.telmevia.brochure.galapagos.content.overlays.FullscreenVideoActivity}'s members.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
    /**
     * Each is resolved in attach and is null until then, so injectMembers only works after
     * linking.
     */
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<InstantViewingUtils> _instantViewingUtils;
    /**
     * Injects DpsActivity's own injected fields into the same instance.
     */
    private Binding<DpsActivity> supertype;

    public FullscreenVideoActivity$$InjectAdapter() {
        // The first key serves provision and the second, prefixed "members/", serves member
        // injection; false marks the binding as not a singleton, so each get builds a new
        // activity.
        super("com.telmevia.brochure.galapagos.content.overlays.FullscreenVideoActivity", "members/com.telmevia.brochure.galapagos.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
    }

    /**
     * Used internally to link bindings/provides together.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is a fully qualified class name, and the activity class is passed as the
        // requester that the linker names if a binding cannot be found.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", FullscreenVideoActivity.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MediaPlaybackManager", FullscreenVideoActivity.class);
        _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils", FullscreenVideoActivity.class);
        // The members key asks only for DpsActivity's field injector, not for a way to construct
        // it; the flags state that the binding need not have injectable members and may come from
        // a library.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.telmevia.brochure.galapagos.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
    }

    /**
     * Used internally get dependencies for not-yet-injected dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five are member dependencies and none go to getBindings, because the activity is
        // built with its no-argument constructor.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_instantViewingUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance of {@link com.telmevia.brochure.galapagos.content.overlays.FullscreenVideoActivity}
     */
    @Override
    public FullscreenVideoActivity get() {
        FullscreenVideoActivity result = new FullscreenVideoActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any non-constructor dependencies into the provided instance.
     */
    @Override
    public void injectMembers(FullscreenVideoActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._mediaManager = _mediaManager.get();
        object._instantViewingUtils = _instantViewingUtils.get();
        // Superclass fields are filled after this class's own fields.
        supertype.injectMembers(object);
    }
}
