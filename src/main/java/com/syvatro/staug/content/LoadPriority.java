/*
 * Orders load requests by content type, lifecycle state and sub-priority. compareTo first
 * separates TILE_BACKGROUND from every other type, then compares lifecycle state ordinals, then
 * sub-priorities, and finally content type ordinals. The getters and toString only expose the
 * three stored values.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {
    /**
     * Declaration order matters, since the ordinals are the last tie-breaker in compareTo;
     * reordering the constants changes the ordering.
     */
    public enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority loadPriority) {
        // -1 is returned for a null argument and whenever this lifecycle state's ordinal is
        // greater than the other's.
        int r = -1;

        if (loadPriority != null) {
            // Background tiles should always have the lowest priority
            if (_contentType == ContentType.TILE_BACKGROUND) {
                // If the other content is not a background tile
                if (loadPriority._contentType != ContentType.TILE_BACKGROUND) {
                    // Return the lower priority
                    return r;
                }
            } else if (loadPriority._contentType == ContentType.TILE_BACKGROUND){
                // Return the lower priority
                return 1;
            }

            // A lower state ordinal than the other's gives 1, and equal ordinals fall through to
            // the sub-priority.
            if (_lifecycleState.ordinal() <= loadPriority._lifecycleState.ordinal()) {
                if (loadPriority._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
                    // Return the lower priority
                    r = 1;
                } else {
                    // Example: 3 against 1 gives 1, while 1 against 3 leaves -1.
                    int subPriority = _subPriority - loadPriority._subPriority;

                    if (subPriority > 0) {
                        // Return the lower priority
                        r = 1;
                    } else if (subPriority >= 0) {
                        // With equal state and sub-priority, the result is the other's type
                        // ordinal minus this one's. Example: OVERLAY_VIEWPORT (0) against OVERLAY
                        // (2) gives 2, and equal types give 0.
                        r = loadPriority._contentType.ordinal() - _contentType.ordinal();
                    }
                }
            }
        }

        return r;
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
