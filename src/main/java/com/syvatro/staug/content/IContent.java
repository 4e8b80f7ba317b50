package com.syvatro.staug.content;

import android.view.View;

import com.syvatro.staug.content.delegates.IContentLifecycle;

/**
 * A displayable unit of a page that exposes its view and a lifecycle delegate for readiness and
 * visibility.
 */
public interface IContent {
    public View getView();
    /**
     * Returns false when the content does not apply the layer type.
     */
    public boolean setLayerType(int layerType);
    public IContentLifecycle getLifecycleDelegate();

    /**
     * An estimated figure for the memory size of this view
     *
     * @param state the lifecycle state to estimate the memory size for
     * @return estimated memory size
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state);
}
