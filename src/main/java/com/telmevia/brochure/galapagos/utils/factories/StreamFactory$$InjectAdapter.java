package com.telmevia.brochure.galapagos.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
	public StreamFactory$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching the @Singleton annotation
		// on StreamFactory.
		super("com.telmevia.brochure.galapagos.utils.factories.StreamFactory",
				"members/com.telmevia.brochure.galapagos.utils.factories.StreamFactory", true,
				StreamFactory.class);
	}
	
	/**
	 * Returns the fully provisioned instance satisfying this binding. Returned object
	 * must be fully populated including any circular dependencies.
	 *
	 * @returns the fully-provisioned instance.
	 */
	@Override
	public StreamFactory get() {
		// The class has no injected fields, so construction is all the provisioning it needs.
		return new StreamFactory();
	}

}
