/*
 * Tracks which of the nine window locations are enabled, as one flag per WindowLocation ordinal,
 * plus a chosen centre location. A new instance starts with every location disabled, and
 * setLocationsToInitialValues turns on each location whose enabled flag is set. The copy methods
 * fill one instance from another; the left and right variants also pick the centre from the first
 * enabled slot on that side. The slice methods then prune the flags around the centre and write
 * the covered article index range into a caller's array. Set a centre before calling any slice
 * method, because switching on a null centre throws NullPointerException.
 */
package com.syvatro.staug.folioview.controller;

public class WindowSize {
    private WindowLocation _centerLocation;
    /**
     * The array is indexed by ordinal, so it always has one slot per constant, and the loops below
     * pair index i with values()[i].
     */
    private final boolean _locations[] = new boolean[WindowLocation.values().length];

    public WindowSize() {
        setLocationsToDisabled();
    }

    public void setCenterLocation(final WindowLocation location) {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation() { return _centerLocation; }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    /**
     * Stops at the first enabled slot; returns false only when all nine flags are off.
     */
    public boolean containsEnabledWindowLocation() {
        boolean result = false;
        for (boolean areWeDoneYet : _locations) {
            if (areWeDoneYet) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Only the near and far slots on the right count here; IN_VIEW is not included.
     */
    public boolean containsEnabledRightSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()]);
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return (_locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()]);
    }

    /**
     * Copies the flags only; the centre location keeps its current value.
     */
    public void copyEnabledWindowLocations(final WindowSize sourceWindowSize) {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = sourceWindowSize.get(location);
        }
    }

    public void copyEnabledRightWindowLocations(final WindowSize sourceWindowSize) {
        // make sure center location is from the right
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    final boolean enabled = sourceWindowSize.get(location);
                    // Locations are visited in declaration order, so NEAR_RIGHT becomes the centre
                    // over FAR_RIGHT when both are enabled. If neither is enabled, the centre
                    // stays null and a later slice call throws.
                    if (enabled && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = enabled;
                    break;
                default:
                    _locations[location.ordinal()] = false;
            }
        }
    }

    public void copyEnabledLeftWindowLocations(final WindowSize sourceWindowSize) {
        // make sure center location is from the left
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    final boolean enabled = sourceWindowSize.get(location);
                    // As on the right side, NEAR_LEFT is preferred over FAR_LEFT, and the centre
                    // stays null when neither is enabled.
                    if (enabled && _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = enabled;
                    break;
                default:
                    _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * Keeps only the locations on the centre's axis. For a side centre, every slot except that
     * centre is cleared, and the centre's own flag is left as it was. For IN_VIEW, the centre and
     * the four up and down slots are forced on and the left and right slots are forced off,
     * whatever their previous values.
     */
    public void consumeVerticalSlice() {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                final int centerOrdinal = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    if (i != centerOrdinal) {// only the center-most window section can continue if we are horizontally scrolling
                        _locations[i] = false;
                    }
                }
                break;

            case IN_VIEW:
                final WindowLocation[] windowLocations = WindowLocation.values();
                for (int i = 0; i < _locations.length; i++) {
                    WindowLocation location = windowLocations[i];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[i] = true;
                            break;
                        default:
                            _locations[i] = false;
                    }
                }
                break;

            default:
                // Reached when the centre is NEAR_UP, NEAR_DOWN, FAR_UP or FAR_DOWN.
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Prunes the flags and writes the first and last covered article indices into contentRange,
     * which needs at least two entries. For a side centre, only that slot can survive, and the
     * range is the active article alone or [-1, -1] when the slot is off. For IN_VIEW, each
     * enabled vertical slot maps to activeArticleIndex plus its distance and is kept only if that
     * index lies within articleIndex to windowArticleCount inclusive.
     */
    public void unconsumeAroundVerticalSlice(final int[] contentRange, final int activeArticleIndex, final int articleIndex, final int windowArticleCount) {
        switch(_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                // article is horizontal; only the center-most window section can continue if we are horizontally scrolling
                final int centerOrdinal = _centerLocation.ordinal();

                for (int i = 0; i < _locations.length; i++) {
                    if (i == centerOrdinal) {
                        // sections that are already specified as false need to remain false
                        // first enabled section sets the initial content range
                        if (_locations[i]) { // this section is currently enabled
                            contentRange[0] = activeArticleIndex;
                            contentRange[1] = activeArticleIndex;
                        } else {
                            contentRange[0] = -1;
                            contentRange[1] = -1;
                        }
                    } else { // this is a section that we should turn OFF because of our horizontal user scroll
                        _locations[i] = false;
                    }
                }
                break;

            case IN_VIEW:
                // the content range starts at the active article and grows with each enabled vertical location

                contentRange[0] = activeArticleIndex;
                contentRange[1] = activeArticleIndex;

                final WindowLocation[] windowLocations = WindowLocation.values();

                for (int i = 0; i < _locations.length; i++) {
                    if (_locations[i]) { // only enabled locations should show up here
                        final WindowLocation location = windowLocations[i];

                        switch (location) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP:

                                // Example: with active 5, articleIndex 0 and windowArticleCount 6,
                                // FAR_DOWN gives 7 and is disabled, while NEAR_DOWN gives 6,
                                // NEAR_UP 4 and FAR_UP 3 stay enabled, so the range grows from [5,
                                // 5] to [3, 6].
                                int tempArticleIndex = activeArticleIndex + location.getDistanceFromInView();
                                // anything outside the article range should be disabled
                                _locations[i] = (_locations[i] && (tempArticleIndex >= articleIndex && tempArticleIndex <= windowArticleCount));

                                // remember those left and right folio-level boundaries of all of our enabled locations.
                                if (_locations[i]) {
                                    // The else-if is enough because the range starts at the active
                                    // index, so no value can be both below the start and above the
                                    // end.
                                    if (tempArticleIndex < contentRange[0]) {
                                        contentRange[0] = tempArticleIndex;
                                    } else if (tempArticleIndex > contentRange[1]) {
                                        contentRange[1] = tempArticleIndex;
                                    }
                                }
                                break;
                            default:
                                // Enabled left and right slots are cleared here; slots that are
                                // already off are skipped by the enclosing check.
                                _locations[i] = false;

                        }


                    }
                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }

    }

    /**
     * Horizontal counterpart of the vertical version. Each enabled side or centre slot is placed
     * relative to the current centre rather than to IN_VIEW, and out-of-range slots are disabled.
     * Enabled up and down slots are cleared, and vertical-axis centres throw.
     */
    public void unconsumeAroundHorizontalSlice(final int[] contentRange, final int activeArticleIndex, final int articleIndex, final int windowArticleCount) {
        switch(_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:

                contentRange[0] = activeArticleIndex;
                contentRange[1] = activeArticleIndex;

                final WindowLocation[] windowLocations = WindowLocation.values();

                for (int i = 0; i < _locations.length; i++) {
                    if (_locations[i]) { // only enabled locations should show up here
                        final WindowLocation location = windowLocations[i];

                        switch (location) {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW:
                                // position relative to the center location rather than to IN_VIEW
                                int tempArticleIndex = activeArticleIndex + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                                // anything outside the article range should be disabled
                                _locations[i] = (_locations[i] && (tempArticleIndex >= articleIndex && tempArticleIndex <= windowArticleCount));

                                // remember those left and right folio-level boundaries of all of our enabled locations.
                                if (_locations[i]) {
                                    // Example: with centre NEAR_RIGHT and active 5, IN_VIEW maps
                                    // to 4, NEAR_RIGHT to 5, NEAR_LEFT to 3, FAR_RIGHT to 6 and
                                    // FAR_LEFT to 2; if all are in range, the range grows from [5,
                                    // 5] to [2, 6].
                                    if (tempArticleIndex < contentRange[0]) {
                                        contentRange[0] = tempArticleIndex;
                                    } else if (tempArticleIndex > contentRange[1]) {
                                        contentRange[1] = tempArticleIndex;
                                    }
                                }


                                break;
                            default:
                                _locations[i] = false;

                        }


                    }
                }
                break;

            default:
                // Reached for the four up and down centres, which this method does not handle.
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }

    }

    /**
     * Subtracts another window: every slot enabled in the source is turned off here, slots that
     * are off in the source keep their value, and the centre is not touched.
     */
    public void disableFrom(final WindowSize sourceWindowSize) {
        for (WindowLocation location : WindowLocation.values()) {
            if (sourceWindowSize.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * Reads one flag; a null location throws NullPointerException when ordinal() is called.
     */
    public boolean get(final WindowLocation location) {
        return _locations[location.ordinal()];
    }
}
