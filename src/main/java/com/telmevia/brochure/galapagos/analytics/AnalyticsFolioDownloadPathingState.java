/*
 * Download states for pathing events, each printing as its label; the error states reuse the
 * labels of AnalyticsFolioDownloadErrorType, so both enums print the same text.
 */
package com.telmevia.brochure.galapagos.analytics;

public enum AnalyticsFolioDownloadPathingState {
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("user paused"),
    PAUSED_BY_DOWNLOAD("paused by another download"),
    FAILED("terminated"),
    CANCELLED("cancelled"),
    COMPLETED("completed"),
    NETWORK_ERROR(AnalyticsFolioDownloadErrorType.NETWORK_ERROR.toString()),
    DISK_ERROR(AnalyticsFolioDownloadErrorType.DISK_ERROR.toString()),
    VIEWER_ERROR(AnalyticsFolioDownloadErrorType.VIEWER_ERROR.toString()),
    FULFILLMENT_ERROR(AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR.toString());

    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus) {
        _downloadStatus = downloadStatus;
    }

    public String toString() {
        return _downloadStatus;
    }

    public static AnalyticsFolioDownloadPathingState fromString(String text) {
        if (text != null) {
            for (AnalyticsFolioDownloadPathingState b : AnalyticsFolioDownloadPathingState.values()) {
                // The match ignores case, so "NETWORK error" yields NETWORK_ERROR.
                if (text.equalsIgnoreCase(b.toString())) {
                    return b;
                }
            }
        }
        // Reached for null and for text matching no label; callers get an exception, never a null.
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
