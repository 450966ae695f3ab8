/*
 * Builds a PreviewCachingStrategy for a given CoverGridView and passes each one the single
 * injected FolioPreviewProvider, so every strategy shares that provider.
 */
package com.telmevia.brochure.galapagos.library;

import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory 
{
	@Inject
	FolioPreviewProvider _folioPreviewProvider;
	
	public PreviewCachingStrategy create(CoverGridView view)	
	{
		return new PreviewCachingStrategy(view, _folioPreviewProvider);
	}
	
	@Inject
	public PreviewCachingStrategyFactory()
	{
		
	}
}
