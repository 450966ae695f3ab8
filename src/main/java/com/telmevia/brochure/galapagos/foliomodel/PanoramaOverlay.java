/*
 * Panorama overlay: view limits, rotation, field-of-view range, and six assets per orientation.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public class PanoramaOverlay extends Overlay {

    public float upLimit = 0, downLimit = 0, leftLimit = 0, rightLimit = 0;
    public float rotX = 0, rotY = 0;
    public float initialFieldOfView = 55f;
    public float minFieldOfView = 0f, maxFieldOfView = 100f;
    public boolean useRectilinearFieldOfView = false;
    /**
     * ASSET_COUNT is a compile-time constant, so this forward use compiles. Each array gets six
     * slots, all null until filled.
     */
    public Asset[] portraitAssets = new Asset[ASSET_COUNT];
    public Asset[] landscapeAssets = new Asset[ASSET_COUNT];

    public static final int ASSET_COUNT = 6;

    public PanoramaOverlay(String id) {
        super(id);
    }
}
