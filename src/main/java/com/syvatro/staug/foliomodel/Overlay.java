package com.syvatro.staug.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
    public String contentDescriptionForAutomation;
    public String id;    // A unique identifier for the overlay. NOTE: this must be unique *within* the article bundle.
    /**
     * Both bounds start null; nothing here sets them.
     */
    public Rect portraitBounds;
    public Rect landscapeBounds;

    protected Overlay(String id)
    {
        this.id = id;
    }
}
