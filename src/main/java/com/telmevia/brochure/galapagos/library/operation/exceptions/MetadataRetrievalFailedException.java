/*
 * Failure to retrieve metadata that carries a ViewerException code but an empty message; the user
 * always sees the same unknown-download text, whatever the code.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
    {
        super(errorCode, "");
    }

    public MetadataRetrievalFailedException()
    {
        // Without a code, the exception is tagged UNKNOWN_ERROR.
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        return MainApplication.getResourceString(R.string.download_error_unknown);
    }
}
