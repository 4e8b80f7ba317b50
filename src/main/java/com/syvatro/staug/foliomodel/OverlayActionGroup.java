/*
 * Groups actions to run as a sequence or in parallel; because a group is itself a
 * BaseOverlayAction, it can nest inside another group or a binding.
 */
package com.syvatro.staug.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    public enum Type
    {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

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
                    // Matching is exact and case-sensitive, unlike the event binding type, and
                    // null or unknown text throws.
                    if (typeString.equals(t.toString()))
                    {
                        return t;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown group type");
        }
    }

    /**
     * The constructor leaves this null, so callers must assign the list.
     */
    public List<BaseOverlayAction> actions;
    public Type type;

    public OverlayActionGroup(Type type)
    {
        this.type = type;
    }
}
