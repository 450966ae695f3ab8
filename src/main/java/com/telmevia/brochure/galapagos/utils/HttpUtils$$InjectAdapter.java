package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that extends {@link Binding<T>}
 * for a {@code @Inject} annotated class. This is a generated class, mustn't be modified.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
	/**
	 * Bound in attach; null before linking.
	 */
	private Binding<HttpUrlConnectionFactory> _httpFactory;

	public HttpUtils$$InjectAdapter() {
		super("com.telmevia.brochure.galapagos.utils.HttpUtils", "members/com.telmevia.brochure.galapagos.utils.HttpUtils", true, HttpUtils.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override  public void attach(Linker linker) {
		// The requester class is passed so a missing factory binding is reported against
		// HttpUtils.
		_httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory", HttpUtils.class);
	}

	/**
	 * Returns the binding's dependencies.
	 */
	@Override  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The factory is field injected, so it is a members dependency.
		injectMembersBindings.add(_httpFactory);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override  public HttpUtils get() {
		// The empty constructor leaves _httpFactory unset until injectMembers runs.
		HttpUtils result = new HttpUtils();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override  public void injectMembers(HttpUtils object) {
		object._httpFactory = _httpFactory.get();
	}
}
