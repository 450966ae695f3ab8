/*
 * Orientation support values parsed case-insensitively from text, plus a method that reduces two
 * values to the orientations both allow.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public enum SupportedOrientations {
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;

    private SupportedOrientations(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matches text like "Always" to BOTH, since parsing ignores case. Null or unknown text throws
     * IllegalArgumentException.
     */
    public static SupportedOrientations fromString(String s) {
        if (s != null) {
            for (SupportedOrientations o : SupportedOrientations.values()) {
                if (s.equalsIgnoreCase(o.toString())) {
                    return o;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }

    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations a,
                                                                         SupportedOrientations b) {
        // Null counts as NONE. For example, (null, BOTH) gives NONE.
        if (a == null || a == NONE || b == null || b == NONE) {
            return NONE;
        }
        else if (a == BOTH) {
            // BOTH imposes no limit, so (BOTH, PORTRAIT_ONLY) gives PORTRAIT_ONLY.
            return b;
        }
        else if (b == BOTH) {
            return a;
        }
        else if (a == b) {
            return a;
        }
        else {
            // The only case left is one landscape-only and one portrait-only value. They share
            // nothing, so (LANDSCAPE_ONLY, PORTRAIT_ONLY) gives NONE.
            return NONE;
        }
    }
}
