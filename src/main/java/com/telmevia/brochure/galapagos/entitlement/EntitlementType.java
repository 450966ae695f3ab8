/*
 * String constants that name entitlement kinds; the private constructor keeps the class from being
 * instantiated.
 */
package com.telmevia.brochure.galapagos.entitlement;

public class EntitlementType {
	public static final String SUBSCRIPTION = "subscription";
	public static final String RECEIPT = "receipt";
	public static final String INTEGRATOR = "integrator";
	public static final String PROMOTION = "promotion";
	public static final String OTHER = "other";
	public static final String FREE = "free";
	
	private EntitlementType(){}
}
