package com.telmevia.brochure.galapagos.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return a new Set holding the values of the given SparseArray; later changes to either
	 *         one do not affect the other.
	 */
	public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray) {
		Set<T> set = new HashSet<T>();
		// Equal values collapse into one element, so the set can hold fewer than size() entries.
		for (int i = 0; i < sparseArray.size(); i++) {
			set.add(sparseArray.valueAt(i));
		}
		return set;
	}
}
