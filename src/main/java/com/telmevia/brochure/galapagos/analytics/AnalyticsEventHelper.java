package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This is a helper class to get dependent data for Analytics events.
 */
public class AnalyticsEventHelper {
    /**
     * Byte lengths in trim are measured in this encoding.
     */
    private static final String CHARSET = "UTF-8";

    private static final int TRUNCATION_SIZE_FOR_EVENT_NAME = 10;
    private static final int TRUNCATION_SIZE_FOR_FOLIO_NUMBER = 27;
    private static final int TRUNCATION_SIZE_FOR_STACK_TITLE = 25;
    private static final int TRUNCATION_SIZE_FOR_SCREEN_ID = 3;
    private static final int TRUNCATION_SIZE_FOR_OVERLAY_ID = 25;

    /**
     * Returns products string for Marketplace Purchase Start/Complete action events
     * products is in the format "PurchaseType;Sku[.MarketplaceName];Units;Price"
     * only for FOLIO_PURCHASE_START: "PurchaseType;Sku[.MarketplaceName]"
     * only for FOLIO_PURCHASE_COMPLETE: "PurchaseType;Sku[.MarketplaceName];Units;Price"
     */
    public static String getProductsString(TrackEvent event) {
        String productsString = null;
        if(event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
                event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            productsString = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);
            if(event.marketplace != null && ! Strings.isNullOrEmpty(event.marketplace.toString())) {
                productsString = String.format(Locale.US, "%s.%s", productsString, event.marketplace.toString());
            }
            if(event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                String price = getPriceFromFormattedPrice(event.formattedPrice);
                productsString = String.format(Locale.US, "%s;%d;%s", productsString, event.units, price);
            }
        }
        return productsString;
    }

    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        // Removes digits, separators and whitespace, leaving the currency text; for "$4.99" this
        // leaves "$".
        String priceStringPart = formattedPrice.replaceAll("[0-9.,\\s+]","");

        Locale[] locales = NumberFormat.getAvailableLocales();
        // Takes the first locale whose symbol matches, in its own locale or in the default one, so
        // a shared symbol such as "$" returns whichever locale comes first.
        for (Locale locale : locales) {
            if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(priceStringPart) ||
                    NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(priceStringPart)) {
                return locale;
            }
        }
        // Used when no symbol matches, for example when the price has no currency text.
        Locale fallbackLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;
        DpsLog.e(DpsLogCategory.ANALYTICS,
                "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, fallbackLocale.toString());
        return fallbackLocale;
    }

    /**
     * @param formattedPrice The formatted Price
     * @return The ISO 4217 string code corresponding to the given formatted price
     */
    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        Locale locale = getLocaleOfFormattedPrice(formattedPrice);
        return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
    }

    /**
     * Splits the currency text from the number: "€ 4,99" gives "4.99" and "4,99 €" gives "4.99".
     */
    private static String getPriceFromFormattedPrice(String formattedPrice) {
        String trimmedPrice = formattedPrice.trim();

        String priceStringPart = trimmedPrice.replaceAll("[0-9.,\\s+]","");
        int startIndexOfPriceStringPart = trimmedPrice.indexOf(priceStringPart);

        String priceNumberPart;
        if(startIndexOfPriceStringPart == 0) {
            int endIndexOfPriceStringPart = priceStringPart.length();
            priceNumberPart = trimmedPrice.substring(endIndexOfPriceStringPart).trim();
        } else {
            priceNumberPart = trimmedPrice.substring(0, startIndexOfPriceStringPart).trim();
        }
        // The last separator is the decimal one, unless it repeats; all other separators group
        // digits and are dropped, so "1,299.00" and "1.299,00" both give "1299.00".
        int decimalIndex = Math.max(priceNumberPart.lastIndexOf('.'), priceNumberPart.lastIndexOf(','));
        if (decimalIndex >= 0 && priceNumberPart.indexOf(priceNumberPart.charAt(decimalIndex)) != decimalIndex) {
            decimalIndex = -1;
        }
        if (decimalIndex >= 0) {
            priceNumberPart = priceNumberPart.substring(0, decimalIndex).replaceAll("[.,]", "") + "."
                    + priceNumberPart.substring(decimalIndex + 1);
        } else {
            priceNumberPart = priceNumberPart.replaceAll("[.,]", "");
        }

        return priceNumberPart;
    }

    /**
     * Returns orientation for a folio given the folio's supported orientations and the actual orientation of the device
     * @param maxOrientationSetting The folio's supported orientations
     * @param orientation The actual orientation of the device
     * @return The orientation for the folio
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations maxOrientationSetting, AnalyticsOrientation orientation) {
        // Only a single-orientation folio overrides the device orientation; the flip direction is
        // kept and the axis is forced.
        if(maxOrientationSetting == SupportedOrientations.LANDSCAPE_ONLY) {
            if(orientation.isFlipped()) {
                orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.LANDSCAPE;
            }
        } else if(maxOrientationSetting == SupportedOrientations.PORTRAIT_ONLY){
            if(orientation.isFlipped()) {
                orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.PORTRAIT;
            }
        }

        return orientation;
    }

    /**
     * Refreshes only network status and orientation, leaving all other cached fields as they were
     * when cached.
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent trackEvent) {
        cachedEvent.networkStatus = trackEvent.networkStatus;
        // Only the first event type decides, so eventTypes must not be empty.
        if(TrackEventType.isFolioRelatedEvent(cachedEvent.eventTypes.get(0))) {
            // Orientation for Folio-related events has to be adapted based on the supported orientations of the Folio
            cachedEvent.orientation = getOrientationForFolio(cachedEvent.folioSupportedOrientations, trackEvent.orientation);
        } else {
            cachedEvent.orientation = trackEvent.orientation;
        }
    }

    /**
     * Construct page name for Omniture analytics using event name, folio and stack
     * e.g. "Event Name | Folio | Stack"
     * @return Constructed page name for Omniture analytics
     */
    public static String getOmniturePageName(TrackEvent event) {
        // Stack title is used first and stack id only when there is no title; stack data is added
        // only when there is a folio name.
        String pageName = event.getName();

        if(!Strings.isNullOrEmpty(event.folioName)) {
            pageName +=  " | " + event.folioName;
            if(!Strings.isNullOrEmpty(event.stackTitle)) {
                pageName += " | " + event.stackTitle;
            } else if(!Strings.isNullOrEmpty(event.stackId)) {
                pageName += " | " + event.stackId;
            }
        }

        return pageName;
    }

    /**
     * Construct event context for Omniture analytics using the truncated short event name, folio, stack,
     * screen and overlay
     * @return Constructed event context for Omniture analytics, or null if the event has no short name
     */
    public static String getEventContext(TrackEvent event) {
        // Parts are joined with " | " and each is cut to its own limit; screen and overlay are
        // added only when stack data was added.
        String eventTypeShortString = event.eventTypes.get(0).getShortEventName();
        if(eventTypeShortString == null || eventTypeShortString.length() <=0 ) {
            return null;
        }
        String eventContext = trim(eventTypeShortString, TRUNCATION_SIZE_FOR_EVENT_NAME);

        boolean hasStackData = false;
        if(!Strings.isNullOrEmpty(event.folioName)) {
            eventContext += " | " + trim(event.folioName, TRUNCATION_SIZE_FOR_FOLIO_NUMBER);
            if(!Strings.isNullOrEmpty(event.stackTitle)) {
                eventContext += " | " + trim(event.stackTitle, TRUNCATION_SIZE_FOR_STACK_TITLE);
                hasStackData = true;
            } else if(!Strings.isNullOrEmpty(event.stackId)) {
                eventContext += " | " + trim(event.stackId, TRUNCATION_SIZE_FOR_STACK_TITLE);
                hasStackData = true;
            }
        }
        if(hasStackData) {
            if(!Strings.isNullOrEmpty(event.screenId)) {
                eventContext += " | " + trim(event.screenId, TRUNCATION_SIZE_FOR_SCREEN_ID);
            }
            if(!Strings.isNullOrEmpty(event.overlayName)) {
                eventContext += " | " + trim(event.overlayName, TRUNCATION_SIZE_FOR_OVERLAY_ID);
            }
        }

        return eventContext;
    }

    /**
     * Cuts the string so its UTF-8 form stays within the given number of bytes; strings already
     * within the limit are returned unchanged.
     */
    private static String trim(String string, int maximalCharLength) {
        try
        {
            byte[] b = string.getBytes(CHARSET);
            // If longer than maximal byteNumber
            if (b.length > maximalCharLength)
            {
                int copiedByteCount = 0;    // Number of chars that fit
                int i = 0;                  // Byte index of the current char
                while (copiedByteCount <= maximalCharLength)
                {
                    // If it's a 1 byte char
                    if ((b[i] & 0x80) == 0)
                    {
                        i++;
                    }
                    else if ((b[i] & 0xC0) == 0x80)
                    {
                        i += 2;
                    }
                    else if ((b[i] & 0xE0) == 0xC0)
                    {
                        i += 3;
                    }
                    else
                    {
                        i += 4;
                    }
                    // If the current char will fit in byte array
                    if (i <= maximalCharLength)
                    {
                        copiedByteCount++;
                    }
                    else
                    {
                        string = string.substring(0, copiedByteCount);
                        break;
                    }
                }
            }
        }
        catch (UnsupportedEncodingException exception)
        {
            string = "";
        }
        return string;
    }

    /**
     * tells if an event is a persisted event
     */
    public static boolean isPersistedData(int evarIndex) {
        // The eVars whose data is persisted.
        return (evarIndex == OmnitureTracker.INDEX_APP_VERSION ||
                evarIndex == OmnitureTracker.INDEX_VIEWER_VERSION ||
                evarIndex == OmnitureTracker.INDEX_SEGMENT_ID ||
                evarIndex == OmnitureTracker.INDEX_PUBLICATION_ID ||
                evarIndex == OmnitureTracker.INDEX_VIEWER_TYPE ||
                evarIndex == OmnitureTracker.INDEX_VISITOR_ID ||
                evarIndex == OmnitureTracker.INDEX_DISTRIBUTION_CHANNEL);
    }
}
