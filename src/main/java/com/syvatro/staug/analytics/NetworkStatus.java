/*
 * Online or offline network state whose toString yields the lowercase label, not the constant
 * name.
 */
package com.syvatro.staug.analytics;

public enum NetworkStatus {
    ONLINE("online"),
    OFFLINE("offline");

    NetworkStatus(String status) {
        _status = status;
    }

    String _status;

    @Override
    public String toString() {
        return _status;
    }
}
