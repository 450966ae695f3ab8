package com.telmevia.brochure.galapagos.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
	@Inject
	public ModelObjectCache()
	{
		super(true); // True to use weak references, so cached objects can be garbage collected
	}

	@Inject
	ObjectGraph applicationGraph;

	/**
	 * Stores new or replaced objects. If one implements PostConstruct and asks for it, it is
	 * injected from the application graph and then post-constructed. Re-putting the identical
	 * instance does nothing.
	 */
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data)
	{
		if (get(clazz, id) != data) // Only act on data if ORMLite is changing
									// what's already in the cache, so the same
									// objects aren't injected over and over again.
		{
			super.put(clazz, id, data);

			if (data instanceof PostConstruct)
			{
				if (((PostConstruct)data).shouldPostConstruct())
				{
					applicationGraph.inject(data); // Inject its dependencies
					((PostConstruct)data).postConstruct(); // Perform post-construction actions
				}
			}
		}
	}

	/**
	 * Stores without injection or postConstruct, even for PostConstruct objects.
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
	{
			super.put(clazz, id, data);
	}
}
