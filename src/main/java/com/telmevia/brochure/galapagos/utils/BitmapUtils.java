package com.telmevia.brochure.galapagos.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {}

    /**
     * Setting inBitmap with inMutable lets decoding reuse the given bitmap's memory. inSampleSize
     * 2 decodes at half width and half height.
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap recycleable, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = recycleable;
        options.inSampleSize = sampleSize;
        options.inMutable = true;

        return options;

    }

    /**
     * Computes the estimated size in bytes of an ARGB_8888 bitmap given its dimensions.
     * <p>
     * Use the overload taking a {@code config} for other bit encodings like RGB_565 or ALPHA_8.
     *
     * @return size of bitmap {@code (width*height*sizePerPixel)}
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Computes the estimated size in bytes of a bitmap given its dimensions and {@code config}.
     *
     * @return size of bitmap {@code (width*height*sizePerPixel)}
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        int bytesPerPixel = getBytesPerPixel(config);
        // Plain int multiply, so very large dimensions overflow. For example, 1000x1000 ARGB_8888
        // gives 4,000,000.
        return width * height * bytesPerPixel;
    }

    /**
     * Returns the amount of bytes needed to represent a single pixel in a bitmap.
     * ARGB_4444 is counted as 4 bytes from API 19 on.
     */
    public int getBytesPerPixel(Bitmap.Config config) {
        // Configs not listed throw instead of using this initial value.
        int bytesPerPixel = 4;

        switch (config) {
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
                bytesPerPixel = 2;
                break;
            case ARGB_4444:
                // From API 19 (KITKAT), ARGB_4444 is counted as 4 bytes, otherwise 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bytesPerPixel = 4;
                } else {
                    bytesPerPixel = 2;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }
        return bytesPerPixel;
    }
}
