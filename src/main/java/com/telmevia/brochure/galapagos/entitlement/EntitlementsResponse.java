package com.telmevia.brochure.galapagos.entitlement;

import java.util.List;

/**
 * Reply to an entitlements query: the ticket part, which the parser always fills, and the
 * entitlements listed.
 */
public class EntitlementsResponse {
	/**
	 * Both fields are null until parseEntitlementsResponse sets them; it always sets both.
	 */
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
}
