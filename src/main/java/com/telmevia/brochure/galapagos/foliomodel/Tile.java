/*
 * Groups one tile's content asset, bounds rectangle and two thumbnail assets with its index and a
 * list of overlays. Every field is final, but the overlay list starts empty and can still be
 * changed, so overlays are added after construction.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {

    public final int index;
    public final Asset content;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    public final List<Overlay> overlays;


    public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
        overlays = new ArrayList<>();
        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
