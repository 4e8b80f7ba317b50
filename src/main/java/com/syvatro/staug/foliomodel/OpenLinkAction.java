/*
 * Action model for opening a URI, with a flag for asking confirmation first; both values come from
 * the constructor.
 */
package com.syvatro.staug.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction
{
    public Uri uri = null;
    public boolean requestConfirmation = false;

    public OpenLinkAction(Uri uri, boolean requestConfirmation)
    {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
    }
}
