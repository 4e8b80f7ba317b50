/*
 * An audio overlay model: the audio URI, auto-start settings, a background-playback flag, and
 * separate play and pause image asset lists per orientation, which start null.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
    public Uri uri;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public List<Asset> landscapePlayAssets;
    public List<Asset> landscapePauseAssets;
    public List<Asset> portraitPlayAssets;
    public List<Asset> portraitPauseAssets;
    public boolean continuePlayingInBackground = false;

    public AudioOverlay(String id)
    {
        super(id);
    }
}
