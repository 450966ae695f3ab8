package com.telmevia.brochure.galapagos.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that extends {@link Binding} and implements
 * {@link Provider} for a {@code @Inject} annotated class.
 * This is a generated class, mustn't be modified.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

	public JsonUtils$$InjectAdapter() {
		// No attach or dependencies are needed because JsonUtils has no injected members.
		super("com.telmevia.brochure.galapagos.utils.JsonUtils", "members/com.telmevia.brochure.galapagos.utils.JsonUtils", true, JsonUtils.class);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override  public JsonUtils get() {
		// The singleton flag in the constructor makes the linker cache this instance.
		JsonUtils result = new JsonUtils();
		return result;
	}
}
