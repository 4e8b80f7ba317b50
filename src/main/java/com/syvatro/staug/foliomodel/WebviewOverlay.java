/*
 * Holds web view overlay settings as public mutable fields. Every flag except
 * userInteractionEnabled defaults to false, and uri starts null until it is assigned.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay
{
    public Uri uri;
    public boolean hasSoftBottom = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit = false;
    public boolean isTrustedContent = false;

    public WebviewOverlay(String name)
    {
        super(name);
    }
}
