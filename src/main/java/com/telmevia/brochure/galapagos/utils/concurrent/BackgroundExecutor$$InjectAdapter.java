package com.telmevia.brochure.galapagos.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
	public BackgroundExecutor$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching the @Singleton annotation
		// on BackgroundExecutor.
		super("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor",
				"members/com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", true,
				BackgroundExecutor.class);
	}
	
	/**
	 * Returns the fully provisioned instance satisfying this binding. Returned object
	 * must be fully populated including any circular dependencies.
	 *
	 * @returns the fully-provisioned instance.
	 */
	@Override
	public BackgroundExecutor get() {
		// The class has no injected fields, so construction is all the provisioning it needs.
		return new BackgroundExecutor();
	}

}
