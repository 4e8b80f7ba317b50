package com.syvatro.staug.content.delegates;

import com.syvatro.staug.content.IContent;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.signal.Signal;

/**
 * Lifecycle of a piece of content as the reader moves through the folio: where it is relative to
 * the screen, whether it has focus, how ready it is to display, and what keeps it hidden.
 */
public interface IContentLifecycle {

    /**
     * Declared from least to most ready; callers compare ordinals.
     */
    public enum ReadyState {
        /**
         * Inserting or reordering constants changes every ordinal comparison made on them.
         */
        NONE,
        PARTIAL,
        FULL
    }

    /**
     * Declared from furthest to closest, so a larger ordinal is closer to the screen (IN_VIEW is
     * the largest). Callers test "ordinal() < NEAR.ordinal()" for content that dropped out of the
     * near window, and LoadPriority ranks the larger ordinal as more urgent.
     */
    public enum LifecycleState {
        /**
         * EXIT_FAR sorts below OUTSIDE, so it ranks as the least urgent state.
         */
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    public void onInView();

    public void onNear(int distance, WindowLocation location);

    public void onFar(int distance, WindowLocation location);

    public void onOutside();

    public void onExitFar();

    /**
     * Focus is kept apart from the lifecycle state; the default delegate sets it in any state.
     */
    public void onFocus();

    public void onUnfocus();

    public boolean isFocused();

    public LifecycleState getLifecycleState();

    public ReadyState getReadyState();

    /**
     * Dispatches the content to every ready handler when the state changes.
     */
    public void setReadyState(ReadyState readyState);

    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Hides the content while at least one blocker is held.
     *
     * @return true if the blocker was added
     */
    public boolean addVisibilityBlocker(Object blocker);

    /**
     * @return true if removing this blocker left none, so the content became visible
     */
    public boolean removeVisibilityBlocker(Object blocker);
}
