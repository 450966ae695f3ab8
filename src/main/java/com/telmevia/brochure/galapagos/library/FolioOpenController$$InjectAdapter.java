/*
 * Supplies FolioOpenController to the Dagger object graph. The linker first calls attach to
 * resolve the SettingsService binding, and getDependencies then reports that binding as a members
 * dependency. get builds a new instance and fills its settings field through injectMembers. attach
 * must run before get or injectMembers, because both read the binding it stores.
 */
package com.telmevia.brochure.galapagos.library;

import com.telmevia.brochure.galapagos.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>{@link Binding}</code> implementation which will inject the dependencies of <code>{@link FolioOpenController}</code>
 * once they have been resolved by the <code>{@link Linker}</code>.
 *  
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements Provider<FolioOpenController>, MembersInjector<FolioOpenController>
{
	private Binding<SettingsService> _settingsService;

	public FolioOpenController$$InjectAdapter()
	{
		// The first key lets the controller be provided by type and the members key lets existing
		// instances be injected. The true flag marks the binding as a singleton.
		super("com.telmevia.brochure.galapagos.library.FolioOpenController", "members/com.telmevia.brochure.galapagos.library.FolioOpenController", true, FolioOpenController.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", FolioOpenController.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The settings binding is listed only under members injection because the constructor
		// takes no arguments.
		injectMembersBindings.add(_settingsService);
	}
	
	@Override
	public FolioOpenController get()
	{
		FolioOpenController result = new FolioOpenController();
		// Fields are set only after construction, so the constructor cannot read _settingsService.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FolioOpenController object)
	{
		object._settingsService = _settingsService.get();
	}
}
