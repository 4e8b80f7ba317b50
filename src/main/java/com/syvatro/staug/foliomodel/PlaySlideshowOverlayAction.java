/*
 * Slideshow action settings: delay (default 2000 ms), transition duration (default 0 ms),
 * direction, stop-at-end and toggle.
 */
package com.syvatro.staug.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
    public boolean stopAtEnd = false;
    public int delayInMs = 2000;
    public boolean reverseDirection = false;
    public boolean toggle = false;
    public int stateTransitionDurationInMs = 0;
}
