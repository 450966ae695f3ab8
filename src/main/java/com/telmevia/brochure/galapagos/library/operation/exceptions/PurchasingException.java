/*
 * Purchasing failure that always uses the PURCHASING_EXCEPTION code and may carry a string
 * resource id for an alert. A message-only exception has alert id 0, and an id-only one gets the
 * default message.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final int _alertMessageId;

    public PurchasingException(String message)
    {
        this(message, 0);
    }

    public PurchasingException(int alertMessageId)
    {
        this(null, alertMessageId);
    }

    public PurchasingException(String message, int alertMessageId)
    {
        // A null message is replaced by the fixed default text.
        super(ViewerExceptionCode.PURCHASING_EXCEPTION, (message != null) ? message : "Unknown purchasing exception");
        _alertMessageId = alertMessageId;
    }

    public int getAlertMessageId()
    {
        return _alertMessageId;
    }
}
