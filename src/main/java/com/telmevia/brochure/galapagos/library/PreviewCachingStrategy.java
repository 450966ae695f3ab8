package com.telmevia.brochure.galapagos.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Given scroll and layout events in a CoverGridView, PreviewCachingStrategy manages a two layer
 * (memory and disk) caching window and tells the preview provider which folios to keep cached
 * in each layer. The memory window follows the visible rows closely; the disk window is much
 * wider and is only recalculated after a larger scroll.
 */
public class PreviewCachingStrategy extends DataSetObserver implements AbsListView.OnScrollListener, View.OnLayoutChangeListener
{
	// Number of rows cached in memory above and below the visible rows.
	static final int NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION = 8; 
	
	// Minimum scroll distance, in rows, from the last on-disk update before the
	// on-disk window is recalculated.
	static final int DISK_UPDATE_THRESHOLD = 250; 
	
	// Number of rows cached on disk above and below the visible rows.
	static final int NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION = 500;   	
	
	// The provider that is told which folios to cache in memory and on disk.
	private final FolioPreviewProvider _previewProvider;
	
	// The grid whose scroll and layout events drive the caching windows.
	private final CoverGridView _view;
	
	// Track the last position used to recalculate the visible window. We use this to
	// decide when we should recalculate the cache window.
	private int _lastMemoryUpdatePosition = -1; 
	private int _lastDiskUpdatePosition = -1; 	
	
	public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider provider)
	{
		_previewProvider = provider;
		// Portrait previews are fetched first.
		_previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
		_view = view;
		_view.addOnLayoutChangeListener(this);
	}

	/*
	 * Scroll hooks
	 */
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// Only the scroll position matters for the caching windows.
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);		
	}
	
	private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Without visible items or adapter data there is no window to cache.
		if (visibleItemCount <= 0 || totalItemCount <= 0)
			return;
		
		// The memory window is rebuilt on every change of the first visible row, even a shift of
		// one row.
		if (_lastMemoryUpdatePosition != firstVisibleItem) // Did we scroll to a new position?
		{
			// Top boundary of the window, clamped to the start of the list.
			int topInclusive = Math.max(0, firstVisibleItem - NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION); 
			
			// Bottom boundary of the window, taking care not to go off the end of the list.
			int bottomInclusive = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION));
			
			// Collect the folios of every row in the window.
			ArrayList<Folio> idList = new ArrayList<Folio>(bottomInclusive-topInclusive+1);
			Object obj;
			@SuppressWarnings("unchecked")
			List<Folio> folioList;
			for (int i=topInclusive; i <= bottomInclusive; ++i)
			{
				// on the off chance that we request an item that could not have been visible,
				// we will receive null and want to account against that possibility
				obj = _view.getItemAtPosition(i);
				if (obj != null)
				{
					// Each grid row item is a list of folios, so one row adds several folios to
					// the window.
					folioList = (List<Folio>)obj;
					idList.addAll(folioList);
				}
			}
			
			// Inform the preview provider of the new memory cache window.
			_previewProvider.setFoliosToCacheInMemory(idList);
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", topInclusive, bottomInclusive);
			_lastMemoryUpdatePosition = firstVisibleItem;
		}
		
		// The disk window is rebuilt on the first call, or after the first row has moved at least
		// 250 rows, for example from 0 to 250.
		if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= DISK_UPDATE_THRESHOLD) // Did we scroll "far enough" to justify a new on-disk caching window?
		{
			// Top and bottom boundaries of the window, clamped to the list.
			int topInclusive = Math.max(0, firstVisibleItem - NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION); 
			// Example: first=600, visible=5, total=800 gives a window of 100..799.
			int bottomInclusive = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION));
			
			// Collect the folios of every row in the window.
			ArrayList<Folio> idList = new ArrayList<Folio>(bottomInclusive-topInclusive+1);
			Object obj;
			@SuppressWarnings("unchecked")
			List<Folio> folioList;
			for (int i=topInclusive; i <= bottomInclusive; ++i)
			{
				// on the off chance that we request an item that could not have been visible,
				// we will receive null and want to account against that possibility
				obj = _view.getItemAtPosition(i);
				if (obj != null)
				{
					folioList = (List<Folio>)obj;
					idList.addAll(folioList);
				}
			}
			
			// Inform the preview provider of the new disk cache window.
			_previewProvider.setFoliosToCacheOnDisk(idList);
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", topInclusive, bottomInclusive);
			_lastDiskUpdatePosition = firstVisibleItem;
		}
	}
	
	private void invalidateCurrentCachingWindow()
	{
		// Forces the next update to rebuild both windows whatever the scroll distance.
		_lastDiskUpdatePosition = _lastMemoryUpdatePosition = -1;		
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
	{
		// A layout change can alter the visible window without any scroll, so the current
		// caching window is invalidated and recalculated when there are visible items.
		int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition();
		if (visibleItemCount > 0)
		{
			this.invalidateCurrentCachingWindow();
			// getAdapter() is assumed to be non-null whenever rows are visible.
			this.updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
		}
	}	
}
