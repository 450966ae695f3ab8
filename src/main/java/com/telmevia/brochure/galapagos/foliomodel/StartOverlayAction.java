/*
 * Action that starts its target, optionally stopping at the end.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class StartOverlayAction extends OverlayAction {
    public boolean stopAtEnd = false;
}
