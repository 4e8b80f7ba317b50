/*
 * Lets an overlay expose the OverlayTracker that reports its analytics events.
 */
package com.syvatro.staug.analytics.overlays;

public interface ITrackableOverlay
{
    OverlayTracker getTracker();
}
