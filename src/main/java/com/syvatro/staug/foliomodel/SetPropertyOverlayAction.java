/*
 * Action naming a property and the string value to set.
 */
package com.syvatro.staug.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
    public String propertyName;
    public String propertyValue;
}
