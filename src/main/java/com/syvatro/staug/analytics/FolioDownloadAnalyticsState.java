/*
 * Names a folio download's running or paused state; toString returns labels such as
 * DownloadPaused, not the constant name.
 */
package com.syvatro.staug.analytics;

public enum  FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    String _downloadState;

    FolioDownloadAnalyticsState(String downloadState) {
        _downloadState = downloadState;
    }

    public String toString() {
        return _downloadState;
    }
}
