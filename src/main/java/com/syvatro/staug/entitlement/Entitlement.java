package com.syvatro.staug.entitlement;

//================================================================
/** One entitlement of the signed-in user, as the entitlement server lists it. */
public class Entitlement {
//----------------------------------------------------------------
	public String productId = null;
	/**
	 * The <source> of the entitlement, e.g. "receipt", "subscription", "integrator" or "free".
	 */
	public String type = null;
	/**
	 * Both subscriber fields stay null unless the server's entry sets them.
	 */
	public String subscriberId = null;
	public String subscriberType = null;
}
//================================================================
