package com.syvatro.staug.analytics;

/**
 * UrlDestination - Describes the application from which a URL was opened
 *
 */
public enum UrlDestination {
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");

	private String _destination;

	private UrlDestination(String destination) {
		_destination = destination;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the report label, e.g. "InAppViewer", not the constant name, so valueOf cannot
		// parse it.
		return _destination;
	}
}
