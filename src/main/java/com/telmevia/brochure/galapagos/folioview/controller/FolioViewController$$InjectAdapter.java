/*
 * Performs Dagger members injection for FolioViewController, whose twelve collaborators arrive
 * through fields rather than an injected constructor. The linker first calls attach to look up one
 * binding per field by the bound type's fully qualified name. getDependencies then reports those
 * bindings to the graph, and injectMembers writes an instance from each into the controller's
 * package-private fields, which is why this adapter shares the controller's package.
 * FolioViewController's constructor triggers the whole sequence by injecting itself from the
 * application graph.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector for the injected fields of FolioViewController.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
    /**
     * Each binding field stays null until attach runs, and injectMembers dereferences every one,
     * so injecting before linking throws a NullPointerException.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<NavigationController> _navController;
    private Binding<AnalyticsFolioController> _analyticsFolioController;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<MediaPlaybackManager> _mediaManager;

    public FolioViewController$$InjectAdapter() {
        // The provide key is null because the controller is only member-injected, never provided.
        // The members key is "members/" plus the class name, false marks the binding as
        // non-singleton, and the class is passed as the requirer.
        super(null, "members/com.telmevia.brochure.galapagos.folioview.controller.FolioViewController", false,
                FolioViewController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the bare fully qualified type name with no qualifier, so renaming or moving
        // one of these types without updating its string leaves that key unmatched.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.ViewFactory", FolioViewController.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.ViewControllerFactory", FolioViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", FolioViewController.class);
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", FolioViewController.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", FolioViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.NavigationController", FolioViewController.class);
        _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController", FolioViewController.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ActivityLifecycleService", FolioViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MemoryManager", FolioViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", FolioViewController.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", FolioViewController.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MediaPlaybackManager", FolioViewController.class);
    }

    /**
     * Every binding goes into the members-injection set, matching injectMembers, which is the only
     * place these bindings are read.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // No getBindings.add(...)
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_navController);
        injectMembersBindings.add(_analyticsFolioController);
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_mediaManager);
    }

    /**
     * Fields are assigned in declaration order, one get per binding. Whether each call returns a
     * shared or a new instance depends on how that type is bound elsewhere.
     */
    @Override
    public void injectMembers(FolioViewController object) {
        // The controller's constructor calls _viewFactory and _settingsService as soon as
        // injection returns, so both must be set here before any view is built.
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._navController = _navController.get();
        object._analyticsFolioController = _analyticsFolioController.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._folioViewModel = _folioViewModel.get();
        // If any earlier get throws, this and later fields stay unset and the exception propagates
        // out of the controller's constructor.
        object._mediaManager = _mediaManager.get();
    }

}
