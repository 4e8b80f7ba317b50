/*
 * Receives touch events reported by page scripts, and says whether the web view can scroll for a
 * given pointer position and movement delta.
 */
package com.syvatro.staug.webview;

public interface JavascriptEventHandler {
    void onJSEvent(String type,
                   int pointerX,
                   int pointerY,
                   int deltaX,
                   int deltaY,
                   boolean eventConsumed);

    boolean canScroll(int pointerX,
                      int pointerY,
                      int deltaX,
                      int deltaY);
}
