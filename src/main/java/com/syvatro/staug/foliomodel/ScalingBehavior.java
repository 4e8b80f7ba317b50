/*
 * Image scaling modes, each tied to a lowercase string that toString returns and fromString parses
 * back.
 */
package com.syvatro.staug.foliomodel;

public enum ScalingBehavior
{
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    private ScalingBehavior(String name)
    {
        this._name = name;
    }

    public String toString()
    {
        return _name;
    }

    public static ScalingBehavior fromString(CharSequence s)
    {
        if (s != null)
        {
            for (ScalingBehavior sb : ScalingBehavior.values())
            {
                // The CharSequence comparison is exact and case-sensitive, so "None" or null
                // throws rather than falling back to NONE.
                if (sb.toString().contentEquals(s))
                {
                    return sb;
                }
            }
        }
        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
