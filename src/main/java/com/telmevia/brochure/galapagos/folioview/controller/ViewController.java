package com.telmevia.brochure.galapagos.folioview.controller;

import android.view.View;

/**
 * Public interface for all objects that provide a view to display.
 */
public interface ViewController {
    /**
     * Implementations supply the view that is displayed for them.
     */
    View getView();
}
