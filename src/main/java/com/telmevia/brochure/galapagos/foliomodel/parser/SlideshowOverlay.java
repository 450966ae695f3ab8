/*
 * Holds the parsed settings of a slideshow overlay: separate asset maps and layouts for portrait
 * and landscape, plus playback flags and timings whose field initializers give the defaults kept
 * when nothing overrides them. Each layout pairs a display rectangle with a list of buttons, and
 * each button carries its bounds, a stop flag and string ids for its default, selected and target
 * states.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import android.graphics.Rect;

import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A slideshow overlay.
 */
class SlideshowOverlay extends Overlay {

    /**
     * LinkedHashMap iterates in insertion order, so assets come back in the order they were added.
     */
    public LinkedHashMap<String, Asset> portraitAssets;
    public LinkedHashMap<String, Asset> landscapeAssets;

    public Layout portraitLayout;
    public Layout landscapeLayout;
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;

    public boolean autoStart = false;
    public float autoStartDelay = 0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;

    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    static final class Button {
        public Rect bounds;
        public String defaultId;
        public String selectedId;
        public String targetId;
        public boolean stopEnabled;
    }

    public SlideshowOverlay(String id) {
        super(id);
    }
}
