/*
 * Supplies AlertUtils to Dagger by calling its no-argument constructor. There are no dependencies,
 * so no attach or getDependencies step is needed, and the true flag marks the binding as a
 * singleton.
 */
package com.telmevia.brochure.galapagos.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<AlertUtils>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils>
        implements Provider<AlertUtils> {
    public AlertUtils$$InjectAdapter() {
        super("com.telmevia.brochure.galapagos.utils.AlertUtils",
                "members/com.telmevia.brochure.galapagos.utils.AlertUtils",
                true, AlertUtils.class);
    }

    @Override
    public AlertUtils get() {
        return new AlertUtils();
    }
}
