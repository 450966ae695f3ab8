/*
 * Describes an audio overlay: the source URI, play and pause button assets for each orientation,
 * and auto-start and background-play options.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {

    public Uri uri;

    /**
     * All four lists stay null until the caller assigns them.
     */
    public List<Asset> landscapePlayAssets;
    public List<Asset> landscapePauseAssets;
    public List<Asset> portraitPlayAssets;
    public List<Asset> portraitPauseAssets;

    public boolean autoStart = false;
    public int autoStartDelay = 0;

    public boolean continuePlayingInBackground = false;

    public AudioOverlay(String id) {
        super(id);
    }
}
