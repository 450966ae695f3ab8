/*
 * Exception for a failed distribution request that keeps the URL and response code alongside the
 * ViewerException code. The message is extended with both values, and the user-facing text depends
 * only on whether the code is INVALID_TICKET.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode errorCode, String message, Throwable throwable, URL url, int responseCode)
    {
        // A null URL is written as Unknown, so the message can always be built; a null URL with
        // code 404 appends "URL: Unknown, ResponseCode: 404".
        super(errorCode, message + "URL: " + ((url != null) ? url.toString() : "Unknown") + ", ResponseCode: " + responseCode, throwable);
        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl()
    {
        return _url;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        switch (getErrorCode())
        {
            case INVALID_TICKET:
                return MainApplication.getResourceString(R.string.update_error_invalid_ticket);
            default:
                return MainApplication.getResourceString(R.string.update_error_issue_list);
        }
    }
}
