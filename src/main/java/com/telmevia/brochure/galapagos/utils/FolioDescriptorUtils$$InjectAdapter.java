package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type {@link Binding} that extends {@link Binding<T>}
 * for a {@code @Inject} annotated class. This is a generated class, mustn't be modified.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements Provider<FolioDescriptorUtils>, MembersInjector<FolioDescriptorUtils> {
	/**
	 * Set by attach from the linker before get or injectMembers runs.
	 */
	private Binding<LibraryModel> _libraryModel;

	public FolioDescriptorUtils$$InjectAdapter() {
		// The members key lets other bindings request field injection only; singleton true matches
		// @Singleton.
		super("com.telmevia.brochure.galapagos.utils.FolioDescriptorUtils", "members/com.telmevia.brochure.galapagos.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override  public void attach(Linker linker) {
		// The requesting class is given so a missing LibraryModel binding is reported against
		// FolioDescriptorUtils.
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", FolioDescriptorUtils.class);
	}

	/**
	 * Returns the binding's dependencies.
	 */
	@Override  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// LibraryModel is a field dependency, so it goes in the members set rather than
		// getBindings.
		injectMembersBindings.add(_libraryModel);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override  public FolioDescriptorUtils get() {
		// The constructor is empty, so _libraryModel is null until injectMembers below runs.
		FolioDescriptorUtils result = new FolioDescriptorUtils();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its dependencies.
	 */
	@Override  public void injectMembers(FolioDescriptorUtils object) {
		object._libraryModel = _libraryModel.get();
	}
}
