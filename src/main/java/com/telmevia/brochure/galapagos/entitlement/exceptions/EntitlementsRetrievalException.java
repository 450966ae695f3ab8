/*
 * Marks failures to retrieve active entitlements. It adds no behaviour, so only
 * INVALID_CREDENTIALS yields a user-facing message through the inherited lookup.
 */
package com.telmevia.brochure.galapagos.entitlement.exceptions;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;

/**
 * Exception related to retrieving user's active entitlements.
 */
public class EntitlementsRetrievalException extends EntitlementException {

    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String userFacingErrorMessage, Throwable cause) {
        super(errorCode, userFacingErrorMessage, cause);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String userFacingErrorMessage) {
        super(errorCode, userFacingErrorMessage);
    }

    /**
     * trackException is passed up unchanged; ViewerException decides what it does.
     */
    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String userFacingErrorMessage, boolean trackException) {
        super(errorCode, userFacingErrorMessage, trackException);
    }

}
