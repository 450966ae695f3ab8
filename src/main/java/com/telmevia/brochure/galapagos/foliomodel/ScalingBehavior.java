/*
 * Image scaling modes parsed from exact lowercase text.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public enum ScalingBehavior {
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    private ScalingBehavior(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Uses case-sensitive contentEquals: "none" gives NONE, "None" throws
     * IllegalArgumentException, as does null.
     */
    public static ScalingBehavior fromString(CharSequence s) {
        if (s != null) {
            for (ScalingBehavior sb : ScalingBehavior.values()) {
                if (sb.toString().contentEquals(s)) {
                    return sb;
                }
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
