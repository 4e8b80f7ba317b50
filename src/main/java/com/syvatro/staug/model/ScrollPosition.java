package com.syvatro.staug.model;

import java.io.Serializable;

/**
 * Where a folio (indices are articles) or an article (indices are tiles) is scrolled to: the pixel
 * offset along the scroll axis, the first and last visible index and the index in focus. Stored
 * serialized with its folio or article. The options tell listeners how to treat the change; they
 * are not part of equality.
 */
public class ScrollPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions {
		NONE,
		FORCE_LIFECYCLE_UPDATE,
		FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	/**
	 * One shared instance, so options set on it are seen by every holder of BEGINNING.
	 */
	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _pixelOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	/**
	 * Mutable and left out of equals and hashCode, so two positions at the same place compare
	 * equal whatever their options.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	public void setOptions(ScrollPositionOptions options) {
		_options = options;
	}

	/**
	 * True when both positions show the same range of indices, whatever their offsets.
	 */
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		// Ignores the pixel offset and the focus index; a null position never matches.
		return (other != null) && (_firstIndex == other._firstIndex) && (_lastIndex == other._lastIndex);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition other = (ScrollPosition) obj;
		return (_pixelOffset == other._pixelOffset) && (_firstIndex == other._firstIndex)
				&& (_lastIndex == other._lastIndex) && (_focusIndex == other._focusIndex);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal positions hash alike; the options stay
		// out.
		int result = _pixelOffset;
		result = 31 * result + _firstIndex;
		result = 31 * result + _lastIndex;
		result = 31 * result + _focusIndex;
		return result;
	}

	@Override
	public String toString() {
		return "[ScrollPosition offset=" + _pixelOffset + " first=" + _firstIndex + " last=" + _lastIndex + " focus=" + _focusIndex + " " + _options + "]";
	}
}
