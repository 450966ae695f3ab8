package com.telmevia.brochure.galapagos.content;

/**
 * An interface for content that listens for changes from an #ImmediateScreen
 * 
 */
public interface OnImmediateScreenChangeListener {

    /**
     * Callback for when ImmediateScreen has received enter event.
     */
    public void onImmediateScreenEnter();

    /**
     * Callback for when ImmediateScreen has received exit event.
     */
    public void onImmediateScreenExit();

}
