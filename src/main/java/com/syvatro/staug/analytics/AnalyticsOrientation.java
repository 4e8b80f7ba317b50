package com.syvatro.staug.analytics;

/**
 * AnalyticsOrientation represents the app's orientation
 */

// Orientation Suffix = Portrait PortraitFlipped Landscape LandscapeFlipped
// CAPITAL CAMELCASE
public enum AnalyticsOrientation
{
	PORTRAIT			("Portrait"),
	PORTRAIT_FLIPPED	("PortraitFlipped"),
	LANDSCAPE			("Landscape"),
	LANDSCAPE_FLIPPED	("LandscapeFlipped"),
	/**
	 * OTHER's toString returns null, so callers must check before using it as text.
	 */
	OTHER	            (null);

	String _orientation;
	AnalyticsOrientation(String orientation) {
		_orientation = orientation;
	}

	@Override public String toString()
	{
		return _orientation;
	}

	/**
	 * OTHER is not flipped, so getOrientationForFolio maps it to the unflipped orientation.
	 */
	public boolean isFlipped() {
		return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
	}
}
