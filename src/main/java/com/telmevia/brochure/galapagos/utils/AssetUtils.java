package com.telmevia.brochure.galapagos.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
    public static final String BANNER_DIRECTORY = "banner";
    public static final String BANNER_FILENAME = "index.html";
    public static final String BANNER_URL = AssetUtils.ASSETS_URL_PREFIX + AssetUtils.BANNER_DIRECTORY + "/" + AssetUtils.BANNER_FILENAME;

    public static final String LIBRARY_DIRECTORY = "library";
    public static final String LIBRARY_FILENAME = "index.html";
    public static final String LIBRARY_URL = AssetUtils.ASSETS_URL_PREFIX + AssetUtils.LIBRARY_DIRECTORY + "/" + AssetUtils.LIBRARY_FILENAME;

    public static final String ASSETS_URL_PREFIX = "file:///android_asset/";

    @Inject
    public AssetUtils(Context context) {
        this._context = context;
    }

    public boolean evaluateBannerAvailability() {
        boolean enabled = false;
        try {
            AssetManager assetMgr = _context.getAssets();
            // Compares exact entry names directly inside the banner directory, so a file nested
            // deeper or differing in case does not count.
            for (String s : assetMgr.list(BANNER_DIRECTORY)) {
                if (BANNER_FILENAME.equals(s)) {
                    enabled = true;
                    break;
                }
            }
        } catch (IOException e) {
            enabled = false;
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return enabled;
    }

    public boolean evaluateLibraryAvailability() {
        boolean enabled = false;

        try {
            AssetManager assetMgr = _context.getAssets();
            List<String> fileList = Arrays.asList(assetMgr.list(LIBRARY_DIRECTORY));
            // Same test as the banner check, done with List.contains instead of a loop.
            enabled = fileList.contains(LIBRARY_FILENAME);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return enabled;
    }

    private Context _context;
}
