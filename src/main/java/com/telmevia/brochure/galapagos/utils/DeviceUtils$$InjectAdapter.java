/*
 * Supplies DeviceUtils instances to Dagger by creating one with the no-argument constructor and
 * then filling its two package-visible fields from the SharedPreferencesFactory and Resources
 * bindings. The linker must call attach first; until then both binding fields are null and get or
 * injectMembers would fail.
 */
package com.telmevia.brochure.galapagos.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements Provider<DeviceUtils>,
        MembersInjector<DeviceUtils> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<Resources> _resources;

    public DeviceUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // DeviceUtils.
        super("com.telmevia.brochure.galapagos.utils.DeviceUtils", "members/com.telmevia.brochure.galapagos.utils.DeviceUtils", true, DeviceUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Bindings are looked up by their fully qualified key strings, so renaming or moving
        // either type means updating these keys.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory", DeviceUtils.class);
        _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies go only into the members set because the constructor takes no
        // arguments.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_resources);
    }

    @Override
    public DeviceUtils get() {
        DeviceUtils result = new DeviceUtils();
        // Fields are filled after construction, so the constructor itself must not use them.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DeviceUtils object) {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._resources = _resources.get();
    }
}
