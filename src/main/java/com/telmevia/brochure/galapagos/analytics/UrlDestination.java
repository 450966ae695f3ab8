/*
 * Names where a URL opens; toString returns each constant's label, such as "InWebViewer", not its
 * constant name.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum UrlDestination {
    IN_APP_VIEWER("InAppViewer"),
    IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer");

    private String _destination;

    private UrlDestination(String destination) {
        _destination = destination;
    }

    public String toString() {
        return _destination;
    }

}
