package com.telmevia.brochure.galapagos.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
	public ThreadUtils$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching the @Singleton annotation
		// on ThreadUtils.
		super("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils",
				"members/com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", true,
				ThreadUtils.class);
	}
	
	/**
	 * Returns the fully provisioned instance satisfying this binding. Returned object
	 * must be fully populated including any circular dependencies.
	 *
	 * @returns the fully-provisioned instance.
	 */
	@Override
	public ThreadUtils get() {
		// The class has no injected fields, so construction is all the provisioning it needs.
		return new ThreadUtils();
	}

}
