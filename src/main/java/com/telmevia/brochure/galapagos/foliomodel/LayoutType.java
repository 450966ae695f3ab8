/*
 * Layout direction values with a parser that ignores case.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public enum LayoutType {
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private String _name;

    private LayoutType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Case-insensitive: "Horizontal" gives HORIZONTAL. Null or any other text throws
     * IllegalArgumentException.
     */
    public static LayoutType fromString(String s) {
        if (s != null) {
            for (LayoutType t : LayoutType.values()) {
                if (s.equalsIgnoreCase(t.toString())) {
                    return t;
                }
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }
}
