/*
 * Slideshow action with a 2000 ms default delay, direction, toggle and stop-at-end flags.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
    public boolean stopAtEnd = false;
    public int delayInMs = 2000; // 2 second delay
    public boolean reverseDirection = false;
    public boolean toggle = false;
    public int stateTransitionDurationInMs = 0;
}
