/*
 * List adapter that shows folios as rows of a grid. Each list position is one row holding up to
 * the current column count of folios, and a CoverGroup draws that row. When the library view
 * model's changed signal fires, the adapter reads the displayable folios and swaps them in on the
 * UI thread. The owning grid view pushes in the spacing and the column count. Changing the column
 * count rebuilds the rows, because getView only reuses groups with a matching count.
 */
package com.telmevia.brochure.galapagos.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmevia.brochure.galapagos.library.model.LibraryViewModel;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.library.preview.PreviewLoadPriority;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter {

    private final Activity _activity;

    /**
     * May be null; getCount and getCoverCount then report zero.
     */
    private List<Folio> _folioList = null;

    /**
     * Starts at 1 and can only be set to a positive value, so the division in getCount never
     * divides by zero.
     */
    private int _numColumns = 1;

    private int _verticalSpacing;
    private int _horizontalSpacing;
    FolioPreviewProvider _previewProvider;

    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final Signal.Handler<Void> _changeHandler;

    public CoverAdapter(Activity activity,
                        final LibraryViewModel libraryViewModel,
                        FolioPreviewProvider previewProvider,
                        List<Folio> folioList) {
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folioList;
        // The handler can be called from whatever thread dispatches the signal; setFolioList moves
        // the work to the UI thread before it touches the list.
        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void object) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };

        libraryViewModel.getChangedSignal().add(_changeHandler);
        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public void setNumColumns(int numColumns) {
        // The column count must be positive
        if (numColumns > 0 && _numColumns != numColumns) {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the values; CoverGroups that already exist keep the spacing they were built
     * with, so this has to be called before rows are created.
     */
    public void setSpacing(int horizontal, int vertical) {
        _verticalSpacing = vertical;
        _horizontalSpacing = horizontal;
    }

    @Override
    public int getCount() {
        // Number of rows
        int rowCount = _folioList == null ? 0 : (int)Math.ceil((double)_folioList.size() / (double)_numColumns);
        return rowCount;
    }

    public int getCoverCount() {
        int count = _folioList == null ? 0 : _folioList.size();
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // We always use the same cover_group layout
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The last row's slice can be shorter than the column count: position 2 with 3 columns and
        // 7 folios gives indices 6 to 7, a single folio.
        int fromIndex = position * _numColumns;
        int toIndex = Math.min(fromIndex + _numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(fromIndex, toIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoverGroup coverGroup;
        // A recycled view is reused only when it is a CoverGroup with the current column count;
        // otherwise a new group is built with the current spacing, priority generator and preview
        // provider.
        if (convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns() == _numColumns) {
            coverGroup = (CoverGroup)convertView;
        } else {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing,
                    _loadPriorityGenerator, _previewProvider);
        }

        for (int i = 0; i < _numColumns; i++) {
            int folioListIndex = position * _numColumns + i;
            CoverView coverView = coverGroup.getCoverView(i);
            // Slots past the end of the list in the last row get a null folio, so a recycled cover
            // does not keep showing a previous folio.
            if (folioListIndex < _folioList.size()) {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioListIndex));
            } else {
                coverView.setFolio(null);
            }
        }

        return coverGroup;
    }

    private void setFolioList(final List<Folio> folioList) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list is ignored and an equal list skips the refresh. The check runs on
                // the UI thread, the same thread on which getView reads _folioList.
                if (folioList != null && !folioList.equals(_folioList)) {
                    _folioList = folioList;
                    notifyDataSetChanged();
                }
            }
        });
    }
}
