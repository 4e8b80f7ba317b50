/*
 * Start action with a stop-at-end flag that defaults to false.
 */
package com.syvatro.staug.foliomodel;

public final class StartOverlayAction extends OverlayAction
{
    public boolean stopAtEnd = false;
}
