/*
 * Gives the entitlement subsystem its own ViewerException type. Each constructor passes its
 * arguments straight to the matching ViewerException constructor. The user-facing message is
 * chosen from the error code alone.
 */
package com.telmevia.brochure.galapagos.entitlement.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

/**
 * Generic exception class for the entitlement subsystem.
 */
public class EntitlementException extends ViewerException {

    private static final long serialVersionUID = 1L;


    public EntitlementException(ViewerExceptionCode errorCode, String userFacingErrorMessage, Throwable cause) {
        super(errorCode, userFacingErrorMessage, cause);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String userFacingErrorMessage, Throwable cause, boolean trackException) {
        super(errorCode, userFacingErrorMessage, cause, trackException);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String userFacingErrorMessage) {
        super(errorCode, userFacingErrorMessage);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String userFacingErrorMessage, boolean trackException) {
        super(errorCode, userFacingErrorMessage, trackException);
    }

    @Override
    public String getUserFacingErrorMessage() {
        // Only INVALID_CREDENTIALS gives a resource string. Every other code returns null,
        // whatever message was passed to the constructor, and subclasses that fall back here
        // inherit that null.
        if (super.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS) {
            return MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
        }
        return null;
    }

}
