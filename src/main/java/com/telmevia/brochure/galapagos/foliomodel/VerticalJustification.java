/*
 * Maps the three vertical justification values to their lowercase text form and back.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public enum VerticalJustification {

    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    private String _name;

    VerticalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static VerticalJustification fromString(CharSequence name) {
        if (name != null) {
            for (VerticalJustification type : values()) {
                // contentEquals accepts any CharSequence but matches exactly and with case, so
                // "Top" falls through to the exception, as does null.
                if (type.toString().contentEquals(name)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }
}
