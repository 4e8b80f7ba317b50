/*
 * Lays out one row of covers. It builds a fixed number of CoverViews up front and splits its width
 * evenly among them after gaps and side padding. The covers are bottom-aligned above a vertical
 * gap. onMeasure computes the shared cover width, passes it to the preview provider and measures
 * each cover. onLayout then places the covers left to right using that stored width, so it depends
 * on a measure pass having run first.
 */
package com.syvatro.staug.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.staug.R;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup {
    private List<CoverView> _coverViews;
    private Dimension _coverDimension = new Dimension(0,0);
    private int _coverWidth = 0;
    private int _numColumns;
    private FolioPreviewProvider _previewProvider;
    private final int _horizontalSpacing;
    private final int _verticalSpacing;

    private final int _paddingLeft;
    private final int _paddingRight;

    public CoverGroup(Context context, int numColumns,int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
        super(context);

        _numColumns = numColumns;
        _coverViews = new ArrayList<>(_numColumns);
        _previewProvider = previewProvider;

        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;

        // Side padding equals the horizontal spacing, so the outer margins match the gaps between
        // covers.
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;

        for(int i = 0; i < numColumns; i++) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each cover is inflated separately and added as a child, keeping _coverViews in the
            // same order as the children.
            CoverView coverView = (CoverView)inflater.inflate(R.layout.cover_view, null);
            coverView.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(coverView);
            this.addView(coverView);
        }
    }

    public CoverView getCoverView(int position) {
        return _coverViews.get(position);
    }

    public int getNumColumns() {
        return _numColumns;
    }


    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int leftEdge = _paddingLeft;
        for(int i = 0; i < _numColumns; i++) {
            CoverView coverView = getCoverView(i);
            // Covers are aligned to the bottom edge minus _verticalSpacing, so shorter covers sit
            // lower and the spacing stays below the row.
            coverView.layout(leftEdge,
                    getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing,
                    leftEdge + coverView.getMeasuredWidth(),
                    getMeasuredHeight() - _verticalSpacing);

            leftEdge += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Example: width 1000, spacing 20 and 3 columns give (1000 - 40 - 20 - 20) / 3 = 306
        // pixels each, with integer division dropping any remainder.
        _coverWidth = (widthSize - _horizontalSpacing * (_numColumns-1) - _paddingLeft - _paddingRight) / _numColumns;

        if( _coverDimension.width != _coverWidth ) {
            _previewProvider.setPortraitWidthToCache( _coverWidth );
        }

        int maxHeight = 0;
        for(int i = 0; i < _numColumns; i++) {
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // Clears the cover's cached measurement so the width set just above is applied by the
            // following measure.
            coverView.forceLayout();
            // Width is fixed and height is left unconstrained, so each cover reports its natural
            // height. The row takes the tallest of them plus _verticalSpacing.
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if( coverView.getMeasuredHeight() > maxHeight ) {
                maxHeight = coverView.getMeasuredHeight();
            }
        }

        this.setMeasuredDimension(widthSize, maxHeight + _verticalSpacing);
    }
}
