package com.telmevia.brochure.galapagos.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that extends {@link Binding} and implements
 * {@link Provider} for a {@code @Inject} annotated class.
 * This is a generated class, mustn't be modified.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

	public MediaUtils$$InjectAdapter() {
		// No attach is needed since MediaUtils has no injected dependencies.
		super("com.telmevia.brochure.galapagos.utils.MediaUtils", "members/com.telmevia.brochure.galapagos.utils.MediaUtils", true, MediaUtils.class);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override  public MediaUtils get() {
		// The constructor reads the application context, so it must run after the application is
		// created.
		MediaUtils result = new MediaUtils();
		return result;
	}
}
