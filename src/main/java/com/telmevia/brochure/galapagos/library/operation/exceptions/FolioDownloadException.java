/*
 * Download failure for a folio that maps its ViewerException code to a localized message for the
 * user. Seven codes each have their own string resource. getUserFacingErrorMessage returns null
 * for any other code, so a code such as UNKNOWN_ERROR yields no text.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public FolioDownloadException(ViewerExceptionCode errorCode, String message, Throwable throwable)
    {
        super(errorCode, message, throwable);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        // Stays null when no case matches, since the switch has no default branch.
        String message = null;

        switch (getErrorCode())
        {
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                message = MainApplication.getResourceString(R.string.download_error_folio_format_version);
                break;
            case APP_VERSION_NOT_SUPPORTED:
                message = MainApplication.getResourceString(R.string.download_error_app_version);
                break;
            // ENTITLEMENT_VERIFICATION_FAILED and DOWNLOAD_VERIFICATION_FAILED reuse the
            // no-entitlement and no-fulfillment strings that SectionDownloadException also shows.
            case ENTITLEMENT_VERIFICATION_FAILED:
                message = MainApplication.getResourceString(R.string.download_error_no_entitlement);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                message = MainApplication.getResourceString(R.string.download_error_no_free_space);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                message = MainApplication.getResourceString(R.string.download_error_no_fulfillments);
                break;
            // SD_FILESYSTEM_ERROR and EXTERNAL_STORAGE_ERROR get different strings: missing SD
            // storage versus a general storage error.
            case SD_FILESYSTEM_ERROR:
                message = MainApplication.getResourceString(R.string.download_error_missing_sd_storage);
                break;
            case EXTERNAL_STORAGE_ERROR:
                message = MainApplication.getResourceString(R.string.download_error_storage_error);
                break;
        }

        return message;
    }
}
