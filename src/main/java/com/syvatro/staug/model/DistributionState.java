package com.syvatro.staug.model;

/**
 * Different distribution states that content may occupy
 */
public enum DistributionState {
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production");
	
	private String _name;
	
	private DistributionState(String name) {
		this._name = name;
	}
	
	/**
	 * The string representation of the state
	 */
	public String toString() {
		// This lowercase name is what fromString matches, so changing it changes which strings
		// parse.
		return this._name;
	}
	
	/**
	 * Used for converting from the string representation to the enum state
	 * @param state The state as a String representation of the state
	 * @return The enum rendering of the state
	 */
	public static DistributionState fromString(String state) {
		// Matching ignores case, so "Test" gives TEST. A null or unknown string throws and never
		// returns null.
		if (state != null) {
			for (DistributionState ds : DistributionState.values()) {
				if (state.equalsIgnoreCase(ds.toString()))
					return ds;
			}
		}
		
		throw new IllegalArgumentException("Unknown state");
	}
}
