/*
 * Checked exception for distribution parsing failures that writes an error log entry under the
 * DISTRIBUTION category as soon as it is built.
 */
package com.telmevia.brochure.galapagos.distribution;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception {

	private static final long serialVersionUID = 3086534210562855238L;

	public DistributionParserException(String message) {
		super(message);
		// Logging runs in the constructor, so even an instance that is created but never thrown
		// still produces a log entry.
		DpsLog.e(DpsLogCategory.DISTRIBUTION, message);
	}

	public DistributionParserException(Throwable throwable) {
		super(throwable);
		DpsLog.e(DpsLogCategory.DISTRIBUTION, throwable);
	}

	public DistributionParserException(String message, Throwable throwable) {
		super(message, throwable);
		DpsLog.e(DpsLogCategory.DISTRIBUTION, message, throwable);
	}
}
