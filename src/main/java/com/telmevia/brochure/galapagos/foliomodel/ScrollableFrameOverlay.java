/*
 * Scrollable frame overlay holding per-orientation children, scroll options, scrollable bounds and
 * chunk grids.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public Rect portraitScrollableBounds = null;
    public Rect landscapeScrollableBounds = null;

    /**
     * Final and empty at construction, so children are added to these lists, never swapped out.
     */
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;

    /**
     * Three-level arrays that stay null until assigned; nothing here fills them.
     */
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;

    public ScrollableFrameOverlay(String id) {
        super(id);
        this.portraitChildren = new ArrayList<Overlay>();
        this.landscapeChildren = new ArrayList<Overlay>();
    }
}
