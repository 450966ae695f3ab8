/*
 * Lets Dagger provide PreviewCachingStrategyFactory and fill its FolioPreviewProvider field. The
 * linker calls attach to look up the provider binding, and getDependencies exposes that binding so
 * it is linked as well. get creates the factory with its no-argument constructor and then runs
 * injectMembers on it. The binding is flagged as a singleton, so the graph reuses one factory.
 */
package com.telmevia.brochure.galapagos.library;

import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>{@link Binding}</code> implementation which will inject the dependencies of <code>{@link PreviewCachingStrategyFactory}</code>
 * once they have been resolved by the <code>{@link Linker}</code>.
 *  
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory>
{
	private Binding<FolioPreviewProvider> _folioPreviewProvider;

	public PreviewCachingStrategyFactory$$InjectAdapter()
	{
		// The true flag marks the binding as a singleton, matching the factory's @Singleton
		// annotation.
		super("com.telmevia.brochure.galapagos.library.PreviewCachingStrategyFactory", "members/com.telmevia.brochure.galapagos.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_folioPreviewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The provider is a field dependency only, since the factory's constructor takes no
		// arguments.
		injectMembersBindings.add(_folioPreviewProvider);
	}
	
	@Override
	public PreviewCachingStrategyFactory get()
	{
		PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PreviewCachingStrategyFactory object)
	{
		// The linked binding yields the provider instance, which the factory then hands to each
		// strategy it creates.
		object._folioPreviewProvider = _folioPreviewProvider.get();
	}
}
