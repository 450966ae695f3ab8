/*
 * Mutable holder pairing a folio descriptor with a download-complete nonce; both fields start
 * null.
 */
package com.telmevia.brochure.galapagos.distribution;

import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;

public class EntitlementVerificationResponse {
	public FolioDescriptor folioDescriptor;
	public String downloadCompleteNonce;
}
