/*
 * Implemented by overlays that can hand back the OverlayTracker recording their analytics.
 */
package com.telmevia.brochure.galapagos.analytics.overlays;

public interface ITrackableOverlay {
    OverlayTracker getTracker();
}
