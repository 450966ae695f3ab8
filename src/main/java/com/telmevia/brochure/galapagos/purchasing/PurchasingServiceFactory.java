package com.telmevia.brochure.galapagos.purchasing;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.model.Marketplace;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for building the proper {@code PurchasingService} based on the
 * configured marketplace. It caches the purchasing service once it has been
 * created so that only one instance is created.
 */
@Singleton
public class PurchasingServiceFactory
{
    /* DI */
    @Inject
    SettingsService _settingsService;

    /* Instance vars */
    private PurchasingService enabledPurchasingService = null;

    @Inject
    public PurchasingServiceFactory()
    {
        // Nothing to do here.
    }

    /**
     * Gets the PurchasingService for the configured marketplace.
     */
    public synchronized PurchasingService getPurchasingService()
    {
        // Only a non-null result is cached, so when the marketplace matches neither branch every
        // call re-reads the settings and returns null again.
        if (enabledPurchasingService != null)
        {
            // Return what's in cache
            return enabledPurchasingService;
        }

        PurchasingService purchasingService = null;

        // The marketplace is read once per branch test; any value other than GOOGLE or AMAZON,
        // including SAMSUNG, leaves the service null.
        if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
        {
            DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
            purchasingService = new GooglePurchasingService();
        }
        else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
        {
            DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
            purchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
        }

        // Save in cache
        enabledPurchasingService = purchasingService;

        // The method is synchronized, so concurrent first callers cannot create two services.
        return purchasingService;
    }
}
