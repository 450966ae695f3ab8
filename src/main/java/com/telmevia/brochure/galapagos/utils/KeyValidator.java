/*
 * Contract for deciding whether a given ModificationKey is accepted.
 */
package com.telmevia.brochure.galapagos.utils;

public interface KeyValidator {
	public boolean validateKey(ModificationKey key);
}
