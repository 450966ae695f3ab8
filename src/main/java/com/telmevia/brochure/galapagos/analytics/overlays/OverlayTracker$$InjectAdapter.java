/*
 * Dagger binding that fills OverlayTracker's two injected fields. attach must run first, asking
 * the linker for the FolioViewUtils and TrackerService bindings by their class-name keys.
 * getDependencies then reports both as member-injection dependencies, and injectMembers copies
 * each binding's current instance into the matching field. The key passed to the superclass marks
 * this as a members-only binding for OverlayTracker.
 */
package com.telmevia.brochure.galapagos.analytics.overlays;

import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements
        MembersInjector<OverlayTracker> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public OverlayTracker$$InjectAdapter() {
        super(null, "members/com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker",
                false, OverlayTracker.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils",
                OverlayTracker.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService",
                OverlayTracker.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public void injectMembers(OverlayTracker object) {
        // Both fields are package-private or protected, which lets this class in the same package
        // assign them directly.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }

}
