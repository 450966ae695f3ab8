/*
 * Three distribution states, each with a lowercase name: toString returns the name, and fromString
 * matches it ignoring case, so "Test" gives TEST, while null or unknown names throw
 * IllegalArgumentException.
 */
package com.telmevia.brochure.galapagos.model;

public enum DistributionState {
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");

    private String _name;

    DistributionState(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static DistributionState fromString(String name) {
        if(name != null) {
            for(DistributionState item : DistributionState.values()) {
                if(name.equalsIgnoreCase(item.toString())) {
                    return item;
                }
            }
        }

        throw new IllegalArgumentException("Unknown state");
    }
}
