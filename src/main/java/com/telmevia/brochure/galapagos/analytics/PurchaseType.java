/*
 * Maps purchase kinds between two string forms: the analytics label returned by toString and the
 * viewer's entitlement notation. getPurchaseType matches a notation exactly and falls back to
 * UNKNOWN. fromString matches a label, ignoring case and surrounding spaces, and returns null when
 * nothing fits.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.model.Folio;

public enum PurchaseType {
    SINGLE("single", "receipt"),
    SUBSCRIPTION("subscription", "subscription"),
    FREE("free", "free"),
    EXTERNAL("external", "integrator"),
    PROMOTION("promotion", "promotion"),
    OTHER("other", "other"),
    /**
     * Both strings are null, so toString returns null and both lookups skip this value.
     */
    UNKNOWN(null, null);

    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation) {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override
    public String toString() {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation() {
        return _viewerPurchaseTypeNotation;
    }

    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
        // Free folios report FREE whatever their entitlement. Otherwise the entitlement string
        // maps by notation, so "integrator" gives EXTERNAL.
        return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
    }

    public static PurchaseType getPurchaseType(String viewerNotation){
        PurchaseType purchaseType = UNKNOWN;
        for ( PurchaseType type : PurchaseType.values() ) {
            // Checking UNKNOWN first keeps equals from being called on its null notation. A null
            // viewerNotation matches nothing and yields UNKNOWN.
            if (type != UNKNOWN && type._viewerPurchaseTypeNotation.equals(viewerNotation)) {
                purchaseType = type;
                break;
            }
        }
        return purchaseType;
    }

    public static PurchaseType fromString(String typeStr) {
        if( typeStr != null ) {
            typeStr = typeStr.trim();
            for (PurchaseType type : PurchaseType.values()) {
                // Comparing from typeStr lets UNKNOWN's null label simply fail. So " Subscription
                // " returns SUBSCRIPTION, but UNKNOWN can never be returned.
                if (typeStr.equalsIgnoreCase(type.toString())) {
                    return type;
                }
            }
        }
        return null;
    }
}
