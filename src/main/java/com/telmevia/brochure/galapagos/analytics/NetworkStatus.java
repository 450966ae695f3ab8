/*
 * Online or offline state. toString returns the lowercase label.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum NetworkStatus {
    ONLINE("online"),
    OFFLINE("offline");

    String _status;

    NetworkStatus(String status) {
        _status = status;
    }

    @Override
    public String toString() {
        return _status;
    }
}
