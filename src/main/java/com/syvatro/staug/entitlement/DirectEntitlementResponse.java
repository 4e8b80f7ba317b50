package com.syvatro.staug.entitlement;

//================================================================
/** Result of the direct-entitlement sign-in: the HTTP status and the user's auth token. */
public class DirectEntitlementResponse {
//----------------------------------------------------------------
	public int httpResponseCode = 0;
	/**
	 * Null when the server sent no token.
	 */
	public String token = null;
}
//================================================================
