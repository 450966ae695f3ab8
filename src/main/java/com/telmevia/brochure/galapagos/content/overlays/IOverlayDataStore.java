/*
 * Saves and looks up arbitrary per-overlay data keyed by the Overlay model.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.foliomodel.Overlay;

public interface IOverlayDataStore {
    void storeDataForOverlay(Overlay datum, Object data);
    Object retrieveDataForOverlay(Overlay datum);
}
