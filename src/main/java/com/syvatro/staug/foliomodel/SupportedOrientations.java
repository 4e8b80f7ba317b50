/*
 * Orientation support values mapped to strings such as "always" and "never", with case-insensitive
 * parsing and a helper that intersects two supports.
 */
package com.syvatro.staug.foliomodel;

public enum SupportedOrientations
{
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    SupportedOrientations(String name)
    {
        this._name = name;
    }

    private String _name;

    @Override
    public String toString()
    {
        return this._name;
    }

    public static SupportedOrientations fromString(String s)
    {
        if (s != null)
        {
            for (SupportedOrientations o : values())
            {
                if (s.equalsIgnoreCase(o.toString()))
                {
                    return o;
                }
            }
        }
        throw new IllegalArgumentException("Unknown orientation");
    }

    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations a, SupportedOrientations b)
    {
        SupportedOrientations lcsprot = NONE;
        // Null counts as NONE, so if either side is null or NONE the result is NONE.
        if (a != null && a != NONE && b != null && b!= NONE)
        {
            // BOTH defers to the other side, so BOTH with LANDSCAPE_ONLY gives LANDSCAPE_ONLY,
            // while LANDSCAPE_ONLY with PORTRAIT_ONLY falls to the last branch and gives NONE.
            if (a == BOTH)
            {
                lcsprot = b;
            }
            else if (b == BOTH)
            {
                lcsprot = a;
            }
            else if (a == b)
            {
                lcsprot = a;
            }
            else
            {
                lcsprot = NONE;
            }
        }

        return lcsprot;
    }
}
