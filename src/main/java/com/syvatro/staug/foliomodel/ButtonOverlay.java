/*
 * A bindable button model with one image asset per visual state (normal, selected, down, disabled)
 * for each orientation, plus a state transition duration that defaults to 500.
 */
package com.syvatro.staug.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
    public Asset portraitNormalAsset;
    public Asset landscapeNormalAsset;

    public Asset portraitSelectedAsset;
    public Asset landscapeSelectedAsset;

    public Asset portraitDownAsset;
    public Asset landscapeDownAsset;

    public Asset portraitDisabledAsset;
    public Asset landscapeDisabledAsset;

    public int stateTransitionDuration = 500;

    public ButtonOverlay(String id)
    {
        super(id);
    }
}
