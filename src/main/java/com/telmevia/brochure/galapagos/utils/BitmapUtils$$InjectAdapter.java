/*
 * Supplies BitmapUtils to Dagger through its no-argument constructor. There are no dependencies to
 * link, so only get is overridden, and the true flag marks the binding as a singleton.
 */
package com.telmevia.brochure.galapagos.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapUtils>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
        implements Provider<BitmapUtils> {
    public BitmapUtils$$InjectAdapter() {
        super("com.telmevia.brochure.galapagos.utils.BitmapUtils",
                "members/com.telmevia.brochure.galapagos.utils.BitmapUtils",
                true, BitmapUtils.class);
    }

    @Override
    public BitmapUtils get() {
        return new BitmapUtils();
    }
}
