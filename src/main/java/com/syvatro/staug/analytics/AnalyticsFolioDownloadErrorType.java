/*
 * Download error categories whose toString returns a readable label, such as "Disk Space Error"
 * for DISK_ERROR, in place of the constant name.
 */
package com.syvatro.staug.analytics;

public enum AnalyticsFolioDownloadErrorType
{
	NETWORK_ERROR	("Network Error"),
	DISK_ERROR		("Disk Space Error"),
	VIEWER_ERROR	("Viewer Error"),
	FULFILLMENT_ERROR ("Fulfillment Service Error");

	String _errorType;
	AnalyticsFolioDownloadErrorType(String errorType) {
		_errorType = errorType;
	}

	@Override public String toString()
	{
		return _errorType;
	}
}
