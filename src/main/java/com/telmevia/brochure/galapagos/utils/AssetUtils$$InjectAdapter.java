/*
 * Supplies AssetUtils to Dagger. attach requests the android.content.Context binding,
 * getDependencies lists it as a constructor dependency, and get passes its current value to the
 * constructor. The context binding is null until attach runs, so get works only after linking. The
 * true flag marks the result as a singleton.
 */
package com.telmevia.brochure.galapagos.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AssetUtils>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils>
        implements Provider<AssetUtils> {
    private Binding<Context> context;

    public AssetUtils$$InjectAdapter() {
        super("com.telmevia.brochure.galapagos.utils.AssetUtils",
                "members/com.telmevia.brochure.galapagos.utils.AssetUtils",
                true, AssetUtils.class);
    }

    @Override @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding(
                "android.content.Context", AssetUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override
    public AssetUtils get() {
        return new AssetUtils(context.get());
    }
}
