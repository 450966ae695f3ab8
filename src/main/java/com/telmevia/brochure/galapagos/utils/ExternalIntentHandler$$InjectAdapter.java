package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that extends {@link Binding<T>}
 * for a {@code @Inject} annotated class. This is a generated class, mustn't be modified.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
	/**
	 * Resolved in attach; stays null until the linker has run.
	 */
	private Binding<TrackerService> _trackerService;

	public ExternalIntentHandler$$InjectAdapter() {
		// Arguments are the provide key, the members key, singleton true, and the class used for
		// error reporting.
		super("com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", "members/com.telmevia.brochure.galapagos.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override  public void attach(Linker linker) {
		// The second argument names the requesting class, so a missing binding is reported against
		// ExternalIntentHandler.
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService", ExternalIntentHandler.class);
	}

	/**
	 * Returns the binding's dependencies.
	 */
	@Override  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Listed as a members-injection dependency because TrackerService arrives through a field,
		// not the constructor.
		injectMembersBindings.add(_trackerService);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override  public ExternalIntentHandler get() {
		// The constructor injects itself through the application graph, and injectMembers then
		// sets the same field again.
		ExternalIntentHandler result = new ExternalIntentHandler();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override  public void injectMembers(ExternalIntentHandler object) {
		object._trackerService = _trackerService.get();
	}
}
