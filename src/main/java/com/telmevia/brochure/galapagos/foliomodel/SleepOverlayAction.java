/*
 * Action that waits; timeInMs defaults to zero.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class SleepOverlayAction extends OverlayAction {
    public int timeInMs = 0;
}
