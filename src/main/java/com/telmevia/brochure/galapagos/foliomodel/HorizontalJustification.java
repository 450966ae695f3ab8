/*
 * Horizontal alignment values, each tied to a lowercase text form used for parsing.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public enum HorizontalJustification {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    private HorizontalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matching is exact and case-sensitive through contentEquals: "center" gives CENTER, "Center"
     * throws. Null also throws IllegalArgumentException, since no value is ever returned as a
     * fallback.
     */
    public static HorizontalJustification fromString(CharSequence s) {
        if (s != null) {
            for (HorizontalJustification j : HorizontalJustification.values()) {
                if (j.toString().contentEquals(s)) {
                    return j;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
