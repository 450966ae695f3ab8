/*
 * Maps an installer package name or a library Marketplace value to the store label that analytics
 * reports.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.library.model.Marketplace;
import com.google.common.base.Strings;

public enum AnalyticsMarketPlace {
    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    SAMSUNG_STORE("samsungStore"),
    OTHER_STORE("otherStore"),
    NONE("");

    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    private static final String AMAZON_APPSTORE_PACKAGE_NAME = "com.amazon.venezia";
    private static final String SAMSUNG_APPS_PACKAGE_NAME = "com.sec.android.app.samsungapps";

    String _marketPlace;

    AnalyticsMarketPlace(String orientation) {
        _marketPlace = orientation;
    }

    public String toString() {
        return _marketPlace;
    }

    /** get AnalyticsMarketPlace from package name of App Store like "com.android.vending" */
    public static AnalyticsMarketPlace getDistributionChannel(String packageName) {
        // Null and empty names give NONE, whose label is the empty string.
        if(Strings.isNullOrEmpty(packageName)) {
            return NONE;
        }
        // The checks are prefix matches in this order; e.g. "com.amazon.venezia" gives
        // AMAZON_STORE, and any other non-empty name gives OTHER_STORE.
        return packageName.startsWith(GOOGLE_PLAY_PACKAGE_NAME)
                ? ANDROID_STORE
                : packageName.startsWith(AMAZON_APPSTORE_PACKAGE_NAME)
                ? AMAZON_STORE
                : packageName.startsWith(SAMSUNG_APPS_PACKAGE_NAME)
                ? SAMSUNG_STORE
                : OTHER_STORE;
    }

    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace sourceMarketplace) {
        // Unlike the package-name lookup, unmatched or null marketplaces give NONE here, never
        // OTHER_STORE.
        return sourceMarketplace == Marketplace.GOOGLE
                ? ANDROID_STORE
                : sourceMarketplace == Marketplace.AMAZON
                ? AMAZON_STORE
                : sourceMarketplace == Marketplace.SAMSUNG
                ? SAMSUNG_STORE
                : NONE;
    }
}
