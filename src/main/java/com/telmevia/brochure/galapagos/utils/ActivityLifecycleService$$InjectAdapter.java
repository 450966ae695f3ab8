/*
 * Provides ActivityLifecycleService instances to Dagger. attach looks up the MainApplication and
 * SignalFactory bindings, getDependencies reports them as constructor dependencies, and get builds
 * the service from their current values. attach has to run before get, because both binding fields
 * stay null until then.
 */
package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ActivityLifecycleService>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService>
        implements Provider<ActivityLifecycleService> {
    private Binding<MainApplication> app;
    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter() {
        // The two keys name the provided type and its members-injection form; the third argument
        // marks the binding as a singleton, matching @Singleton on the service.
        super("com.telmevia.brochure.galapagos.utils.ActivityLifecycleService",
                "members/com.telmevia.brochure.galapagos.utils.ActivityLifecycleService",
                true, ActivityLifecycleService.class);
    }

    @Override @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        app = (Binding<MainApplication>) linker.requestBinding(
                "com.telmevia.brochure.galapagos.MainApplication", ActivityLifecycleService.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.telmevia.brochure.galapagos.signal.SignalFactory",
                ActivityLifecycleService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        getBindings.add(app);
        getBindings.add(signalFactory);
    }

    @Override
    public ActivityLifecycleService get() {
        // Both dependencies go to the constructor, so there is no member-injection step.
        return new ActivityLifecycleService(app.get(), signalFactory.get());
    }
}
