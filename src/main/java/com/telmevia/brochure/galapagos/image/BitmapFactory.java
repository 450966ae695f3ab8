/*
 * Decodes image files, byte arrays and resources into reference-counted bitmaps, reusing pooled
 * bitmaps where it can. The pooled decode paths first read only the bounds. They then pick a
 * power-of-two sample size that keeps the longer side within MAX_BITMAP_SIZE. At sample size 1
 * they borrow a same-sized ARGB_8888 bitmap from BitmapPool and decode into it; larger sample
 * sizes decode into a fresh bitmap and hand it to the pool for counting. When instant viewing
 * applies to the current folio and the file is absent, decodeFile downloads the raw bytes on
 * demand and passes them through decodeByteArray.
 */
package com.telmevia.brochure.galapagos.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory
{
    /**
     * Computed once at class load from the system display metrics, so it stays 2048 or 4096 for
     * the life of the process. Every sample-size calculation compares against it.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Injected members.
    @Inject static DeviceUtils _deviceUtils;

    @Inject BitmapPool _bitmapPool;
    @Inject BitmapUtils _bitmapUtils;
    @Inject FileUtils _fileUtils;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject MemoryManager _memoryManager;
    @Inject FolioViewModel _model;
    @Inject SettingsService _settingService;

    @Inject
    public BitmapFactory()
    {
        // Pulls the instance fields from the application graph, so an instance built with new can
        // be used right away. This requires MainApplication to have built its graph first.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void releaseResources(final boolean freeAll)
    {
        _bitmapPool.releaseResources(freeAll);
    }

    /**
     * Decodes an asset into a plain Bitmap outside the pool. It returns the options with the
     * result stored in inBitmap, so a caller can pass the same options back on the next call to
     * decode into that bitmap again.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(
            final Article article, final Overlay overlay, final IContentLifecycle.LifecycleState state,
            final Asset asset, android.graphics.BitmapFactory.Options optionsTmp)
    {
        Bitmap bitmap = null;

        if (null == optionsTmp)
        {
            optionsTmp = new android.graphics.BitmapFactory.Options();
            optionsTmp.inMutable = true;
            // Fresh options are mutable so the result can later serve as inBitmap. The sample size
            // comes from the asset's declared size; for example, a 5000x3000 asset with
            // MAX_BITMAP_SIZE 2048 gets ceil(2.44)=3, rounded up to 4.
            optionsTmp.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else if (null != optionsTmp.inBitmap)
        {
            // Drop the reusable bitmap if it doesn't match the asset at full size
            if (optionsTmp.inSampleSize != 1
                    || asset.size.width != optionsTmp.inBitmap.getWidth()
                    || asset.size.height != optionsTmp.inBitmap.getHeight())
            {
                // A reuse candidate is kept only at full size with exact dimensions. Otherwise it
                // is recycled here, so the caller must not keep using the bitmap it passed in.
                optionsTmp.inBitmap.recycle();
                optionsTmp.inBitmap = null;
                optionsTmp.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        final String imagePath = asset.uri.getPath();
        try
        {
            bitmap = android.graphics.BitmapFactory.decodeFile(imagePath, optionsTmp);
            // Instant-viewable folios may not have the file locally yet. When the path is missing,
            // the raw bytes are fetched on demand and decoded with the same options.
            if (article.getFolio().isInstantViewable() && !_fileUtils.pathExists(imagePath))
            {
                final byte[] rawBytes =
                        _instantViewingUtils.onDemandDownloadRasterAsset(imagePath);
                if (null != rawBytes)
                {
                    bitmap = android.graphics.BitmapFactory.decodeByteArray(rawBytes, 0,
                            rawBytes.length, optionsTmp);
                }
            }
            else
            {
                // Decode pre-downloaded image
                bitmap = android.graphics.BitmapFactory.decodeFile(imagePath, optionsTmp);
            }
        }
        catch (OutOfMemoryError error)
        {
            // The error is reported to MemoryManager with the overlay and lifecycle state and is
            // not rethrown. The returned options then carry whatever bitmap was assigned before
            // the error.
            _memoryManager.onOutOfMemory(overlay, state);
        }

        // The options object doubles as the result carrier, holding the decoded bitmap or null.
        optionsTmp.inBitmap = bitmap;
        return optionsTmp;
    }

    /**
     * Returns a counted bitmap for the path, or null after logging when the download, the pool
     * lookup or the decode fails. The path is Unicode-normalized first, so the existence check and
     * every decode use the same form.
     */
    public RefCountedBitmap decodeFile(final String pathName)
    {
        RefCountedBitmap refCountedBitmap = null;

        final String normalizedPathName = _fileUtils.normalizeUnicodeInFilePath(pathName);
        // Downloads only when instant viewing applies to the current folio and the normalized file
        // is not on disk. A file that is present is always decoded locally.
        final boolean useInstantViewing =
                isInstantViewable() && !_fileUtils.pathExists(normalizedPathName);

        if (useInstantViewing)
        {
            // If instant viewing is turned ON and file doesn't exists then just download from cloud
            byte[] bytes = _instantViewingUtils.onDemandDownloadRasterAsset(normalizedPathName);
            if (null != bytes)
            {
                refCountedBitmap = decodeByteArray(bytes, 0, bytes.length);
            }
        }
        else
        {
            // Get the dimensions of the desired asset
            final Dimension dimension = getDimensions(normalizedPathName);
            // The sample size is chosen from the real bounds. For example, 3000x4000 with
            // MAX_BITMAP_SIZE 2048 gives ceil(1.95)=2, already a power of two, so the scaled size
            // is 1500x2000.
            final int inSampleSize = getMinimumInSampleSize(dimension);
            final Dimension scaledDimension = getScaledDimensions(dimension, inSampleSize);

            // If inSample size is 1 then try to use Bitmap pool.
            if (1 == inSampleSize)
            {
                // Asks the pool for an ARGB_8888 bitmap of the scaled size. If the pool gives
                // none, the method returns null without trying an unpooled decode.
                refCountedBitmap =
                        _bitmapPool.getBitmap(scaledDimension, Bitmap.Config.ARGB_8888, false);
                if (null != refCountedBitmap)
                {
                    final android.graphics.BitmapFactory.Options options =
                            _bitmapUtils.createOptionsToRecycle(
                                    refCountedBitmap.getBitmap(), inSampleSize);

                    final Bitmap result =
                            android.graphics.BitmapFactory.decodeFile(normalizedPathName, options);
                    // Decoding into inBitmap has worked only if the decoder returned that same
                    // object. Any other result means the pooled bitmap was not filled, so it is
                    // released and the call fails.
                    if (null == result || result != refCountedBitmap.getBitmap())
                    {
                        refCountedBitmap.release();
                        refCountedBitmap = null;
                    }
                    else
                    {
                        // Records on the counted bitmap the options used to decode into it.
                        refCountedBitmap.setOptions(options);
                    }
                }
            }
            else
            {
                // Create bitmap options, do not recycle the supplied bitmap.
                final android.graphics.BitmapFactory.Options options =
                        _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

                // Create an "unmanaged" (pooled) bitmap.
                final Bitmap bitmap =
                        android.graphics.BitmapFactory.decodeFile(normalizedPathName, options);
                // Decodes at a reduced sample size never reuse pool memory. The newly decoded
                // bitmap is only placed under the pool's reference counting.
                refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
            }
        }

        if (null == refCountedBitmap)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Follows the same flow as decodeFile for in-memory data: bounds first, a pooled target at
     * sample size 1, and a fresh bitmap otherwise. offset and length select the slice of data to
     * read.
     */
    public RefCountedBitmap decodeByteArray(final byte[] data, final int offset, final int length)
    {
        // Get the dimensions of the desired asset
        final Dimension dimension = getDimensions(data, offset, length);
        final int inSampleSize = getMinimumInSampleSize(dimension);
        final Dimension scaledDimension = getScaledDimensions(dimension, inSampleSize);

        final RefCountedBitmap bitmap;

        // If inSample size is 1 then try to use Bitmap pool.
        if (1 == inSampleSize)
        {
            // As in decodeFile, a pool miss is final: the method returns null instead of decoding
            // into a new bitmap.
            RefCountedBitmap refCountedBitmap =
                    _bitmapPool.getBitmap(scaledDimension, Bitmap.Config.ARGB_8888, false);
            if (null != refCountedBitmap)
            {
                final Bitmap tempBitmap = refCountedBitmap.getBitmap();
                final android.graphics.BitmapFactory.Options options =
                        _bitmapUtils.createOptionsToRecycle(tempBitmap, 1);
                final Bitmap result =
                        android.graphics.BitmapFactory.decodeByteArray(data, offset, length,
                                options);
                // The identity check confirms the decoder wrote into the pooled bitmap rather than
                // allocating another one.
                if (null == result || result != refCountedBitmap.getBitmap())
                {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                            "BitmapFactory.decodeByteArray failed.");
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
                else
                {
                    refCountedBitmap.setOptions(options);
                }
            }

            bitmap = refCountedBitmap;
        }
        else
        {
            // Create bitmap options, do not recycle the supplied bitmap.
            final android.graphics.BitmapFactory.Options options =
                    _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

            // Create an "unmanaged" (pooled) bitmap.
            final Bitmap tempBitmap =
                    android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            bitmap = _bitmapPool.refCountBitmap(tempBitmap, options);
        }

        if (null == bitmap)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return bitmap;
    }

    /**
     * Resources are decoded only into a pooled bitmap that matches the resource's bounds. There is
     * no fallback, so a pool miss or a mismatched decode result returns null.
     */
    public RefCountedBitmap decodeResource(final Resources resources, final int resourceId)
    {
        // See if we can get a bitmap by pooling.
        RefCountedBitmap refCountedBitmap = getPooledBitmap(resources, resourceId);
        if (null != refCountedBitmap)
        {
            final Bitmap temp = refCountedBitmap.getBitmap();
            final android.graphics.BitmapFactory.Options options =
                    _bitmapUtils.createOptionsToRecycle(temp, 1);
            final Bitmap result =
                    android.graphics.BitmapFactory.decodeResource(resources, resourceId, options);
            if (null == result || result != refCountedBitmap.getBitmap())
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeResource failed.");
                refCountedBitmap.release();
                refCountedBitmap = null;
            }
            else
            {
                refCountedBitmap.setOptions(options);
            }
        }

        return refCountedBitmap;
    }

    /**
     * Calculate the dimension to use if scaling is needed otherwise just return input dimension.
     *
     * @param dimension
     * @param inSampleSize
     * @return New scaled dimension or input dimension objects.
     */
    public Dimension getScaledDimensions(final Dimension dimension, final int inSampleSize)
    {
        // Sanity check.
        if (inSampleSize < 1)
        {
            // Zero would divide by zero below, and negative values would give negative sizes.
            throw new IllegalArgumentException(
                    "inSample size must be greater than 0");
        }

        final Dimension scaledDimension;
        if (1 == inSampleSize)
        {
            // At sample size 1 the caller's own Dimension object is returned, not a copy.
            scaledDimension = dimension;
        }
        else
        {
            // Integer division truncates; for example, 4097x3000 at a sample size of 4 gives
            // 1024x750.
            scaledDimension = new Dimension(dimension.width / inSampleSize, dimension.height
                    / inSampleSize);
        }

        return scaledDimension;
    }

    /**
     * Returns src itself when the size already matches. Otherwise it returns a new pooled bitmap
     * with src drawn into it. src is not released here, so the caller still holds its reference.
     */
    public RefCountedBitmap createScaledBitmap(final RefCountedBitmap src, final int dstWidth,
            final int dstHeight)
    {
        RefCountedBitmap refCountedBitmap = src;

        // Create the scaled bitmap.
        final Bitmap bitmap = src.getBitmap();
        final int srcWidth = bitmap.getWidth();
        final int srcHeight = bitmap.getHeight();
        if (dstWidth != srcWidth || dstHeight != srcHeight)
        {
            // Get a bitmap from the pool.
            refCountedBitmap =
                    _bitmapPool.getBitmap(new Dimension(dstWidth, dstHeight),
                            Bitmap.Config.ARGB_8888, false);
            // The pool gives none for an empty size; the caller then keeps no scaled bitmap.
            if (null == refCountedBitmap)
            {
                return null;
            }

            // Create the bitmap for drawing.
            final Canvas canvas = new Canvas();
            final Paint paint = new Paint();
            // Filtering smooths the image when it is scaled, instead of sampling the nearest
            // pixels.
            paint.setFilterBitmap(true);
            canvas.setBitmap(refCountedBitmap.getBitmap());
            // A null source rectangle draws the whole source bitmap, stretched to fill the
            // destination.
            final Rect source = null;
            final Rect destination = new Rect(0, 0, dstWidth, dstHeight);
            canvas.drawBitmap(bitmap, source, destination, paint);
            // Options are cleared because this bitmap was drawn, not decoded, so no decode options
            // describe it.
            refCountedBitmap.setOptions(null);
        }

        return refCountedBitmap;
    }

    /**
     * Copies rather than wraps, so the counted bitmap is separate from original and the caller
     * keeps control of original. A null input gives null.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap original)
    {
        RefCountedPdfBitmap refCountedPdfBitmap = null;

        // Copy the bitmap.
        if (null != original)
        {
            final boolean isMutable = original.isMutable();
            final Bitmap.Config config = original.getConfig();
            final Bitmap bitmap = original.copy(config, isMutable);

            final android.graphics.BitmapFactory.Options options =
                    _bitmapUtils.createOptionsToRecycle(bitmap, 1);

            // Create an "unmanaged" (pooled) bitmap.
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(bitmap, options);
        }

        return refCountedPdfBitmap;
    }

    private Dimension getDimensions(final String pathName)
    {
        final android.graphics.BitmapFactory.Options options =
                new android.graphics.BitmapFactory.Options();
        // A bounds-only decode allocates no pixels. When the data can't be read, outWidth and
        // outHeight are set to -1, and those values go into the Dimension.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(pathName, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(final byte[] data, final int offset, final int length)
    {
        final android.graphics.BitmapFactory.Options options =
                new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Returns 1 when both sides fit within MAX_BITMAP_SIZE, which includes the -1 bounds of
     * unreadable input. Otherwise it returns the smallest power of two that is at least the longer
     * side divided by MAX_BITMAP_SIZE; for example, width 9000 with 4096 gives ceil(2.2)=3,
     * rounded up to 4.
     */
    public int getMinimumInSampleSize(final Dimension dimension)
    {
        int decodeSampleSize = 1;
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE)
        {
            if (dimension.width > dimension.height)
            {
                decodeSampleSize =
                        (int) Math.ceil((double) dimension.width / (double) MAX_BITMAP_SIZE);
            }
            else
            {
                decodeSampleSize =
                        (int) Math.ceil((double) dimension.height / (double) MAX_BITMAP_SIZE);
            }

            // Rounding up to a power of two keeps the longer side, once divided, at or below
            // MAX_BITMAP_SIZE.
            final double log2 = Math.log(decodeSampleSize) / Math.log(2);
            final double powerOf2 = Math.ceil(log2);
            decodeSampleSize = (int) Math.pow(2, (int) powerOf2);
        }

        return decodeSampleSize;
    }

    private Dimension getDimensions(final Resources resources, final int resourceId)
    {
        final android.graphics.BitmapFactory.Options options =
                new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeResource(resources, resourceId, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * The bounds come from a bounds-only decode, so no pixels are allocated before the pool
     * supplies a target.
     */
    private RefCountedBitmap getPooledBitmap(final Resources resources, final int resourceId)
    {
        final Dimension dimension = getDimensions(resources, resourceId);
        return _bitmapPool.getBitmap(dimension, Bitmap.Config.ARGB_8888, false);
    }

    private static int getMaxBitmapSize()
    {
        final int maxBitmapSize;

        // Uses the system display metrics, so it works at class load without a context. The longer
        // screen side picks the cap; for example, 1080x1920 gives 2048 and 1600x2560 gives 4096.
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int maxScreenDimension =
                Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        if (maxScreenDimension <= 2048)
        {
            maxBitmapSize = 2048;
        }
        else if (maxScreenDimension > 2048 && maxScreenDimension <= 4096)
        {
            maxBitmapSize = 4096;
        }
        else
        {
            // Screens larger than 4096 are logged as unsupported and still capped at 4096.
            DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                    "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)",
                    maxScreenDimension);
            maxBitmapSize = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d",
                maxBitmapSize);
        return maxBitmapSize;
    }

    private boolean isInstantViewable()
    {
        boolean fileIsInstantViewable = false;
        // True only when instant viewing is on in the settings and the folio currently open in the
        // model is instant viewable. A missing model or folio gives false.
        if (_settingService.isInstantViewingTurnedOn() && null != _model)
        {
            final Folio folio = _model.getCurrentFolio();
            if (null != folio)
            {
                fileIsInstantViewable = folio.isInstantViewable();
            }
        }

        return fileIsInstantViewable;
    }
}
