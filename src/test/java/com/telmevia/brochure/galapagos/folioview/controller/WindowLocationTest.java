package com.telmevia.brochure.galapagos.folioview.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telmevia.brochure.galapagos.content.LoadPriority;

/**
 * The lifecycle windows: the order in which FolioViewController hands out memory estimates, and
 * the tiles each window stands for by its distance from the view.
 */
public class WindowLocationTest {

	/**
	 * The content type is fixed, so only the window's lifecycle state and sub-priority decide the
	 * order.
	 */
	private static LoadPriority priority(WindowLocation location) {
		return new LoadPriority(LoadPriority.ContentType.TILE_FOREGROUND, location.getLifecycleState(), location.getSubPriorityWithinWindow());
	}

	@Test
	public void windowsComeInViewFirstThenNearThenFarReadingDirectionFirst() {
		WindowLocation[] locations = WindowLocation.values();
		assertEquals(WindowLocation.IN_VIEW, locations[0]);
		// Declaration order must never put a window ahead of one that ranks higher. Equal
		// priorities are allowed.
		for (int i = 1; i < locations.length; i++) {
			assertTrue(locations[i - 1] + " before " + locations[i], priority(locations[i - 1]).compareTo(priority(locations[i])) <= 0);
		}
		assertTrue(priority(WindowLocation.NEAR_RIGHT).compareTo(priority(WindowLocation.NEAR_LEFT)) < 0);
		assertTrue(priority(WindowLocation.NEAR_LEFT).compareTo(priority(WindowLocation.FAR_RIGHT)) < 0);
	}

	@Test
	public void windowsMapToTilesByTheirDistanceFromTheView() {
		// the article in view, five tiles side by side, the third in view
		WindowSize all = new WindowSize();
		all.setLocationsToInitialValues();
		all.setCenterLocation(WindowLocation.IN_VIEW);
		int[] range = new int[2];
		// With tile 2 of tiles 0 to 4 in view, the whole row 0..4 is in range, and no vertical
		// window is used.
		all.unconsumeAroundHorizontalSlice(range, 2, 0, 4);
		assertArrayEquals(new int[] { 0, 4 }, range);
		assertFalse(all.get(WindowLocation.NEAR_DOWN) || all.get(WindowLocation.FAR_UP));

		// the article to the right, one tile: it takes NEAR_RIGHT and leaves FAR_RIGHT to the next one
		WindowSize free = new WindowSize();
		free.setLocationsToInitialValues();
		WindowSize right = new WindowSize();
		right.copyEnabledRightWindowLocations(free);
		assertEquals(WindowLocation.NEAR_RIGHT, right.getCenterLocation());
		right.unconsumeAroundHorizontalSlice(range, 0, 0, 0);
		assertArrayEquals(new int[] { 0, 0 }, range);
		assertTrue(right.get(WindowLocation.NEAR_RIGHT));
		assertFalse(right.get(WindowLocation.FAR_RIGHT));

		// the article to the left, three tiles, entered at its last: FAR_LEFT is the one before
		WindowSize left = new WindowSize();
		left.copyEnabledLeftWindowLocations(free);
		left.unconsumeAroundHorizontalSlice(range, 2, 0, 2);
		// Entered at tile 2 of 0..2, only that tile and the one before it, 1..2, are in range.
		assertArrayEquals(new int[] { 1, 2 }, range);
	}
}
