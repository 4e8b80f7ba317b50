/*
 * Holds the ticket string and logged-in flag parsed from a server response; each keeps its default
 * when its element is absent.
 */
package com.syvatro.staug.entitlement;

//================================================================
public class TicketResponse {
//----------------------------------------------------------------
	public String ticket = null;
	public boolean isLoggedIn = false;
}
//================================================================
