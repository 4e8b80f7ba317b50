/*
 * Contract for saving one arbitrary object per overlay and reading it back.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.foliomodel.Overlay;

public interface IOverlayDataStore {
    void storeDataForOverlay(Overlay overlay, Object data);
    Object retrieveDataForOverlay(Overlay overlay);
}
