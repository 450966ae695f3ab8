/*
 * Derives folio-wide facts from a FolioDescriptor: the orientation set that every article allows,
 * whether the folio is in the injected LibraryModel and viewable, and whether it names a subpath.
 */
package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

	@Inject LibraryModel _libraryModel;

	@Inject
	public FolioDescriptorUtils() {
	}

	/**
	 * Starts from the first article's orientations and narrows the set with each article that has
	 * a non-null set. An empty article list returns null, and the loop returns early once the
	 * result is NONE.
	 */
	public SupportedOrientations evaluateSupportedOrientations( FolioDescriptor folioDescriptor ) {
		SupportedOrientations so = null;
		if( folioDescriptor.articleDescriptors.isEmpty() == false ) {
			so = folioDescriptor.articleDescriptors.get( 0 ).orientations;
			for( ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors ) {
				if( articleDescriptor.orientations != null ) {
					so = SupportedOrientations.lowestCommonSupportedOrientation( so, articleDescriptor.orientations );
					if( so == SupportedOrientations.NONE ) {
						return so;
					}
				}
			}
		}
		return so;
	}

	public boolean isViewable(FolioDescriptor folioDescriptor) {
		// The folio is looked up by descriptor id, so an id that is not in the library gives false
		// rather than an error.
		Folio folio = ( Folio ) _libraryModel.getFolios().get( folioDescriptor.id );

		if( folio == null ) {
			return false;
		}
		else {
			return folio.isViewable();
		}
	}

	public boolean isStage(FolioDescriptor folioDescriptor) {
		return Strings.isNullOrEmpty( folioDescriptor.subpath ) == false;
	}
}
