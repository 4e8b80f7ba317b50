/*
 * Link overlay model: target URI and description, flags for confirmation and in-app opening, and
 * up and down state image URIs.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public String uriDescription;
    public Uri uri;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    public HyperlinkOverlay(String id)
    {
        super(id);
    }
}
