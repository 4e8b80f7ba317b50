package com.syvatro.staug.entitlement;

import java.util.List;

//================================================================
/** Entitlements response hold all the ticket and entitlement information. */
public class EntitlementsResponse {
//----------------------------------------------------------------
	public TicketResponse ticketResponse = null;
	/**
	 * Null when the response has no <entitlements> element.
	 */
	public List<Entitlement> entitlements = null;
}
//================================================================
