package com.telmevia.brochure.galapagos.foliomodel;

/**
 * An immutable width and height in pixels.
 */
public final class Dimension {

	/** The empty size; compared by identity as a "not known yet" marker, so there is only one. */
	public static final Dimension NULL = new Dimension(0, 0);

	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * @return true if the size has no area, like {@link #NULL}.
	 */
	public boolean isNull() {
		// Any side at or below 0 counts, so this is true for more sizes than the NULL instance.
		return width <= 0 || height <= 0;
	}

	/**
	 * @return true if a bitmap of this size can be made: both sides are above 0.
	 */
	public boolean isValid() {
		return !isNull();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Dimension)) {
			return false;
		}
		Dimension other = (Dimension) obj;
		// Compares values, so new Dimension(0, 0) equals NULL even though an identity check would
		// not.
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Equal sizes always give equal hashes. For example, 1024x768 gives 1024 * 31 + 768 =
		// 32512.
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
