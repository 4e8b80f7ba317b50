/*
 * Gives subclasses a final, initially empty binding list that can be filled but not replaced.
 */
package com.syvatro.staug.foliomodel;

import java.util.ArrayList;
import java.util.List;

// Overlays that support bindings.
public abstract class BindableOverlay extends Overlay
{
    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    public BindableOverlay(String id)
    {
        super(id);
    }
}
