/*
 * Injects the dependencies of an existing LibraryUpdate through Dagger's runtime linker. attach
 * looks up one binding for each of the seven injected services, plus the members binding of the
 * supertype Operation. getDependencies reports all eight bindings to the linker. injectMembers
 * copies a value from each service binding into the matching field and then lets the Operation
 * binding inject inherited members. attach must run before the other two methods, because the
 * binding fields are null until it does.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This {@link dagger.MembersInjector} is generated to assist with injecting members
 * on class {@link LibraryUpdate}.
 *
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {

    /**
     * Each binding is set in attach and feeds the LibraryUpdate field of the same name in
     * injectMembers.
     */
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> operationBinding;

    public LibraryUpdate$$InjectAdapter() {
        // The provide key is null, so this binding can only inject members into a LibraryUpdate
        // created elsewhere and cannot construct one; false marks it as not a singleton.
        super(null, "members/com.telmevia.brochure.galapagos.library.operation.LibraryUpdate", false, LibraryUpdate.class);
    }

    /**
     * Called by the underlying {@link Linker} to initialize the binding.
     *
     * @param linker
     */
    @Override
    public void attach(final Linker linker) {
        // Keys are fully qualified type names, and LibraryUpdate.class is recorded as the class
        // that needs each binding; the generic casts are unchecked.
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", LibraryUpdate.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.EntitlementService", LibraryUpdate.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.RenditionUtils", LibraryUpdate.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.telmevia.brochure.galapagos.distribution.DistributionService", LibraryUpdate.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.model.FolioFactory", LibraryUpdate.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", LibraryUpdate.class);

        // The "members/" prefix asks for Operation's members injector rather than a provider, so
        // fields declared on the supertype also get filled.
        operationBinding = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", LibraryUpdate.class, false, true);
    }

    /**
     * Returns the binding's transitive dependencies.
     *
     * @param getBindings
     * @param injectMembersBindings
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into injectMembersBindings and none into getBindings, since the
        // adapter needs no constructor arguments.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(operationBinding);
    }

    /**
     * Injects any members of {@code object}, including injectable members
     * inherited from its supertypes.
     *
     * @param object
     */
    @Override
    public void injectMembers(final LibraryUpdate object) {
        // These assignments write package-private fields of LibraryUpdate directly, so this
        // adapter has to stay in the same package.
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // The supertype's members are injected last, after all of this class's own fields are set.
        operationBinding.injectMembers(object);
    }
}
