/*
 * Action that pauses its target.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class PauseOverlayAction extends OverlayAction {
}
