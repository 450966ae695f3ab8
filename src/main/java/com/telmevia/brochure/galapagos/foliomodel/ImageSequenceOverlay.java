/*
 * Frame-sequence overlay with per-orientation frame lists and playback options.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
    public List<Asset> landscapeAssets;
    public List<Asset> portraitAssets;

    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    /**
     * Defaults: 16 frames per second, no auto start, zero delay and loopCount 0. This loopCount is
     * separate from BaseOverlayAction's.
     */
    public float framesPerSecond = 16f;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public int loopCount = 0;
    public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
