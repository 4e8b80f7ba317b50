/*
 * An overlay action carrying a direction flag, set at construction, and a stop-at-end flag that
 * defaults to false.
 */
package com.syvatro.staug.foliomodel;

public final class NextStateOverlayAction extends OverlayAction
{
    public boolean isForwardDirection;
    public boolean stopAtEnd = false;

    public NextStateOverlayAction(boolean isForwardDirection)
    {
        this.isForwardDirection = isForwardDirection;
    }
}
