/*
 * Page layout direction values, each mapped to a lowercase string for output and parsing.
 */
package com.syvatro.staug.foliomodel;

public enum LayoutType
{
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    LayoutType(String name)
    {
        this._name = name;
    }

    private String _name;

    @Override
    public String toString()
    {
        return this._name;
    }

    public static LayoutType fromString(String s)
    {
        if (s != null)
        {
            for (LayoutType l : values())
            {
                // Matching ignores case, so "Vertical" parses, unlike the exact matching in the
                // justification and scaling enums, while null or unknown text throws.
                if (s.equalsIgnoreCase(l.toString()))
                {
                    return l;
                }
            }
        }
        throw new IllegalArgumentException("Unknown layout");
    }

}
