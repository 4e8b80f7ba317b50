/*
 * Labels how an overlay was engaged; toString returns the lowercase label instead of the constant
 * name.
 */
package com.syvatro.staug.analytics;

public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    EngagementType(String engagementType) {
        _name = engagementType;
    }

    private String _name;

    @Override
    public String toString() {
        return _name;
    }
}
