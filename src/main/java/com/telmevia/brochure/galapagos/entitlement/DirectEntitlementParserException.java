/*
 * Checked exception wrapping the cause of a failed sign-in response parse.
 */
package com.telmevia.brochure.galapagos.entitlement;

public class DirectEntitlementParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public DirectEntitlementParserException(Throwable throwable) {
		super(throwable);
	}
}
