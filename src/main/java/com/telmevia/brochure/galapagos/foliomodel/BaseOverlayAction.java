/*
 * Root of every overlay action; loopCount defaults to one pass.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public abstract class BaseOverlayAction {
    public int loopCount = 1;
}
