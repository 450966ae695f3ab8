/*
 * Marker type for objects that hold overlay actions, such as OnEventOverlayBinding and
 * OverlayActionGroup.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public interface IOverlayActionContainer {
    // Marker interface
}
