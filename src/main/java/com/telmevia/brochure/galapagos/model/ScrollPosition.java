package com.telmevia.brochure.galapagos.model;

import java.io.Serializable;

/**
 * A scroll position in a sequence of items (articles in a folio, tiles in an article): the pixel
 * offset, the first and last item that are at least partly visible, and the item in focus.
 * Immutable apart from the options, which tell listeners how to treat the change. Stored as a
 * serialized column, so the serialVersionUID must stay fixed.
 */
public class ScrollPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions {
		NONE,
		FORCE_LIFECYCLE_UPDATE,
		PROHIBIT_LIFECYCLE_UPDATE
	}

	/**
	 * One shared instance; options set on it with setOptions are seen by every holder of
	 * BEGINNING.
	 */
	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _pixelOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	/**
	 * @return the options, never null.
	 */
	public ScrollPositionOptions getOptions() {
		// setOptions accepts null, so null is read back as NONE.
		return _options == null ? ScrollPositionOptions.NONE : _options;
	}

	public void setOptions(ScrollPositionOptions options) {
		_options = options;
	}

	/**
	 * @return true if both positions show the same items with the same focus, whatever their pixel
	 *         offsets.
	 */
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex &&
		       _focusIndex == other._focusIndex;
	}

	/**
	 * Compares the offset and the three indices; the options are not part of the position.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition other = (ScrollPosition) obj;
		// Pixel offset first, then the three indices; options never take part.
		return _pixelOffset == other._pixelOffset && equalsIntervalIndexWindow(other);
	}

	@Override
	public int hashCode() {
		// Options are left out, matching equals. For offset 1 and indices 2, 3, 4:
		// ((1*31+2)*31+3)*31+4 = 31810. Large offsets overflow and wrap, which keeps the hash
		// consistent.
		return ((_pixelOffset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
	}

	@Override
	public String toString() {
		return "ScrollPosition[offset=" + _pixelOffset + ", first=" + _firstIndex + ", last=" + _lastIndex +
		       ", focus=" + _focusIndex + ", options=" + getOptions() + "]";
	}
}
