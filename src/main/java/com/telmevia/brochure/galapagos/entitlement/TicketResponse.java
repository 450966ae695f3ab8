package com.telmevia.brochure.galapagos.entitlement;

/**
 * The ticket part of an entitlement server reply. A null ticket means the reply carried none, so
 * the current ticket is kept.
 */
public class TicketResponse {
	public String ticket = null;
	/**
	 * Stays false unless the reply reports a signed-in user.
	 */
	public boolean isLoggedIn = false;
}
