/*
 * Marker action with no fields beyond inherited target and loopCount.
 */
package com.syvatro.staug.foliomodel;

public final class ResetOverlayAction extends OverlayAction
{
}
