package com.syvatro.staug.foliomodel;

/**
 * Base for single actions that may name a target; groups extend BaseOverlayAction instead.
 */
public abstract class OverlayAction extends BaseOverlayAction
{
    public String target;         // Optional target to enact the action, may be null.
}
