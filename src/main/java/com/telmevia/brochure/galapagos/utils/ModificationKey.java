/*
 * ModificationKey holds no fields, and its instances are what KeyValidator implementations check.
 */
package com.telmevia.brochure.galapagos.utils;

public class ModificationKey {

	public ModificationKey() {
	}
}
