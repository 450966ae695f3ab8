/*
 * Action whose state field names the state to switch to.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {
    public String state;
}
