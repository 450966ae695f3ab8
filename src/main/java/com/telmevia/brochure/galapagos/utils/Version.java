package com.telmevia.brochure.galapagos.utils;

import java.io.Serializable;

/**
 * An immutable major.minor.revision version number. Missing parts count as 0, so 1.0 and 1.0.0
 * are equal. Stored as a serialized column, so the serialVersionUID must stay fixed.
 */
public class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int _major;
	private final int _minor;
	private final int _revision;

	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	/**
	 * Parses "major[.minor[.revision]]", e.g. "31.0.1" or "1.7".
	 *
	 * @throws IllegalArgumentException if the string is null or not such a version.
	 */
	public static Version fromString(String version) {
		if (version == null) {
			throw new IllegalArgumentException("Version string is null");
		}
		// The -1 limit keeps empty trailing parts, so "1." fails to parse instead of being read as
		// 1.
		String[] parts = version.trim().split("\\.", -1);
		if (parts.length > 3) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		// Parts not given stay 0: "1" gives 1.0.0.
		int[] numbers = new int[3];
		try {
			for (int i = 0; i < parts.length; i++) {
				numbers[i] = Integer.parseInt(parts[i]);
				// parseInt accepts a leading minus, so negative parts are rejected here; a leading
				// "+" is accepted as a plain number.
				if (numbers[i] < 0) {
					throw new IllegalArgumentException("Invalid version: " + version);
				}
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid version: " + version, e);
		}
		return new Version(numbers[0], numbers[1], numbers[2]);
	}

	@Override
	public int compareTo(Version other) {
		if (_major != other._major) {
			// Compares instead of subtracting, so values far apart cannot overflow into the wrong
			// sign.
			return _major < other._major ? -1 : 1;
		}
		if (_minor != other._minor) {
			return _minor < other._minor ? -1 : 1;
		}
		if (_revision != other._revision) {
			return _revision < other._revision ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Version)) {
			return false;
		}
		return compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Equal versions have equal fields, so this agrees with equals; 1.2.3 hashes to (31 + 2) *
		// 31 + 3 = 1026.
		return (_major * 31 + _minor) * 31 + _revision;
	}

	/**
	 * @return "major.minor.revision"; fromString reads it back to an equal Version.
	 */
	@Override
	public String toString() {
		return _major + "." + _minor + "." + _revision;
	}

	/**
	 * @return like toString, but without a revision of 0, e.g. "31.0" for 31.0.0.
	 */
	public String toCompactString() {
		return _revision == 0 ? _major + "." + _minor : toString();
	}
}
