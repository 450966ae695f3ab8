package com.telmevia.brochure.galapagos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import com.adobe.reader.ARUtils;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages all pooled bitmaps.
 */
@Singleton
public class BitmapPool
{
	// Maximum amount of bitmap data that we should keep in our pool. This will depend on the device. 
	private int _maxMemoryUsage = 0;

	// The max memory we can use to create a new bitmap 
	private final int _maxMemoryBeforeBitmapPoolDrain;  

	// Maintains a collection of all bitmaps that have been returned to the bitmap pool
	private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();

	// Keeps track of all bitmaps that we've handed out and not yet recycled or returned
	private WeakHashMap<Bitmap, WeakReference<Bitmap>> _weakReferencedBitmapMap = new WeakHashMap<Bitmap, WeakReference<Bitmap>>();  

	// The current number of bytes held by the cache
	private int _curMemoryRetained = 0;

	// Bitmap helpers
	@Inject BitmapUtils _bitmapUtils;

	// Device helper
	@Inject DeviceUtils _deviceUtils;

	/////////////////////////////////////
	// Constructor
	/////////////////////////////////////
	@Inject
	public BitmapPool()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// getMaxMemory() is treated as megabytes here; e.g. 256 gives 256*1048576*0.8 = 214748364
		// bytes as the threshold for new allocations.
		_maxMemoryBeforeBitmapPoolDrain = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * MemoryManager.BITMAP_POOL_MEMORY_SCALE); // Estimate of how much memory can be allocated before a heap allocation exception
		// Half the max memory may sit idle in the pool; e.g. 256 MB gives 134217728 bytes before
		// trim() starts recycling.
		_maxMemoryUsage = 1024 * 1024 * _deviceUtils.getMaxMemory() / 2;
	}

	/////////////////////////////////////
	// Public Functions
	/////////////////////////////////////

	/**
	 * Get an reference counted bitmap with the specified configuration and dimensions. If there isn't a bitmap with matching configuration/dimensions
	 * available, and create is false, then null will be returned
	 * 
	 * @param dimension Size and dimension of the bitmap to retrieve
	 * @param bitmapConfig Bitmap configuration
	 * @param create True if a bitmap should be created if there isn't one available in the pool
	 * @return A ref counted bitmap
	 */
	public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config bitmapConfig, boolean create)
	{
		Bitmap bitmap = null;

		// Look for re-usable bitmap
		BitmapPoolKey poolKey = new BitmapPoolKey(dimension, bitmapConfig);
		// Keys compare by config and dimension value, so a fresh key finds the list that
		// returnBitmap filed under an equal key.
		BitmapPoolList poolList = _retainedBitmapMap.get(poolKey);
		if (poolList != null)
		{
			// May still be null when the list for this key exists but is empty.
			bitmap = poolList.getBitmap();
		}

		// Return recyclable bitmap if it exists
		RefCountedBitmap cachedBitmap = null;
		// A pooled bitmap is already counted in _curMemoryRetained, so taking it out lowers the
		// retained total.
		if (bitmap != null)
		{
			// We found a bitmap in the pool so we can reduce memory used
			_curMemoryRetained -= bitmap.getByteCount();
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height, create, bitmapConfig);

			// Return ref counted bitmap
			cachedBitmap = createRefCountedBitmap(bitmap, null, false);
		}
		else
		{
			// Go ahead and create a bitmap if there is sufficient memory 
			if (canCreateBitmap(dimension, bitmapConfig) == true)
			{
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, create, bitmapConfig);
				// A new bitmap does not count toward _curMemoryRetained until it is returned to
				// the pool.
				cachedBitmap = createBitmap(dimension, bitmapConfig);
			}
			// Otherwise, if forced to create a new bitmap, flush the pool and create a new one if there's enough memory (we SHOULD have enough)
			else
			{
				// Drain the pool and allocate a new bitmap if force create
				drain();

				// The pool is drained on both branches, so even a call with create false recycles
				// every idle bitmap here.
				if (create)
				{
					if (canCreateBitmap(dimension, bitmapConfig) == true)
					{
						DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, create, bitmapConfig);
						// If the check still fails after draining, null is returned even though
						// create is true.
						cachedBitmap = createBitmap(dimension, bitmapConfig);
					}
				}
				else
				{
					// When create is false this path allocates without rechecking the memory
					// threshold.
					cachedBitmap = createBitmap(dimension, bitmapConfig);
				}
			}
		}
		return cachedBitmap;
	}

	/**
	 * Get an reference counted bitmap with the specified configuration and dimensions. If there isn't a bitmap available on the pool, one will be created.
	 * @param width The width of the bitmap
	 * @param height The height of the bitmap
	 * @param bitmapConfig The configuration of the bitmap (ARGB_8888, ARGB_4444, etc)
	 * @return A ref counted bitmap; if created is false and the pool doesn't have a bitmap of the specified dimensions, return null
	 */
	public synchronized RefCountedBitmap getBitmap(int width, int height, Bitmap.Config bitmapConfig, boolean create)
	{
		return getBitmap(new Dimension(width, height), bitmapConfig, create);
	}
	
	/**
	 * Determine if a bitmap it available in the pool
	 * 
	 * @return True if the pool has available capacity; false otherwise. 
	 */
	public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config bitmapConfig)
	{
		// Look for available bitmap
		BitmapPoolKey poolKey = new BitmapPoolKey(dimension, bitmapConfig);
		BitmapPoolList poolList = _retainedBitmapMap.get(poolKey);
		// An empty list can remain in the map after getBitmap or trim has emptied it, so presence
		// of the key alone is not enough.
		if (poolList != null && poolList.isEmpty() == false)
		{
			return true;
		}

		return false;
	}

	/**
	 * Determine if a bitmap it available in the pool
	 * 
	 * @param width The width of the bitmap
	 * @param height The height of the bitmap
	 * @param bitmapConfig The configuration of the bitmap (ARGB_8888, ARGB_4444, etc)
	 * @return True if the pool has available capacity; false otherwise. 
	 */
	public synchronized boolean canGetBitmap(int width, int height, Bitmap.Config bitmapConfig)
	{
		return canGetBitmap(new Dimension(width, height), bitmapConfig);
	}

	/**
	 * Determine if a bitmap of specified dimensions and configuration could be created
	 */
	public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config bitmapConfig)
	{
		boolean returnValue = true;
		// Measures current process usage, so in-use and pooled bitmaps both count against the
		// threshold.
		int unusableByteCount = _deviceUtils.getCurrentMemoryUsage();
		int usableByteCount = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, bitmapConfig);
		int totalByteCount = unusableByteCount + usableByteCount;

		// If we've exceeded the max memory threshold then
		if (totalByteCount > _maxMemoryBeforeBitmapPoolDrain)
		{
			returnValue = false;  
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", returnValue, unusableByteCount, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());

		return returnValue;
	}

	/**
	 * Determine if a bitmap of specified dimensions and configuration could be created
	 * 
	 * @param width The width of the bitmap
	 * @param height The height of the bitmap
	 * @param bitmapConfig The configuration of the bitmap (ARGB_8888, ARGB_4444, etc)
	 * @return True if the pool has available capacity; false otherwise. 
	 */
	public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config bitmapConfig)
	{
		return canCreateBitmap(new Dimension(width, height), bitmapConfig);
	}

	/**
	 * Wraps the bitmap with a ref counted bitmap, and returns that
	 */
	public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options)
	{
		RefCountedBitmap cachedBitmap = null;
		// Only bitmaps decoded with a sample size other than 1 are wrapped here; returns null for
		// sample size 1, which goes through refCountPdfBitmap.
		if (bitmap != null && options.inSampleSize != 1)
		{
			cachedBitmap = createRefCountedBitmap(bitmap, options, false);
		}
		return cachedBitmap;
	}
	
	/**
	 * Wraps the bitmap with a ref counted PDF bitmap, and returns that
	 */
	public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options)
	{
		RefCountedPdfBitmap cachedBitmap = null;
		// The inverse of refCountBitmap: only sample size 1 is accepted, so each decoded bitmap
		// fits exactly one of the two wrappers.
		if (bitmap != null && options.inSampleSize == 1)
		{
			cachedBitmap = (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true);
		}
		return cachedBitmap;
	}	

	/**
	 * Return a bitmap to the pool
	 * 
	 * @param bitmap The bitmap being returned. It is important that the caller not use the bitmap after returning as another caller may get it and immediately overwrite it 
	 * @return True if bitmap was returned back to the pool; false if caller should recycle the bitmap itself
	 */
	public synchronized boolean returnBitmap(Bitmap bitmap, Options options)
	{
		boolean returnValue = false;

		// Immutable or null bitmaps throw instead of returning false, so callers cannot rely on
		// the false result to recycle those.
		if (bitmap != null && bitmap.isMutable())
		{
			Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
			// Remove the weak reference from the weak map
			if (removeWeakReferencedBitmap(bitmap) == false)
			{
				DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dimension.width, dimension.height, bitmap.getConfig());
			}

			// Return to the bitmap to the pool
			if (options != null && options.inSampleSize == 1)
			{
				// Get our pool list to put it back in
				BitmapPoolKey poolKey = new BitmapPoolKey(dimension, bitmap.getConfig());
				BitmapPoolList poolList = _retainedBitmapMap.get(poolKey);
				if (poolList == null)
				{
					poolList = new BitmapPoolList();
					_retainedBitmapMap.put(poolKey, poolList);
				}

				// Return it to the pool
				poolList.returnBitmap(bitmap);

				// Must come before trim(), which compares _curMemoryRetained against the limit.
				_curMemoryRetained += bitmap.getByteCount();
				returnValue = true;

				// New bitmap added into the pool, so check to see if we need to trim it
				trim();

				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width, dimension.height, bitmap.getConfig());
			}

			// Recycle and release the bitmap
			else
			{
				// Already recycled, so the caller must not recycle again even though false is
				// returned.
				bitmap.recycle();
			}
		}
		else
		{
			throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
		}

		return returnValue;
	}

	/**
	 * Drains the pool. All cached bitmaps will be recycled.
	 * 
	 * @return The number of bytes drained from the pool
	 */
	public synchronized int drain()
	{
		// Iterate through each bitmap list in the map and drain its bitmaps from its pool
		int bytesDrained = 0;
		// Each list recycles its own bitmaps; the map itself is cleared after the loop.
		Iterator<Map.Entry<BitmapPoolKey, BitmapPoolList>> poolListKeyValuePairs = _retainedBitmapMap.entrySet().iterator();
		
		while (poolListKeyValuePairs.hasNext()) 
		{
			Map.Entry<BitmapPoolKey, BitmapPoolList> pair = poolListKeyValuePairs.next();
			BitmapPoolKey key = pair.getKey();
			BitmapPoolList poolBitmapList = pair.getValue();
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
			bytesDrained += poolBitmapList.drain();
		}
		
		// Do a gc to recycle so we free up to system
		if (bytesDrained > 0)
		{
			System.gc();
		}

		// Clear list
		_retainedBitmapMap.clear();
		// Reset directly because every pooled bitmap was just recycled.
		_curMemoryRetained = 0;
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", bytesDrained);
		return bytesDrained;
	}

	/**
	 * Change the number of bytes that we should keep in a cache. The pool is trimmed right away if it exceeds the new limit.
	 * 
	 * @param bytes Number of bytes
	 */
	public synchronized void setMaxMemoryUsage(int bytes)
	{
		// Takes effect at once; lowering the limit can recycle pooled bitmaps during this call.
		_maxMemoryUsage = bytes;
		trim();
	}

	/**
	 * Get the number of bytes currently in the pool
	 * 
	 * @return Number of bytes of bitmap pixel data (bitmap.getByteCount)
	 */
	public synchronized int getRetainedBitmapByteCount()
	{
		int byteCount = 0;
		for (BitmapPoolList poolList : _retainedBitmapMap.values())
		{
			byteCount += poolList.getByteCount();
		}
		return byteCount;
	}

	/**
	 * Release any bitmap resources that we can. Try to recycle/drain any resources we're holding onto to make sure we don't have any dangling bitmaps
	 */
	public synchronized void releaseResources(boolean isApplicationBackgrounded)
	{
		// Drain the pool and recycle those bitmaps
		int bytesDrained = drain();

		// Trigger a gc to reclaim as much memory as possible
		if (bytesDrained == 0)
		{
			// Only forces a gc when drain() freed nothing, since drain() already runs one when it
			// frees bytes.
			System.gc();
		}

		// Log number of bytes that were in use
		int bytesInUse = 0;
		// Keys are weak, so bitmaps the callers no longer reference may already have dropped out.
		Set<Bitmap> inUseBitmaps = _weakReferencedBitmapMap.keySet();
		for (Bitmap bitmap : inUseBitmaps)
		{
			bytesInUse += bitmap.getByteCount();
		}
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", bytesDrained, bytesInUse);

		// Dump bitmaps if needed
		if (isApplicationBackgrounded == true)
		{
			// Dump all weak referenced bitmaps to the SdCard
			dumpWeakReferencedBitmaps();
		}
	}

	
	/////////////////////////////////////
	// Private Functions
	/////////////////////////////////////

	// Creates a new ref counted bitmap and adds it to the weak reference map
	private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, Options options, boolean asPdf)
	{
		RefCountedBitmap cachedBitmap = null;
		
		if (asPdf == false)
		{
			// A pool-created bitmap gets generated options with sample size 1, which lets it
			// return to the pool on release.
			cachedBitmap = new RefCountedBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
		}
		else
		{
			cachedBitmap = new RefCountedPdfBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
		}
		
		// Null value: only the weak key matters, so presence is tested with containsKey.
		_weakReferencedBitmapMap.put(bitmap, null);  // Keep a weak reference so that we know which bitmaps we still have referenced
		return cachedBitmap;
	}

	// Removes a weak referenced bitmap from our weak reference list
	private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap)
	{
		// Values are stored as null, so presence has to be checked on the key
		boolean wasReferenced = _weakReferencedBitmapMap.containsKey(bitmap);
		_weakReferencedBitmapMap.remove(bitmap);
		return wasReferenced;
	}

	private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config bitmapConfig) 
	{
		RefCountedBitmap newBitmap = null;

		// An invalid dimension yields null instead of calling Bitmap.createBitmap.
		if (dimension.isValid() == false)
		{
			DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, bitmapConfig);
		}
		else
		{
			Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, bitmapConfig);
			if (bitmap != null)
			{
				DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimension.width, dimension.height, bitmapConfig);
				newBitmap = createRefCountedBitmap(bitmap, null, false);
			}
			else
			{
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, bitmapConfig);
			}
		}
		return newBitmap;
	}

	// Trims the pool if necessary
	private synchronized void trim()
	{
		// Trims when at or over the limit, but the loop runs only while strictly over.
		if (_curMemoryRetained >= _maxMemoryUsage)
		{
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);
			do
			{
				// Get the bitmap list that hasn't been accessed for the longest time
				BitmapPoolList poolListToTrim = getBitmapListToBeTrimmed();
				if (poolListToTrim != null)
				{
					// Trim it
					int diff = _curMemoryRetained - _maxMemoryUsage; 
					int bytesTrimmed = poolListToTrim.trim(diff);
					_curMemoryRetained -= bytesTrimmed;
				}
				else
				{
					// No non-empty list remains, so nothing more can be freed.
					break;
				}

			}
			while (_curMemoryRetained > _maxMemoryUsage);

			// After trimming, recalculate the current number of bytes held by all the lists to ensure that it's accurate
			int byteCount = getRetainedBitmapByteCount();
			// The running total can drift (trim overshoots per bitmap), so it is rebuilt from the
			// lists.
			_curMemoryRetained = byteCount;
		}
	}

	/**
	 * Returns the non-empty list with the earliest last access time, or null if every list is
	 * empty.
	 */
	private synchronized BitmapPoolList getBitmapListToBeTrimmed()
	{
		BitmapPoolList oldestList = null;
		for (BitmapPoolList poolList : _retainedBitmapMap.values())
		{
			// This is the first non-empty list we were iterating over
			if (oldestList == null && poolList.isEmpty() == false)
			{
				oldestList = poolList;
			}
			else if (poolList.isEmpty() ==  false && poolList.getLastAccessTime().before(oldestList.getLastAccessTime()))
			{
				oldestList = poolList;
			}
		}
		return oldestList;
	}

	private synchronized int getInUseBitmapByteCount()
	{
		int bytesInUse = 0;
		Set<Bitmap> inUseBitmaps = _weakReferencedBitmapMap.keySet();
		for (Bitmap bitmap : inUseBitmaps)
		{
			bytesInUse += bitmap.getByteCount();
		}
		return bytesInUse;
	}

	private synchronized void dumpWeakReferencedBitmaps()
	{
		int index = 0;
		for (Bitmap bitmap : _weakReferencedBitmapMap.keySet())
		{
			// Called only when the app is backgrounded; files are numbered by iteration order.
			ARUtils.saveBitmapToSdCard(index, bitmap);
			index++;
		}
	}
}
