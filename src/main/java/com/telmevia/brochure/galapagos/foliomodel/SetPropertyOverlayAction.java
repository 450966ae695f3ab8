/*
 * Action that sets a named property on its target.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction {
    public String propertyName;
    public String propertyValue;
}
