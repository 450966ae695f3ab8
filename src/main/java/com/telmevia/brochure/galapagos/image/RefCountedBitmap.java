package com.telmevia.brochure.galapagos.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Provides reference counting to a bitmap so that it can be acquired and released to the pool appropriately. 
 */
public class RefCountedBitmap
{
	// Actual bitmap
	private Bitmap _bitmap;
	
	// Options for creating the bitmap
	private android.graphics.BitmapFactory.Options _options;
	
	// Viewport 
	private Rect _viewport = null;
	
	// Scaling factor
	private float _scalingFactor = 1.0f;

	// Pool that this resides in
	private final BitmapPool _pool;
	
	// Number of references held on the bitmap
	private int _referenceCount = 1;
	
	public RefCountedBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options, BitmapPool pool)
	{
		// Fails at construction, so _bitmap is non-null until the count reaches zero.
		if (bitmap == null)
		{
			throw new NullPointerException("Must pass in a non-null bitmap!");
		}
		_bitmap = bitmap;
		_options = options;
		_pool = pool;
	}

	public RefCountedBitmap(Bitmap bitmap)
	{
		// With no pool, release always recycles the bitmap.
		this(bitmap, null, null);
	}
	
	/**
	 * Get the internal bitmap
	 * 
	 * @return A bitmap
	 */
	public synchronized Bitmap getBitmap()
	{
		return _bitmap;
	}
	
	/**
	 * Retain this bitmap so that other threads dont recycle it
	 */
	public synchronized void retain()
	{
		_referenceCount++;
	}
	
	/**
	 * Notify bitmap that the caller doesn't have an interest in it anymore
	 */
	public synchronized void release()
	{
		// Checked first so an extra release throws instead of returning or recycling the bitmap
		// twice.
		if (_referenceCount == 0)
		{
			throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
		}
		_referenceCount--;
		if (_referenceCount == 0)
		{
			// Return to the bitmap pool if exists, otherwise recycle
			boolean retainBitmap = false; 
			if (_pool != null)
			{
				// Pooling only happens with sample size 1 options; anything else is recycled
				// inside returnBitmap, which returns false.
				retainBitmap = _pool.returnBitmap(_bitmap, _options);
			}
			
			// Recycle the bitmap if we can't retain it
			if (retainBitmap == false)
			{
				// Also reached when returnBitmap has already recycled it; Bitmap.recycle on an
				// already recycled bitmap does nothing.
				_bitmap.recycle();
			}
			// Cleared after release, so getBitmap returns null once the count reaches zero.
			_bitmap = null;
		}
	}
	
	/**
	 * Set options for the bitmap
	 * 
	 * @param options The options
	 */
	public void setOptions(android.graphics.BitmapFactory.Options options)
	{
		_options = options;
	}
	
	/**
	 * Get options for the bitmap
	 * 
	 * @return The options if there are any
	 */
	public android.graphics.BitmapFactory.Options getOptions()
	{
		return _options;
	}
	
	/**
	 * Set the viewport for this bitmap. For tiles only
	 * 
	 * @param viewport Rect
	 */
	public void setViewport(Rect viewport)
	{
		_viewport = viewport;
	}
	
	/**
	 * Get viewport. For tiles only
	 * 
	 * @return The viewport from the tile request
	 */
	public Rect getViewport()
	{
		return _viewport;
	}
	
	/**
	 * Sets scaling factor
	 * 
	 * @param scale Scaling factor
	 */
	public void setScalingFactor(float scale)
	{
		_scalingFactor = scale;
	}
	
	/**
	 * Get the scaling factor
	 * 
	 * @return A float
	 */
	public float getScalingFactor()
	{
		return _scalingFactor;
	}
}
