package com.telmevia.brochure.galapagos.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
	public ScrollerFactory$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching the @Singleton annotation
		// on ScrollerFactory.
		super("com.telmevia.brochure.galapagos.utils.factories.ScrollerFactory",
				"members/com.telmevia.brochure.galapagos.utils.factories.ScrollerFactory", true,
				ScrollerFactory.class);
	}
	
	/**
	 * Returns the fully provisioned instance satisfying this binding. Returned object
	 * must be fully populated including any circular dependencies.
	 *
	 * @returns the fully-provisioned instance.
	 */
	@Override
	public ScrollerFactory get() {
		// The class has no injected fields, so construction is all the provisioning it needs.
		return new ScrollerFactory();
	}

}
