/*
 * Fixed exception for a missing network: the code is always NETWORK_UNAVAILABLE, the message is
 * empty, and the user sees the no-network download string, the same one SectionDownloadException
 * shows for that code.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException()
    {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        return MainApplication.getResourceString(R.string.download_error_no_network);
    }
}
