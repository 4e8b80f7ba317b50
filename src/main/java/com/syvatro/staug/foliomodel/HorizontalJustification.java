/*
 * Horizontal alignment values, each tied to a lowercase string that toString returns and
 * fromString parses back.
 */
package com.syvatro.staug.foliomodel;

public enum HorizontalJustification
{
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    private HorizontalJustification(String name)
    {
        this._name = name;
    }

    public String toString()
    {
        return _name;
    }

    public static HorizontalJustification fromString(CharSequence s)
    {
        if (s != null)
        {
            for (HorizontalJustification hj : HorizontalJustification.values())
            {
                // contentEquals compares against any CharSequence exactly, case included, so
                // "Left" or null falls through and throws below.
                if (hj.toString().contentEquals(s))
                {
                    return hj;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }
}
