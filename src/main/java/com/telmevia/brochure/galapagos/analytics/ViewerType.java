/*
 * Two viewer kinds; toString returns each label, such as "Development", instead of the constant
 * name.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum ViewerType {
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution");

    String _type;

    private ViewerType(String type) {
        _type = type;
    }

    public String toString() {
        return _type;
    }

}
