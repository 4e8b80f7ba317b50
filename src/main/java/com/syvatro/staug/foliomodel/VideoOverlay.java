/*
 * Holds video overlay settings as public mutable fields. By default the video plays in context,
 * shows no controls, does not autostart, hides when finished and allows pause.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay
{
    public Uri uri;
    public boolean playInContext = true;
    public boolean showControlsByDefault = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;

    public VideoOverlay(String name)
    {
        super(name);
    }
}
