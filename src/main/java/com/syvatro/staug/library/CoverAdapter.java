/*
 * Feeds a list-style view with rows of folio covers. Each adapter position is one row of up to
 * _numColumns folios, and getView fills a CoverGroup with one CoverView per column. The folio list
 * is replaced whenever the view model's changed signal fires. Filtering only asks the view model
 * to recompute its displayable folios, and the result comes back through that same signal. Column
 * count and spacing are set from outside before rows are built.
 */
package com.syvatro.staug.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.syvatro.staug.library.model.LibraryViewModel;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.library.preview.PreviewLoadPriority;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable {
    private final Activity _activity;
    private List<Folio> _folioList = null;
    private final Signal.Handler<Void> _changeHandler;
    private LibraryViewModel _libraryViewModel;
    private CoverFilter _coverFilter = null;
    private int _numColumns = 1;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    FolioPreviewProvider _previewProvider;

    private int _verticalSpacing;
    private int _horizontalSpacing;

    public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> list) {
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = list;
        _libraryViewModel = libraryViewModel;
        // Added to the view model's changed signal in the constructor, so from then on the view
        // model holds a reference to this adapter's handler.
        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void arg) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        _libraryViewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(int numColumns) {
        // Zero, negative or unchanged counts are ignored, so repeated measure passes at the same
        // width do not refresh every row.
        if (numColumns > 0 && _numColumns != numColumns) {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    public void setSpacing(int left, int top) {
        _verticalSpacing = top;
        _horizontalSpacing = left;
    }

    @Override
    public int getCount() {
        // Row count rounds up so a partial last row still counts: 7 folios in 3 columns give
        // ceil(2.33) = 3 rows.
        return (int)(_folioList == null ? 0 : Math.ceil(_folioList.size() / (double)_numColumns));
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int position)
    {
        // Position 2 with 3 columns and 7 folios gives lowerBound 6 and higherBound min(9, 7) = 7,
        // so the row's sublist holds one folio.
        int lowerBound = position * _numColumns;
        int higherBound = Math.min(lowerBound+_numColumns, _folioList.size());

        return _folioList == null ? null : _folioList.subList(lowerBound, higherBound);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoverGroup coverGroup;
        // Check if we need to create a new coverview
        if( !(convertView instanceof CoverGroup) || ((CoverGroup)convertView).getNumColumns() != _numColumns) {
            // A recycled view is reused only when its column count matches, because a CoverGroup's
            // number of CoverViews is fixed when it is built.
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        } else {
            coverGroup = (CoverGroup) convertView;
        }

        for(int i = 0; i < _numColumns; i++) {
            // Grab the folio at this position
            int folioIndex = _numColumns * position + i;

            // Folios are read row by row: row 1 with 3 columns covers indices 3, 4 and 5.
            CoverView coverView = coverGroup.getCoverView(i);

            if(folioIndex < _folioList.size()) {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioIndex));
            } else {
                // Slots past the end of the list get null, so a reused group does not keep covers
                // from an earlier row in its trailing columns.
                coverView.setFolio(null);
            }
        }

        return coverGroup;
    }

    @Override
    public Filter getFilter() {
        if (_coverFilter == null)
            _coverFilter = new CoverFilter();

        return _coverFilter;
    }

    private void setFolioList(final List<Folio> newList) {
        // The swap and notifyDataSetChanged run on the UI thread. A null list, or one equal to the
        // current list, is ignored, which avoids needless refreshes.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( newList != null && !newList.equals(_folioList) ) {
                    _folioList = newList;
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Produces no results, and publishResults does nothing. The new list reaches the adapter only
     * through the view model's changed signal and setFolioList.
     */
    private class CoverFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter calls this on its own worker thread, so the view model's update starts off
            // the UI thread.
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }
}
