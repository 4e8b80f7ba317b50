/*
 * Contract for content that can be rescaled and given a viewport rectangle after scaling;
 * CrossfadeView passes both calls down to its children.
 */
package com.syvatro.staug.content;

import android.graphics.Rect;

public interface IScalableContent {
    public void setScalingFactor(float contentScaleOfView, float contentScaleOfViewport, Rect newMaxBounds, boolean ignoreCheck);
    public void setViewportWhenScaled(Rect key, boolean ignoreCheck);
}
