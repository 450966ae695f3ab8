/*
 * Two orientations, each printing as its capitalized name, for example LANDSCAPE as "Landscape".
 */
package com.telmevia.brochure.galapagos.model;

public enum Orientation {
    PORTRAIT("Portrait"), LANDSCAPE("Landscape");

    String _orientation;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    @Override
    public String toString() {
        return _orientation;
    }
}
