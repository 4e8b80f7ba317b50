/*
 * Lists overlay kinds keyed by the keywords used in parsed text. fromString returns the constant
 * whose keyword equals the text exactly.
 */
package com.syvatro.staug.foliomodel.parser;

public enum OverlayType
{
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    /**
     * The keyword for this constant is "360", not its name, so a lookup must use that text.
     */
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    /**
     * This keyword contains a space: "scrollable frame" matches, but "scrollableframe" does not.
     */
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    private OverlayType(String name)
    {
        this._name = name;
    }

    @Override
    public String toString()
    {
        return this._name;
    }

    /**
     * The match is case-sensitive, so "Video" throws. Null and unknown text also throw
     * IllegalArgumentException.
     */
    public static OverlayType fromString(String text)
    {
        if (text != null)
        {
            for (OverlayType type : OverlayType.values())
            {
                if (text.equals(type.toString()))
                {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
