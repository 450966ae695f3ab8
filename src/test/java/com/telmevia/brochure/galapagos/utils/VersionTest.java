/*
 * Checks Version parsing, equality and ordering. Server strings and stored strings must parse to
 * equal objects with equal hash codes. Versions compare numerically, part by part. Malformed input
 * is rejected with IllegalArgumentException.
 */
package com.telmevia.brochure.galapagos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.telmevia.brochure.galapagos.MainApplication;

/**
 * The versions that gate downloads and upgrades: a folio's formatVersion against
 * MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION, its targetViewer against VIEWER_VERSION, and the
 * stored viewer version that UpgradeHelper reads back.
 */
public class VersionTest {

	@Test
	public void serverAndStoredFormsParseToEqualVersions() {
		assertEquals(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION, Version.fromString("1.7"));
		// A missing third part counts as zero, so 1.7 and 1.7.0 are equal and hash the same.
		assertEquals(Version.fromString("1.7"), Version.fromString("1.7.0"));
		assertEquals(Version.fromString("1.7").hashCode(), Version.fromString("1.7.0").hashCode());
		assertEquals(MainApplication.VIEWER_VERSION, Version.fromString(MainApplication.VIEWER_VERSION.toString()));
		// The compact form drops a zero third part but keeps the second part: 31.0.0 gives "31.0".
		assertEquals("31.0", new Version(31, 0, 0).toCompactString());
	}

	@Test
	public void orderIsNumericPartByPart() {
		// Numeric comparison: minor part 10 beats 7, where a string comparison would say
		// otherwise.
		assertTrue(Version.fromString("1.10").compareTo(Version.fromString("1.7")) > 0);
		assertTrue(Version.fromString("29.10").compareTo(new Version(29, 3)) > 0);
		// The minor part decides before the third part, so 29.2.9 is below 29.3.
		assertTrue(Version.fromString("29.2.9").compareTo(new Version(29, 3)) < 0);
		assertTrue(Version.fromString("2.0").compareTo(Version.fromString("1.99.99")) > 0);
		assertTrue(Version.fromString("31.0.2").compareTo(MainApplication.VIEWER_VERSION) > 0); // too new a targetViewer
	}

	@Test
	public void malformedVersionsAreRejected() {
		// Covers null, empty, a non-digit, an empty part, four parts and a negative number. The
		// AssertionError from fail is not an IllegalArgumentException, so the catch never swallows
		// it.
		for (String bad : new String[] { null, "", "1.x", "1..2", "1.2.3.4", "-1.0" }) {
			try {
				Version.fromString(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
