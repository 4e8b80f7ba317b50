/*
 * Describes a slideshow overlay: per-orientation ordered maps from keys to assets, playback
 * settings, and per-orientation layouts. All fields are public and mutable. The asset maps and
 * layouts start null.
 */
package com.syvatro.staug.foliomodel.parser;

import android.graphics.Rect;

import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{
    /**
     * LinkedHashMap keeps insertion order, so the images iterate in the order they were added.
     */
    public LinkedHashMap<String, Asset> portraitAssets;
    public LinkedHashMap<String, Asset> landscapeAssets;
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0;
    public int loopCount = -1;
    public float autoTransitionDuration = 2;
    public boolean autoPlayStopAtLast = false;
    
    /**
     * Each button names its default, selected and target ids, and holds its bounds and a
     * stopEnabled flag.
     */
    static final class Button
    {
        public String defaultId;
        public String selectedId;
        public String targetId;
        public Rect bounds;
        public boolean stopEnabled;
    }

    /**
     * Pairs the button list with the rectangle where slides are displayed; both start null.
     */
    static final class Layout
    {
        public List<Button> buttons;
        public Rect displayBounds;
    }

    public Layout portraitLayout;
    public Layout landscapeLayout;

    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;

    public SlideshowOverlay(String name)
    {
        super(name);
    }
}
