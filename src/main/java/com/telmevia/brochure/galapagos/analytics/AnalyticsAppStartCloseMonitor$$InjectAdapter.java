/*
 * Supplies injected instances of AnalyticsAppStartCloseMonitor through Dagger's binding API.
 * attach looks up the SharedPreferencesFactory binding and must run first, because get and
 * injectMembers dereference the stored binding. get builds the monitor with its no-argument
 * constructor and then fills its one field. getDependencies reports that binding only as a members
 * dependency, since the constructor needs nothing.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} for {@code AnalyticsAppStartCloseMonitor}, which will construct an instance of
 * {@code AnalyticsAppStartCloseMonitor} with all dependencies provided.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
    implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {

    /**
     * Null until attach runs; holds the binding whose get() supplies the monitor's preferences
     * factory.
     */
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // The key strings identify the provided type and its members injection; true marks the
        // binding as a singleton, matching the class annotation.
        super("com.telmevia.brochure.galapagos.analytics.AnalyticsAppStartCloseMonitor",
                "members/com.telmevia.brochure.galapagos.analytics.AnalyticsAppStartCloseMonitor",
                true,
                AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void attach(Linker linker) {
        _sharedPreferencesFactory =
                (Binding<SharedPreferencesFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory",
                                                                            AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Added to the members set, not getBindings, because the dependency reaches the monitor
        // through a field rather than a constructor argument.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    @Override
    public AnalyticsAppStartCloseMonitor get() {
        final AnalyticsAppStartCloseMonitor monitor = new AnalyticsAppStartCloseMonitor();
        // Injection runs after construction, so the constructor itself cannot use
        // _sharedPreferencesFactory.
        injectMembers(monitor);
        return monitor;
    }

    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object) {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
