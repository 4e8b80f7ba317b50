/*
 * Who owns a touch gesture: the web view, the central detector, or not yet decided.
 */
package com.syvatro.staug.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
