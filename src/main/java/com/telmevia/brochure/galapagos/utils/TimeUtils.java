package com.telmevia.brochure.galapagos.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Source of the current time, injected so tests can control it.
 */
@Singleton
public class TimeUtils {

	@Inject
	public TimeUtils() {
	}

	public long currentTimeMillis() {
		// Wall-clock time, which jumps when the device clock is changed.
		return System.currentTimeMillis();
	}
}
