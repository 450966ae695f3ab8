/*
 * Device orientations as analytics labels; OTHER has no label, so its toString() returns null.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum AnalyticsOrientation {
    PORTRAIT("Portrait"),
    PORTRAIT_FLIPPED("PortraitFlipped"),
    LANDSCAPE("Landscape"),
    LANDSCAPE_FLIPPED("LandscapeFlipped"),
    OTHER(null);

    String _orientation;

    AnalyticsOrientation(String orientation) {
        _orientation = orientation;
    }

    public String toString() {
        return _orientation;
    }

    /**
     * Only PORTRAIT_FLIPPED and LANDSCAPE_FLIPPED are flipped; OTHER counts as not flipped.
     */
    public boolean isFlipped() {
        return (this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED);
    }
}
