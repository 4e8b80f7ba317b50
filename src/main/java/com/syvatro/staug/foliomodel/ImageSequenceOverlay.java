/*
 * Image sequence overlay: per-orientation frame lists and playback options.
 */
package com.syvatro.staug.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    /**
     * Frame rate is a float, so fractional rates are allowed, and the default of 16 gives 62.5 ms
     * per frame.
     */
    public float framesPerSecond = 16;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public int loopCount = 0;    // 0 indicates loop repeatedly
    public boolean autoPlayStopAtLast = false;  // only applicable for unlooped autostart
    public boolean reverseImageOrder = false;

    public List<Asset> portraitAssets;
    public List<Asset> landscapeAssets;

    public ImageSequenceOverlay(String id)
    {
        super(id);
    }
}
