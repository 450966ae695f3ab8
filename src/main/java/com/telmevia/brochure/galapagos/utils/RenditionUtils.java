package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils {

	@Inject SettingsService _settingsService;

	@Inject
	public RenditionUtils() {
	}

	/**
	 * Keeps the folios this device can show, as configured in SupportedRenditions: a folio with a
	 * rendition that is not listed is dropped, one without a rendition is kept. When several
	 * renditions of the same product remain, only the one listed first is kept. With no supported
	 * renditions configured, every folio is kept. The order of the list is preserved.
	 */
	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios) {
		Collection<TargetDimension> supported = _settingsService.getSupportedRenditions();
		if (supported == null || supported.isEmpty()) {
			// Returns the given list itself, not a copy.
			return folios;
		}
		// The position in this list is the rank: the first configured rendition is preferred.
		List<TargetDimension> preferences = new ArrayList<TargetDimension>(supported);

		// The best rendition found so far for every product id
		Map<String, FolioDescriptor> bestForProduct = new HashMap<String, FolioDescriptor>();
		for (FolioDescriptor folio : folios) {
			// Folios without a product id are not grouped, so each one of them is kept.
			if (isSupported(folio, preferences) && !Strings.isNullOrEmpty(folio.productId)) {
				FolioDescriptor best = bestForProduct.get(folio.productId);
				// The strict comparison keeps the earlier folio on a tie, e.g. two folios of one
				// product with the same rendition keep the first.
				if (best == null || rank(folio, preferences) < rank(best, preferences)) {
					bestForProduct.put(folio.productId, folio);
				}
			}
		}

		List<FolioDescriptor> result = new ArrayList<FolioDescriptor>();
		for (FolioDescriptor folio : folios) {
			if (isSupported(folio, preferences) &&
			    (Strings.isNullOrEmpty(folio.productId) || bestForProduct.get(folio.productId) == folio)) {
				result.add(folio);
			}
		}
		return result;
	}

	private static boolean isSupported(FolioDescriptor folio, List<TargetDimension> preferences) {
		return folio.targetDimensions == null || preferences.contains(folio.targetDimensions);
	}

	/**
	 * @return the position of the folio's rendition in the preferences; a folio without a
	 *         rendition comes after every listed one.
	 */
	private static int rank(FolioDescriptor folio, List<TargetDimension> preferences) {
		// With preferences [A, B], a folio with B ranks 1 and one without a rendition ranks 2.
		return folio.targetDimensions == null ? preferences.size() : preferences.indexOf(folio.targetDimensions);
	}
}
