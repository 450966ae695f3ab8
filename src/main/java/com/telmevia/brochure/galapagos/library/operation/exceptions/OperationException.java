/*
 * Plain ViewerException for operation failures that takes a code and a message and adds no
 * user-facing text or extra state.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;


    public OperationException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

}
