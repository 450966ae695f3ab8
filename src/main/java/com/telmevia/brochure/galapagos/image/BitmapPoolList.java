package com.telmevia.brochure.galapagos.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container for the pooled bitmaps of a single size and configuration
 */
public class BitmapPoolList
{
	private List<Bitmap> _bitmaps = null;
	private Time _lastAccessTime = null;
	
	public BitmapPoolList()
	{
		_lastAccessTime = new Time();
		_lastAccessTime.setToNow();
		_bitmaps = new ArrayList<Bitmap>();
	}
	
	/**
	 * Gets the most recently added (LIFO) bitmap in the pool
	 * 
	 * @return A bitmap if something is in the pool; otherwise null if the pool is empty
	 */
	public synchronized Bitmap getBitmap()
	{
		Bitmap bitmap = null;
		if (_bitmaps.size() > 0)
		{
			// Takes index 0; returnBitmap inserts there, so the newest returned bitmap is handed
			// out first.
			bitmap = _bitmaps.remove(0);
		}
		
		// If we pulled out a bitmap then account for it
		if (bitmap != null)
		{
			// Only a successful take updates the time, so the last access time used by trimming is
			// unchanged on a miss.
			_lastAccessTime.setToNow();
		}
		return bitmap;
	}
	
	/**
	 * Returns a bitmap to the pool. It *MUST* not be used by the caller again, as the pool will erase it as soon as it is returned
	 * 
	 * @param bitmap Bitmap being returned
	 * @return True if it was accepted; false if the pool refused to accept it
	 */
	public synchronized boolean returnBitmap(Bitmap bitmap)
	{
		boolean returnValue = false;
		if (bitmap != null)
		{
			if (bitmap.isMutable() == false)
			{
				throw new IllegalArgumentException("Bitmap must be mutable!");
			}
			
			// Erase the bitmap as we don't want any of our previous content to be in the bitmap
			bitmap.eraseColor(Color.TRANSPARENT);
			
			// Place the bitmap at the front of the list
			_bitmaps.add(0, bitmap);
			_lastAccessTime.setToNow();
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Get the last access time of this pool
	 * 
	 * @return Time
	 */
	public Time getLastAccessTime()
	{
		return _lastAccessTime;
	}

	/**
	 * Drains the list and recycles the bitmap resource
	 */
	public synchronized int drain()
	{
		int byteCount = 0;
		
		for (Iterator<Bitmap> bitmapIterator  = _bitmaps.iterator(); bitmapIterator.hasNext();)
		{
			Bitmap bitmap = bitmapIterator.next();
			byteCount += bitmap.getByteCount();
			// Recycled while still in the list; the iterator remove keeps the loop safe.
			bitmap.recycle();
			bitmapIterator.remove();
		}
		_bitmaps.clear();
		return byteCount;
	}
	
	/**
	 * Removes bitmaps from the front of the list until at least numberOfBytesExceeded bytes have been trimmed
	 * 
	 * @return Number of bytes that were trimmed
	 */
	public synchronized int trim(int numberOfBytesExceeded)
	{
		int byteCount = 0;
		
		for (Iterator<Bitmap> bitmapIterator  = _bitmaps.iterator(); bitmapIterator.hasNext();)
		{
			Bitmap bitmap = bitmapIterator.next();
			// Whole bitmaps are removed, so the total can overshoot; e.g. asking for 1000 bytes
			// with 4096-byte bitmaps frees 4096.
			byteCount += bitmap.getByteCount();
			bitmap.recycle();
			bitmapIterator.remove();
			
			// At least one bitmap is always removed when the list is non-empty, even if
			// numberOfBytesExceeded is zero or negative.
			if (byteCount >= numberOfBytesExceeded)
			{
				break;
			}
		}
		return byteCount;
	}
	
	public synchronized int getByteCount()
	{
		int byteCount = 0;
		for (Bitmap bitmap : _bitmaps)
		{
			byteCount += bitmap.getByteCount();
		}
		return byteCount;
	}

	public synchronized boolean isEmpty()
	{
		return _bitmaps.isEmpty();
	}
}
