/*
 * Describes a container event: which swipe direction (vertical or horizontal) triggers it, which
 * handler responds (scroll or change state), and whether the direction is reversed. Both nested
 * enums map to camelCase strings and parse them back only on an exact match.
 */
package com.syvatro.staug.foliomodel;

public class OverlayEvent
{
    public enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

        private String _name;

        Type(String name)
        {
            this._name = name;
        }

        public String toString()
        {
            return this._name;
        }

        public static Type fromString(String typeString)
        {
            if (typeString != null)
            {
                for (Type t : values())
                {
                    // equals is case-sensitive, so "verticalswipe" is rejected and the camelCase
                    // spelling must match exactly.
                    if (typeString.equals(t.toString()))
                    {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    public enum Handler
    {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private String _name;

        Handler(String name)
        {
            this._name = name;
        }

        public String toString()
        {
            return this._name;
        }

        public static Handler fromString(String handlerString)
        {
            if (handlerString != null)
            {
                for (Handler h : values())
                {
                    // The same exact match applies: "changeState" parses, while "changestate" and
                    // null throw.
                    if (handlerString.equals(h.toString()))
                    {
                        return h;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container event handler");
        }
    }

    public Type type;
    public Handler handler;
    /**
     * Defaults to false, while type and handler start null until set.
     */
    public boolean reverseDirection = false;
}
