/*
 * Download failure for one part, carrying a ViewerException code and an optional cause;
 * SectionDownloadException reads its code to pick a section-level code such as INVALID_MD5 or
 * SD_FILESYSTEM_ERROR.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public PartDownloadException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }
    public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable throwable)
    {
        super(errorCode, message, throwable);
    }
}
