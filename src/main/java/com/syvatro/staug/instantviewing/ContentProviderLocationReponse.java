/*
 * Holds an instant-viewable flag and a folio location, and recomputes an asset base each time the
 * location is set.
 */
package com.syvatro.staug.instantviewing;

public class ContentProviderLocationReponse {
	private boolean _isInstantViewable = false;
	private String _folioLocation;
	private String _assetBase; 

	public void setInstantViewable(boolean value) {
		_isInstantViewable = value;
	}

	public boolean getInstantViewable() {
		return _isInstantViewable;
	}

	public void setFolioLocation(String location) {
		_folioLocation = location;
		calcAssetBase();
	}

	public String getAssetBase() {
		return _assetBase;
	}
	
	private void calcAssetBase() {
		// The base is the location minus its last "/" segment: "a/b/c.xml" splits into [a, b,
		// c.xml] and joins back to "a/b", and a null location throws here.
		String[] parts = _folioLocation.split("/");
		String result = "";
		int len = parts.length;
		for (int ii = 0; ii< len-1; ii++) {
			result += parts[ii];

			if (ii < len - 2)
				result += "/";
		}
		_assetBase = result;		
	}
}
