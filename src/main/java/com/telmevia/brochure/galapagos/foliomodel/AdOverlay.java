/*
 * Holds the settings for an ad overlay: provider, slot name, keyword sets and key/value pairs.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
    
    public static final String MEDIALETS_PROVIDER = "medialets";
    
    public String provider = "";
    public String slotName = "";

    /**
     * Linked sets and maps keep insertion order and drop duplicate keys.
     */
    public Set<String> keywords = new LinkedHashSet<String>();
    public Set<String> blockingKeywords = new LinkedHashSet<String>();
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();

    public AdOverlay(String id) {
        super(id);
    }
}
