/*
 * Ties an event type (click, double click or entering view) to one action, which may run on
 * another target overlay; the class serves both as a binding and as an action container.
 */
package com.syvatro.staug.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    public enum Type
    {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;

        Type(String name)
        {
            this._name = name;
        }

        public String toString()
        {
            return _name;
        }

        public static Type fromString(String typeString)
        {
            if (typeString != null)
            {
                for (Type t : values())
                {
                    // Matching is case-insensitive, so "Click" parses, while null or unmatched
                    // strings throw IllegalArgumentException.
                    if (typeString.equalsIgnoreCase(t.toString()))
                    {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    public Type type;
    public String target;               // Optional target to enact the action, may be null.
    /**
     * This can be a single action or an OverlayActionGroup, since both extend BaseOverlayAction.
     */
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type)
    {
        this.type = type;
    }
}
