/*
 * Maps the three vertical justification keywords to enum constants, matching the exact text of
 * each constant's toString value.
 */
package com.syvatro.staug.foliomodel;

public enum VerticalJustification
{
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    private String _name;

    private VerticalJustification(String name)
    {
        this._name = name;
    }

    @Override
    public String toString()
    {
        return this._name;
    }

    /**
     * Matching is exact and case-sensitive, so "Top" or "middle" does not match. Null or unmatched
     * input throws IllegalArgumentException instead of returning a default.
     */
    public static VerticalJustification fromString(CharSequence justification)
    {
        if (justification != null)
        {
            for (VerticalJustification type : VerticalJustification.values())
            {
                // contentEquals compares by characters, so a StringBuilder or other CharSequence
                // matches the same as a String.
                if (type.toString().contentEquals(justification))
                {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }
}
