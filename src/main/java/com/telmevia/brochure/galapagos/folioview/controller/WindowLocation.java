package com.telmevia.brochure.galapagos.folioview.controller;

import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle.LifecycleState;

/**
 * The lifecycle windows around the item in view. The distance counts items from the one in view:
 * positive to the right and down, negative to the left and up.
 * <p>
 * The order is the order in which content gets its memory estimate, most important first:
 * IN_VIEW, then every NEAR window, then every FAR window.
 * <p>
 * The lifecycle state of a window can be lowered (MemoryManager does so after running out of
 * memory) and is restored by {@link #reset()}. It is shared by the whole application and is meant
 * to be changed on the UI thread only.
 */
public enum WindowLocation {
	/**
	 * The distance is along whichever axis the article's tiles run, so DOWN and RIGHT share 1. The
	 * sub-priority is 0 with the reading direction and 1 against it. WindowSize indexes by
	 * ordinal, so reordering constants changes its arrays and this priority order.
	 */
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0),
	NEAR_DOWN(LifecycleState.NEAR, 1, 0),
	NEAR_RIGHT(LifecycleState.NEAR, 1, 0),
	NEAR_UP(LifecycleState.NEAR, -1, 1),
	NEAR_LEFT(LifecycleState.NEAR, -1, 1),
	FAR_DOWN(LifecycleState.FAR, 2, 0),
	FAR_RIGHT(LifecycleState.FAR, 2, 0),
	FAR_UP(LifecycleState.FAR, -2, 1),
	FAR_LEFT(LifecycleState.FAR, -2, 1);

	private final LifecycleState _defaultLifecycleState;
	private final int _distanceFromInView;
	/** Loads in the reading direction (right, down) come before loads against it. Lower loads first. */
	private final int _subPriorityWithinWindow;
	/**
	 * Volatile so a state lowered on one thread is seen by readers on others.
	 */
	private volatile LifecycleState _lifecycleState;

	WindowLocation(LifecycleState defaultLifecycleState, int distanceFromInView, int subPriorityWithinWindow) {
		_defaultLifecycleState = defaultLifecycleState;
		_distanceFromInView = distanceFromInView;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_lifecycleState = defaultLifecycleState;
	}

	public LifecycleState getLifecycleState() {
		return _lifecycleState;
	}

	/**
	 * Changes the state for every user of this constant until reset().
	 */
	public void setLifecycleState(LifecycleState lifecycleState) {
		_lifecycleState = lifecycleState;
	}

	/**
	 * Restores the lifecycle state this window starts with.
	 */
	public void reset() {
		_lifecycleState = _defaultLifecycleState;
	}

	public int getDistanceFromInView() {
		return _distanceFromInView;
	}

	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}
}
