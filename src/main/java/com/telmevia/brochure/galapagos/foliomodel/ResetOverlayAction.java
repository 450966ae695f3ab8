/*
 * Action that resets its target.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class ResetOverlayAction extends OverlayAction {
}
