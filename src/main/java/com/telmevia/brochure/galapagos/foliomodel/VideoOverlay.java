/*
 * Holds a video overlay's changeable playback settings and its source Uri, with defaults set in
 * the constructor.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public boolean playInContext;
    public boolean showControlsByDefault;
    public boolean autoStart;
    public int autoStartDelay;
    public boolean hideWhenFinishedPlaying;
    public boolean allowPause;
    public Uri uri;

    /**
     * uri stays null and autoStartDelay is zero. Playback plays in context, can be paused and
     * hides when finished, with no auto start and no controls shown by default.
     */
    public VideoOverlay(String name) {
        super(name);
        this.playInContext = true;
        this.showControlsByDefault = false;
        this.autoStart = false;
        this.autoStartDelay = 0;
        this.hideWhenFinishedPlaying = true;
        this.allowPause = true;
    }
}
