package com.syvatro.staug.foliomodel;

/**
 * Pure data holder; all fields are null until set.
 */
public class MatchOverlayBinding implements IOverlayBinding
{
    public String target;           // Target overlay which will set the property.
    public String attributeToMatch; // Attribute to match, must be a Named Attribute of the originating overlay.
    public String valueToMatch;
    public String attributeToSet;   // Attribute of the target to set.
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
