/*
 * Single action aimed at the overlay named by target.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {
    public String target;
}
