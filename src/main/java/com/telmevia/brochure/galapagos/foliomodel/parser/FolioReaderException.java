/*
 * A checked exception for folio reading errors that logs itself under the folio processing
 * category as soon as it is constructed.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {

	private static final long serialVersionUID = -857706129862830410L;

	public FolioReaderException(String message) {
		super(message);
		// Logging runs in the constructor, so an exception that is created but never thrown is
		// still logged.
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING,message);
	}

	public FolioReaderException(Throwable cause) {
		super(cause);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING,cause);
	}

	public FolioReaderException(String message, Throwable cause) {
		super(message, cause);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING,message,cause);
	}

}
