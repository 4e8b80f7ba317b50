/*
 * Lets an object report whether it should act as visible.
 */
package com.syvatro.staug.folioview.gesture;

@SuppressWarnings("class-visibility")
public interface VisibilityOverrider
{
    boolean actingVisible();
}
