package com.syvatro.staug.foliomodel;

/**
 * Common base for single actions and action groups, both of which can loop.
 */
public abstract class BaseOverlayAction
{
    public int loopCount = 1;      // 0 means loop repeatedly until unloaded
}
