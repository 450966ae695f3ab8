/*
 * Key that groups pooled bitmaps by their size and pixel configuration in BitmapPool's map.
 */
package com.telmevia.brochure.galapagos.image;

import android.graphics.Bitmap;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;

/**
 * Identifying key for the bitmap pool
 */
public class BitmapPoolKey
{
	private final Dimension _dimension;
	private final Bitmap.Config _config;
	
	public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
	{
		_dimension = dimension;
		_config = config;
	}
	
	public Dimension getDimension()
	{
		return _dimension;
	}
	
	public Bitmap.Config getConfig()
	{
		return _config;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean isEqual = false;
		// instanceof is false for null and for other types, so either case returns false.
		if (object instanceof BitmapPoolKey) 
		{
			BitmapPoolKey poolKey = (BitmapPoolKey)object;
			if (poolKey == this)
			{
				isEqual = true;
			}
			else if (_config == poolKey._config && _dimension.equals(poolKey._dimension))
			{
				isEqual =  true;
			}
		}
		return isEqual;
	}
	
	/**
	 * Every ARGB_8888 key shares one hash, whatever its size, and equals then tells those keys
	 * apart. Equal keys have the same config, so they always take the same branch here.
	 */
	@Override
	public int hashCode()
	{
		// Arbitrary constants
		if (_config == Bitmap.Config.ARGB_8888)
		{
			return 5476;
		}
		return _dimension.hashCode() + 2738;
	}
}
