/*
 * Two screen orientations whose toString returns a capitalised display name.
 */
package com.syvatro.staug.model;

public enum Orientation {
	PORTRAIT ("Portrait"),
	LANDSCAPE ("Landscape");
	
	
	Orientation(String orientation) {
		this._orientation = orientation;
	}
	
	@Override
	public String toString() {
		return this._orientation;
	}
	
	String _orientation;

}
