package com.syvatro.staug.analytics;

/**
 * ViewerType - enum describes whether the viewer build is
 *              development or distribution
 *
 */
public enum ViewerType {
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution");

	String _type;

	private ViewerType(String type) {
		_type = type;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the report label "Development" or "Distribution", not the constant name.
		return _type;
	}
}
