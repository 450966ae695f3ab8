/*
 * Metadata retrieval failure specific to the manifest; it inherits the empty message and the
 * generic unknown download text, and the no-argument constructor uses UNKNOWN_ERROR.
 */
package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(ViewerExceptionCode errorCode)
    {
        super(errorCode);
    }

    public ManifestRetrievalFailedException()
    {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
}
