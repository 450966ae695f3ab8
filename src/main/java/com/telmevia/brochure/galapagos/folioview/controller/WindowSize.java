package com.telmevia.brochure.galapagos.folioview.controller;

/**
 * The set of lifecycle windows (WindowLocations) that one article, or what is left over for the
 * others, may fill, plus the centre: the location that stands for the article's focused tile.
 * Tiles are mapped to the other locations by their distance from the centre.
 */
public class WindowSize {

	/**
	 * values() returns a new array on every call, so it is taken once.
	 */
	private static final WindowLocation[] LOCATIONS = WindowLocation.values();

	/**
	 * Indexed by WindowLocation ordinal.
	 */
	private final boolean[] _enabled = new boolean[LOCATIONS.length];
	/**
	 * Must be non-null before a slice is taken with any enabled location that maps by distance,
	 * because distanceFromCenter dereferences it.
	 */
	private WindowLocation _centerLocation = null;

	/**
	 * Creates a window size with every location disabled and no centre.
	 */
	public WindowSize() {
	}

	/**
	 * Enables every location.
	 */
	public void setLocationsToInitialValues() {
		setAll(true);
	}

	public void setLocationsToDisabled() {
		setAll(false);
	}

	public boolean get(WindowLocation location) {
		return _enabled[location.ordinal()];
	}

	public void setCenterLocation(WindowLocation location) {
		_centerLocation = location;
	}

	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}

	/**
	 * Enables exactly the locations that are enabled in the source. The centre is left as it is.
	 */
	public void copyEnabledWindowLocations(WindowSize source) {
		// Both arrays have one slot per WindowLocation, so the lengths always match.
		System.arraycopy(source._enabled, 0, _enabled, 0, _enabled.length);
	}

	/**
	 * Enables exactly the right-hand locations that are enabled in the source, and makes the one
	 * nearest to the view the centre (null if there is none).
	 */
	public void copyEnabledRightWindowLocations(WindowSize source) {
		copySide(source, WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT);
	}

	/**
	 * Enables exactly the left-hand locations that are enabled in the source, and makes the one
	 * nearest to the view the centre (null if there is none).
	 */
	public void copyEnabledLeftWindowLocations(WindowSize source) {
		copySide(source, WindowLocation.NEAR_LEFT, WindowLocation.FAR_LEFT);
	}

	/**
	 * Disables every location that is enabled in the other window size.
	 */
	public void disableFrom(WindowSize other) {
		for (int i = 0; i < _enabled.length; i++) {
			if (other._enabled[i]) {
				_enabled[i] = false;
			}
		}
	}

	public boolean containsEnabledWindowLocation() {
		for (boolean enabled : _enabled) {
			if (enabled) {
				return true;
			}
		}
		return false;
	}

	public boolean containsEnabledRightSideWindowLocation() {
		return get(WindowLocation.NEAR_RIGHT) || get(WindowLocation.FAR_RIGHT);
	}

	public boolean containsEnabledLeftSideWindowLocation() {
		return get(WindowLocation.NEAR_LEFT) || get(WindowLocation.FAR_LEFT);
	}

	/**
	 * For an article whose tiles run horizontally: disables the locations that map to no tile in
	 * [minIndex, maxIndex] (the up and down locations never do), so they are free for the
	 * neighbouring articles, and writes the lowest and highest tile index still covered into
	 * outTileRange[0] and [1], or -1 and -1 if none is.
	 */
	public void unconsumeAroundHorizontalSlice(int[] outTileRange, int focusIndex, int minIndex, int maxIndex) {
		unconsumeAroundSlice(outTileRange, focusIndex, minIndex, maxIndex, true);
	}

	/**
	 * Like {@link #unconsumeAroundHorizontalSlice} for an article whose tiles run vertically: the up
	 * and down locations map to tiles by distance, a left or right location only when it is the
	 * centre (it then stands for the focused tile).
	 */
	public void unconsumeAroundVerticalSlice(int[] outTileRange, int focusIndex, int minIndex, int maxIndex) {
		unconsumeAroundSlice(outTileRange, focusIndex, minIndex, maxIndex, false);
	}

	/**
	 * Example: horizontal, centre NEAR_RIGHT (distance 1), focusIndex 5, range [4, 7]. IN_VIEW and
	 * NEAR_RIGHT map to 5, FAR_RIGHT to 6, NEAR_LEFT to 3 and FAR_LEFT to 2. Those two and every
	 * up or down location (-1) are disabled, and the range written is [5, 6].
	 */
	private void unconsumeAroundSlice(int[] outTileRange, int focusIndex, int minIndex, int maxIndex,
	                                  boolean horizontal) {
		int low = -1;
		int high = -1;
		for (WindowLocation location : LOCATIONS) {
			if (!get(location)) {
				continue;
			}
			int index = getTileIndex(location, focusIndex, horizontal);
			// With minIndex >= 0, the -1 of a location that maps to no tile always falls outside
			// and disables it.
			if (index < minIndex || index > maxIndex) {
				_enabled[location.ordinal()] = false;
			} else {
				// -1 marks "nothing covered yet" for low. high needs no such case, since any index
				// in range is at least -1.
				low = (low == -1) ? index : Math.min(low, index);
				high = Math.max(high, index);
			}
		}
		outTileRange[0] = low;
		outTileRange[1] = high;
	}

	/**
	 * The tile a location stands for, as ArticleContentViewController maps it; -1 if none.
	 */
	private int getTileIndex(WindowLocation location, int focusIndex, boolean horizontal) {
		switch (location) {
			case IN_VIEW:
				return focusIndex;

			case NEAR_DOWN:
			case NEAR_UP:
			case FAR_DOWN:
			case FAR_UP:
				return horizontal ? -1 : focusIndex + distanceFromCenter(location);

			default:
				// Left and right locations
				if (horizontal) {
					return focusIndex + distanceFromCenter(location);
				}
				return location == _centerLocation ? focusIndex : -1;
		}
	}

	private int distanceFromCenter(WindowLocation location) {
		return location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
	}

	private void copySide(WindowSize source, WindowLocation near, WindowLocation far) {
		// Clears everything first, IN_VIEW included, so only the chosen side can stay enabled.
		setAll(false);
		_enabled[near.ordinal()] = source.get(near);
		_enabled[far.ordinal()] = source.get(far);
		// The near location is preferred as centre when both are enabled.
		_centerLocation = get(near) ? near : (get(far) ? far : null);
	}

	private void setAll(boolean enabled) {
		for (int i = 0; i < _enabled.length; i++) {
			_enabled[i] = enabled;
		}
	}
}
