/*
 * Action holding a pause length in milliseconds, defaulting to zero.
 */
package com.syvatro.staug.foliomodel;

public final class SleepOverlayAction extends OverlayAction
{
    public int timeInMs = 0;
}
