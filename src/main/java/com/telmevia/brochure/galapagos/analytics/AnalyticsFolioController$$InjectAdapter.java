/*
 * Supplies injected instances of AnalyticsFolioController through Dagger's binding API. attach
 * looks up bindings for FolioViewUtils and TrackerService and must run before get or
 * injectMembers, which dereference them. get builds the controller with its no-argument
 * constructor and then fills both fields. getDependencies lists both as members dependencies
 * because neither is a constructor argument.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} for {@code AnalyticsFolioController}, which will construct an instance of
 * {@code AnalyticsFolioController} with all dependencies provided.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController> {

    /**
     * Both bindings are null until attach assigns them.
     */
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter() {
        // The key strings name the provided type and its members injection; true marks the binding
        // as a singleton, as the class annotation does.
        super("com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController",
                "members/com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController",
                true,
                AnalyticsFolioController.class);
    }

    @Override
    public void attach(Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils",
                AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>)linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService",
                AnalyticsFolioController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public AnalyticsFolioController get() {
        final AnalyticsFolioController analyticsFolioController = new AnalyticsFolioController();
        // The constructor runs first and only resets position state, so the injected services are
        // not needed until injectMembers fills them.
        injectMembers(analyticsFolioController);
        return analyticsFolioController;
    }

    @Override
    public void injectMembers(AnalyticsFolioController object) {
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
