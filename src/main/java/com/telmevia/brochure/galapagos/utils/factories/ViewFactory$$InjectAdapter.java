package com.telmevia.brochure.galapagos.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
	public ViewFactory$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching the @Singleton annotation
		// on ViewFactory.
		super("com.telmevia.brochure.galapagos.utils.factories.ViewFactory",
				"members/com.telmevia.brochure.galapagos.utils.factories.ViewFactory", true,
				ViewFactory.class);
	}
	
	/**
	 * Returns the fully provisioned instance satisfying this binding. Returned object
	 * must be fully populated including any circular dependencies.
	 *
	 * @returns the fully-provisioned instance.
	 */
	@Override
	public ViewFactory get() {
		// The class has no injected fields, so construction is all the provisioning it needs.
		return new ViewFactory();
	}

}
