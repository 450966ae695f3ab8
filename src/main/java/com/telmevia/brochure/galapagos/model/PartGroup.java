/*
 * A content item that exposes its folio parts as a signaling map keyed by string.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;

public interface PartGroup<T> extends Content<T> {
    public SignalingMap<String, FolioPart<?>> getPartsMap();
}
