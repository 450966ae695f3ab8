/*
 * Action that steps to the adjacent state, in the direction fixed when it is built.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {
    public boolean stopAtEnd = false;
    public boolean isForwardDirection = false;

    public NextStateOverlayAction(boolean isForwardDirection) {
        this.isForwardDirection = isForwardDirection;
    }
}
