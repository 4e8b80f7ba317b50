package com.syvatro.staug.analytics;

import com.syvatro.staug.model.Folio;

/**
 * PurchaseType enum describes the types of purchases that can occur in the app
 *
 */
public enum PurchaseType {
	/**
	 * The first value is the tracking string returned by toString; the second is the viewer's
	 * notation matched by getPurchaseType. UNKNOWN carries null for both.
	 */
	SINGLE("single", "receipt"),					// folio purchases
	SUBSCRIPTION("subscription", "subscription"),   // subscriptions
	FREE("free", "free"),                     		// free folio "purchases"
	EXTERNAL("external", "integrator"),         	// folios added via integration
	PROMOTION("promotion", "promotion"),         	// promotional purchases
	OTHER("other", "other"),                     	// any other purchase type
	UNKNOWN(null, null);               				// purchase type could not be determined

	//
	// member variables
	//
	String _purchaseType;   					// the value of the enum for tracking purposes
	String _viewerPurchaseTypeNotation; 		// the viewer's notation for this purchase type


	//
	// private constructor
	//

	private PurchaseType(String purchaseType, String viewerPurchaseType) {
		_purchaseType = purchaseType;
		_viewerPurchaseTypeNotation = viewerPurchaseType;
	}


	//
	// public methods
	//

	/*
	 * toString Method - implements expected toString method
	 * for this class
	 * 
	 * @see java.lang.Enum#toString()
	 */
	public String toString() {
		return _purchaseType;
	}

	/*
	 * getViewerPurchaseTypeNotation method - returns the viewer representation of this enum
	 */
	public String getViewerPurchaseTypeNotation() {
		return _viewerPurchaseTypeNotation;
	}

	/**
	 * calculateDownloadEntitlementType method - entitlements for free folios needs to be computed separately. If
	 * the issue is marked free, then it's a free entitlement, otherwise determine the purchase type based on 
	 * the folio's entitlement property.
	 */
	public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
		// A free folio always reports FREE, whatever its entitlement type says. The folio must not
		// be null.
		return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
	}

	/**
	 * getPurchaseType method - translates the viewer's purchase type notation to supported analytic values
	 */
	public static PurchaseType getPurchaseType(String viewerPurchaseType) {
		PurchaseType[] types = values();
		for (PurchaseType type : types) {
			// UNKNOWN is skipped because its notation is null, and calling equals on it would
			// throw. A null or unmatched notation falls through to UNKNOWN.
			if (type != UNKNOWN && type.getViewerPurchaseTypeNotation().equals(viewerPurchaseType)) {
				return type;
			}
		}
		
		return UNKNOWN;
	}

	/**
	 * fromString() method - used to parse a PurchaseType from a string
	 * 
	 * @param str   - string representing PurchaseType
	 * @return      - the PurchaseType or NULL if it is not found.
	 */
	public static PurchaseType fromString(String str) {
		str = str.trim();
		if (str != null) {
			for (PurchaseType entType : PurchaseType.values()) {
				// Matching ignores case, so "Single" gives SINGLE. UNKNOWN's toString is null,
				// which equalsIgnoreCase never matches, so UNKNOWN is never returned; an unmatched
				// string gives null.
				if (str.equalsIgnoreCase(entType.toString())) {
					return entType;
				}
			}
		}
		return null;
	}
}
