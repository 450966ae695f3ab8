/*
 * Checked exception that wraps either an underlying cause or a plain message.
 */
package com.telmevia.brochure.galapagos.configuration.exceptions;

public class ConfigParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable cause) {
		super(cause);
	}

	public ConfigParserException(String mesg) {
		super(mesg);
	}

}
