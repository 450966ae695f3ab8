/*
 * Builds PurchasingServiceFactory instances for dagger and fills in their SettingsService field.
 * attach must run first: it asks the Linker for the SettingsService binding and keeps it in
 * _settingsService, which stays null until then. getDependencies reports that binding as a members
 * dependency. get creates the object with its no-argument constructor and then calls
 * injectMembers, which copies the binding's current value into the object's field.
 */
package com.telmevia.brochure.galapagos.purchasing;

import com.telmevia.brochure.galapagos.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * DI Adapter class for {@code PurchasingServiceFactory} which allows it to be
 * injected using dagger.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
        implements Provider<PurchasingServiceFactory>, MembersInjector<PurchasingServiceFactory> {
    private Binding<SettingsService> _settingsService;

    public PurchasingServiceFactory$$InjectAdapter() {
        // The two strings are the provide key and the members key that dagger looks this binding
        // up by, and true asks for one shared instance.
        super("com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory", "members/com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.telmevia.brochure.galapagos.configuration.SettingsService", PurchasingServiceFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Reported as a members dependency because the value goes into a field, not into a
        // constructor argument.
        injectMembersBindings.add(_settingsService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PurchasingServiceFactory get() {
        PurchasingServiceFactory result = new PurchasingServiceFactory();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(PurchasingServiceFactory object) {
        // Writes the package-private field directly, so this adapter must stay in the same package
        // as the class it injects.
        object._settingsService = _settingsService.get();
    }
}
