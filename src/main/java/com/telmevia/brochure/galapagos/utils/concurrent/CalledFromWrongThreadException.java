/*
 * Unchecked exception holding just a message, so callers need not declare or catch it.
 */
package com.telmevia.brochure.galapagos.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String msg) {
		super(msg);
	}
}
