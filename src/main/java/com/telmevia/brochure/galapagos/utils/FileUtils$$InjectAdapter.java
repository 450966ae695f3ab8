package com.telmevia.brochure.galapagos.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that extends {@link Binding} and implements
 * {@link Provider} for a {@code @Inject} annotated class.
 * This is a generated class, mustn't be modified.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {
	/**
	 * Held as a binding and resolved in attach, before get is called.
	 */
	private Binding<ExternalIntentHandler> externalIntentHandler;

	public FileUtils$$InjectAdapter() {
		// Singleton flag true matches the @Singleton on FileUtils.
		super("com.telmevia.brochure.galapagos.utils.FileUtils", "members/com.telmevia.brochure.galapagos.utils.FileUtils", true, FileUtils.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override  public void attach(Linker linker) {
		externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", FileUtils.class);
	}

	/**
	 * Returns the binding's dependencies.
	 */
	@Override  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Added to getBindings because the handler is a constructor argument, not an injected
		// field.
		getBindings.add(externalIntentHandler);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override  public FileUtils get() {
		// Each call builds a new FileUtils; the singleton behaviour comes from the linker wrapping
		// this binding.
		FileUtils result = new FileUtils(externalIntentHandler.get());
		return result;
	}
}
