package com.syvatro.staug.foliomodel;

import android.net.Uri;

/**
 * Base asset model pairing a URI, asserted non-null, with an unchecked size.
 */
public abstract class Asset
{
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size)
    {
        assert uri != null;
        this.uri = uri;
        this.size = size;
    }
}
