/*
 * Marker type that groups the binding kinds stored in BindableOverlay.bindings.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public interface IOverlayBinding {
    // Marker interface
}
