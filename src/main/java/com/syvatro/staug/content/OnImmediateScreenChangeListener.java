/*
 * Two no-argument callbacks, one for entering and one for exiting the immediate screen.
 */
package com.syvatro.staug.content;

public interface OnImmediateScreenChangeListener {
    public void onImmediateScreenEnter();
    public void onImmediateScreenExit();
}
