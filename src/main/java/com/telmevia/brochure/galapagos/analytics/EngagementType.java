/*
 * Two ways an overlay can be engaged, each with the label that toString returns.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    private String _name;

    EngagementType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
