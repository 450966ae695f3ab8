/*
 * Failure categories for folio downloads, each printing as its display label.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum AnalyticsFolioDownloadErrorType {
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType) {
        _errorType = errorType;
    }

    public String toString() {
        return _errorType;
    }
}
