/*
 * A bindable overlay holding named states, each with its own portrait and landscape child
 * overlays, plus swipe, visibility and transition settings and a default state.
 */
package com.syvatro.staug.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    public enum SwipeBehavior
    {
        NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE;
    }

    /**
     * Each state links back to the overlay that owns it, and its child lists are final and start
     * empty.
     */
    public static class State
    {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        public State(String id, MultiStateOverlay parent)
        {
            this.id = id;
            this.parent = parent;
            this.portraitChildren = new ArrayList<Overlay>();
            this.landscapeChildren = new ArrayList<Overlay>();
        }

        public String toString()
        {
            return this.id;
        }
    }

    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;

    public boolean hiddenUntilTriggered = false;

    public boolean circularViewEnabled = false;

    public int stateTransitionDuration = 500;

    /**
     * LinkedHashMap keeps states in insertion order, and a repeated id replaces the earlier state,
     * while defaultState is set separately and starts null.
     */
    public final Map<String, State> states;

    public State defaultState;

    public MultiStateOverlay(String id)
    {
        super(id);
        this.states = new LinkedHashMap<String, State>();
    }
}
