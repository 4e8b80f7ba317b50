/*
 * An overlay action carrying the name of a state to change to.
 */
package com.syvatro.staug.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
    public String state;
}
