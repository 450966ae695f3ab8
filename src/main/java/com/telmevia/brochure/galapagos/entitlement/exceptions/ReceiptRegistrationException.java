/*
 * Marks failures while verifying an entitlement purchase. It extends the error-code-to-message
 * lookup with two purchase-specific codes.
 */
package com.telmevia.brochure.galapagos.entitlement.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

/**
 * Exception related to verifying an entitlement purchase.
 */
public class ReceiptRegistrationException extends EntitlementException {

    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String userFacingErrorMessage, Throwable cause) {
        super(errorCode, userFacingErrorMessage, cause);
    }

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String userFacingErrorMessage) {
        super(errorCode, userFacingErrorMessage);
    }

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String userFacingErrorMessage, boolean trackException) {
        super(errorCode, userFacingErrorMessage, trackException);
    }

    @Override
    public String getUserFacingErrorMessage() {
        String msg;
        // The error code picks the resource string. For example, PUBLICATION_CONFIGURATION gives
        // the shared-secret alert, and INVALID_CREDENTIALS falls to the default branch and gets
        // the parent's credentials message. Any other code ends up as null.
        switch (super.getErrorCode()) {
            case INVALID_PURCHASE:
                msg = MainApplication.getResourceString(R.string.alert_invalid_purchase);
                break;

            case PUBLICATION_CONFIGURATION:
                msg = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
                break;

            default:
                msg = super.getUserFacingErrorMessage();
                break;
        }

        return msg;
    }

}
