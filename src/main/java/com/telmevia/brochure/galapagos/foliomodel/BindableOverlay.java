/*
 * Overlay that carries a mutable, initially empty list of bindings.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    public BindableOverlay(String id) {
        super(id);
    }
}
