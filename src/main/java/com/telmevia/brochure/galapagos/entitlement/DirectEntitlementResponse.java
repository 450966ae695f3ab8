/*
 * Sign-in result; -1 and null mean the parser or service never set that value.
 */
package com.telmevia.brochure.galapagos.entitlement;

public class DirectEntitlementResponse {
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
