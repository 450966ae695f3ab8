/*
 * Running or paused download state. toString returns its label, for example "DownloadRunning".
 */
package com.telmevia.brochure.galapagos.analytics;

public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    /**
     * Package-private, so code in this package can read the label without going through toString.
     */
    String _downloadState;

    FolioDownloadAnalyticsState(String downloadState) {
        _downloadState = downloadState;
    }

    @Override
    public String toString() {
        return _downloadState;
    }
}
