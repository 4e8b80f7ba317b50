/*
 * Keeps the preview provider's memory and disk caching sets in step with the visible range of a
 * CoverGridView. Scroll callbacks and layout changes both go through updateCachingWindows, which
 * turns the visible positions into index windows, gathers the folio lists held at each grid
 * position and hands them to FolioPreviewProvider. The two last-update positions are the only
 * state and decide when each window is rebuilt. The constructor registers only the layout
 * listener, so scroll updates arrive only once this object is set as the grid's scroll listener.
 */
package com.syvatro.staug.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages two image cache tiers for previews based on what's visible in the CoverGridView at the moment.
 * The outer window is backed to disk and maintains a larger range for scrolling use cases.
 * The inner window is backed to memory and holds a smaller range.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {
	private static final int OUTER_WINDOW_HALF_SIZE = 500;
	/**
	 * The disk window is rebuilt only after the first visible item moves 250 or more positions,
	 * which still leaves at least 250 cached positions beyond the view.
	 */
	private static final int OUTER_WINDOW_UPDATE_THRESHOLD = OUTER_WINDOW_HALF_SIZE / 2;
	
	private static final Orientation HIGH_PRIORITY_PRESPEND_ORIENTATION = Orientation.PORTRAIT;
	
	private static final int INNER_WINDOW_PREBOUND_SIZE = 8;
	private static final int INNER_WINDOW_POSTBOUND_SIZE = 8;
	
	private int _lastMemoryUpdatePosition = -1;
	private int _lastDiskUpdatePosition = -1;
	
	private final CoverGridView _view;
	private final FolioPreviewProvider _previewProvider;
	
	public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider provider) {
		_previewProvider = provider;
		_previewProvider.setHighPriorityPrefetchingOrientation(HIGH_PRIORITY_PRESPEND_ORIENTATION);

		_view = view;
		_view.addOnLayoutChangeListener(this);
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty grid or an empty visible range leaves both windows and both last-update
		// positions unchanged.
		if (visibleItemCount <= 0 || totalItemCount <= 0) {
			return;
		}
		
		if (_lastMemoryUpdatePosition != firstVisibleItem) {
			final int startIndex = Math.max(0, firstVisibleItem - INNER_WINDOW_PREBOUND_SIZE);
			// Example: first visible 20, 6 visible and 100 items gives start 12 and end min(99,
			// 33) = 33, which is 22 positions. A first visible of 3 clamps start to 0.
			final int endIndex = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + INNER_WINDOW_POSTBOUND_SIZE));

			final List window = new ArrayList(endIndex - startIndex + 1);
			for (int index = startIndex; index <= endIndex; ++index) {
				// Each grid position holds a list of folios, so the window is flattened, and a
				// null position adds nothing.
				final List items = (List) _view.getItemAtPosition(index);
				if (items != null) {
					window.addAll(items);
				}
			}

			_previewProvider.setFoliosToCacheInMemory(window);
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", startIndex, endIndex);

			_lastMemoryUpdatePosition = firstVisibleItem;
		}
		
		// A value of -1 means no disk window has been built yet, so the first update always builds
		// one.
		if (_lastDiskUpdatePosition == -1 ||
			Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= OUTER_WINDOW_UPDATE_THRESHOLD) {

			final int startIndex = Math.max(0, firstVisibleItem - OUTER_WINDOW_HALF_SIZE);
			final int endIndex = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + OUTER_WINDOW_HALF_SIZE));

			final List window = new ArrayList(endIndex - startIndex + 1);
			for (int index = startIndex; index <= endIndex; ++index) {
				final List items = (List) _view.getItemAtPosition(index);
				if (items != null) {
					window.addAll(items);
				}
			}

			_previewProvider.setFoliosToCacheOnDisk(window);
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", startIndex, endIndex);

			_lastDiskUpdatePosition = firstVisibleItem;
		}
	}
	
	// Forces both cache windows to be recomputed on the next update
	private void invalidateCurrentCachingWindow() {
		_lastDiskUpdatePosition = -1;
		_lastMemoryUpdatePosition = -1;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// With first 4 and last 9 this gives 5; a layout with a single visible position gives 0
		// and no update.
		int visibleCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition();
		if (visibleCount > 0) {
			invalidateCurrentCachingWindow();
			// Invalidating first makes both windows rebuild even when the first visible position
			// did not move.
			updateCachingWindows(_view.getFirstVisiblePosition(), visibleCount, _view.getAdapter().getCount());
		}
	}
}
