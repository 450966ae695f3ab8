/*
 * Declares one yes/no query, actingVisible, for implementers to answer.
 */
package com.telmevia.brochure.galapagos.folioview.gesture;

public interface VisibilityOverrider {

    boolean actingVisible();
}
