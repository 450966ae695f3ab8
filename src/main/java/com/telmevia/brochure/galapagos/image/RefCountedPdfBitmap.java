package com.telmevia.brochure.galapagos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * Provides reference counting to a PDF bitmap so that it can be acquired and released to the pool appropriately. 
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
	// Crop box in page space
	private Rect _cropBox = null;
	
	// Duration it took to render this bitmap
	private long _renderedDur = 0;
	
	/**
	 * Created by BitmapPool.refCountPdfBitmap only for sample size 1, so release can return the
	 * bitmap to the pool.
	 */
	public RefCountedPdfBitmap(Bitmap bitmap, Options options, BitmapPool pool)
	{
		super(bitmap, options, pool);
	}

	/**
	 * Sets the crop box used on the PDF page
	 * 
	 * @param cropBox Rect
	 */
	public synchronized void setCropBox(Rect cropBox)
	{
		_cropBox = cropBox;
	}
	
	/**
	 * Get the crop box
	 * 
	 * @return Rect
	 */
	public synchronized Rect getCropBox()
	{
		return _cropBox;
	}
	
	/**
	 * Set time spent rendering
	 * 
	 * @param renderedDur Duration
	 */
	public synchronized void setRenderedDuration(long renderedDur)
	{
		_renderedDur = renderedDur;
	}
	
	/**
	 * Get the duration it took to render
	 * 
	 * @return Duration
	 */
	public synchronized long getRenderedDuration()
	{
		return _renderedDur;
	}
}
