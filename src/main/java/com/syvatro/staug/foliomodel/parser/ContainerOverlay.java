/*
 * Describes a container overlay: a bindable overlay with separate portrait and landscape child
 * lists, named states and a list of events. Layout and display options are public mutable fields
 * with defaults. Each state name maps to a set of strings, kept in insertion order. defaultState
 * stays null until it is assigned.
 */
package com.syvatro.staug.foliomodel.parser;

import com.syvatro.staug.foliomodel.BindableOverlay;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{
    /**
     * Chooses how children are laid out. Only "none" and "snap" are accepted.
     */
    enum LayoutPolicy
    {
        NONE("none"),
        SNAP("snap");

        private String _name;

        private LayoutPolicy(String name)
        {
            this._name = name;
        }

        @Override
        public String toString()
        {
            return this._name;
        }

        /**
         * The match is exact and case-sensitive, so "Snap" fails. Null or any other text throws
         * IllegalArgumentException.
         */
        public static LayoutPolicy fromString(CharSequence layoutPolicy)
        {
            if (layoutPolicy != null)
            {
                for (LayoutPolicy layout : LayoutPolicy.values())
                {
                    if (layout.toString().contentEquals(layoutPolicy))
                    {
                        return layout;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;

    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;

    /**
     * Both child lists are final and start empty, so callers add children to these lists instead
     * of replacing them.
     */
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
    /**
     * LinkedHashMap keeps states in the order they were put, so iterating it follows that order.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    /**
     * Starts null; this class does not tie the value to any key of overlayStates.
     */
    public String defaultState;

    public ContainerOverlay(String name)
    {
        super(name);
    }
}
