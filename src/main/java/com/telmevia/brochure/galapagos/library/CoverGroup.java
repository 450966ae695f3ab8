/*
 * View group that draws one row of the grid, with one inflated CoverView child per column created
 * in the constructor. onMeasure subtracts the gaps and the side padding from the width and splits
 * the rest into equal cover widths. It then measures each cover at exactly that width and sizes
 * itself to the tallest cover plus the vertical spacing. onLayout places the covers left to right,
 * stepping by cover width plus gap, bottom-aligned above a margin of the vertical spacing. The
 * adapter fills the covers through getCoverView; the column count is fixed for the life of a
 * group.
 */
package com.telmevia.brochure.galapagos.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup {

    /**
     * Indexed by column; getCoverView throws for an index at or above the column count.
     */
    private List<CoverView> _coverViews;
    private FolioPreviewProvider _previewProvider;
    private Dimension _coverDimension = new Dimension(0,0);
    private final int _horizontalSpacing;
    private final int _verticalSpacing;

    private int _coverWidth = 0;
    private int _numColumns = 0;
    private final int _paddingLeft;
    private final int _paddingRight;

    public CoverGroup(Context context,
                      int numColumns,
                      int horizontalSpacing,
                      int verticalSpacing,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator previewLoadPriorityGenerator,
                      FolioPreviewProvider previewProvider
    ) {
        super(context);
        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        // Side padding equals the horizontal gap, so the outer margins match the space between
        // covers.
        _paddingLeft = _horizontalSpacing;
        _paddingRight = _horizontalSpacing;

        for (int i = 0; i < numColumns; i++) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and then added by hand; the cover's size comes from the
            // exact measure spec in onMeasure.
            CoverView cover = (CoverView)inflater.inflate(R.layout.view_cover, null);

            cover.setLoadPriorityGenerator(previewLoadPriorityGenerator);

            _coverViews.add(cover);
            // Add cover as childView of this viewGroup
            this.addView(cover);
        }
    }

    public CoverView getCoverView(int index) {
        return _coverViews.get(index);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = _paddingLeft;
        // Only layout the number of cover views in this group
        for (int i = 0; i < _numColumns; i++) {
            CoverView cover = getCoverView(i);

            // Each cover's bottom sits _verticalSpacing above the group's bottom, so shorter
            // covers line up along the bottom and the spacing falls below the row.
            int top = getMeasuredHeight() - cover.getMeasuredHeight() - _verticalSpacing;
            int left = x;
            int right = left + cover.getMeasuredWidth();
            int bottom = getMeasuredHeight() - _verticalSpacing;
            cover.layout(left, top, right, bottom);

            // Steps by _coverWidth rather than the cover's measured width; the two match because
            // each cover is measured EXACTLY at _coverWidth.
            x += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Spread the available width among the child coverViews
        //            width of all the remaining spaces
        //                      |                   ____total left and right padding
        //                      v                  |
        _coverWidth = (desiredWidth - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;


        if (_coverDimension.width != _coverWidth) {
            // Cache previews at the new cover width
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }
        // Measure each cover
        int maxHeight = 0;
        for (int i = 0; i < _numColumns; i++) {
            CoverView cover = getCoverView(i);
            cover.setCoverWidth(_coverWidth);
            // forceLayout makes the cover measure again even when the spec equals its last one,
            // since setCoverWidth may have changed its content.
            cover.forceLayout();
            // Height is unspecified, so each cover takes its natural height at that width.
            cover.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (cover.getMeasuredHeight() > maxHeight) {
                maxHeight = cover.getMeasuredHeight();
            }
        }

        // Always tell the parent they can have all the desired width
        setMeasuredDimension(desiredWidth, _verticalSpacing + maxHeight);
    }
}
