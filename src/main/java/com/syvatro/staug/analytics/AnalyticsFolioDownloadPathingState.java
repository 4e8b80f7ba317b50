/*
 * Download states for analytics paths, each carrying a label that toString returns and fromString
 * maps back to the constant. The error labels repeat those of AnalyticsFolioDownloadErrorType.
 */
package com.syvatro.staug.analytics;

public enum AnalyticsFolioDownloadPathingState
{
	USER_STARTED			("user started"),
	PAUSED_BY_ERROR 		("paused by error"),
	PAUSED_BY_USER			("user paused"),
	PAUSED_BY_DOWNLOAD		("paused by another download"),
	FAILED                  ("terminated"),
	CANCELLED				("cancelled"),
	COMPLETED				("completed"),
	NETWORK_ERROR			("Network Error"),
	DISK_ERROR				("Disk Space Error"),
	VIEWER_ERROR			("Viewer Error"),
	FULFILLMENT_ERROR		("Fulfillment Service Error");

	String 					_downloadStatus;
	AnalyticsFolioDownloadPathingState(String downloadStatus) {
		_downloadStatus = downloadStatus;
	}

	@Override
	public String toString()
	{
		return _downloadStatus;
	}

	/**
	 * The match ignores case, so "COMPLETED" yields COMPLETED. A null or unknown label falls
	 * through the loop to the IllegalArgumentException.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String downloadString)
	{
		if (downloadString != null) {
			for ( AnalyticsFolioDownloadPathingState download: AnalyticsFolioDownloadPathingState.values()) {
				if ( downloadString.equalsIgnoreCase(download.toString()) ) {
					return download;
				}
			}
		}
		throw new IllegalArgumentException("Unknown Pathing State");
	}

}
