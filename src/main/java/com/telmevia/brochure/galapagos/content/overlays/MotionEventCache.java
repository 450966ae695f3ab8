/*
 * Supplies the latest down and up touch events for a caller to consume.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.view.MotionEvent;

public interface MotionEventCache
{
	MotionEvent retrieveLatestDownEventForConsumption();
	MotionEvent retrieveLatestUpEventForConsumption();
}
