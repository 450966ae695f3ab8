/*
 * Button overlay with normal, down, selected and disabled assets for each orientation.
 */
package com.telmevia.brochure.galapagos.foliomodel;

public class ButtonOverlay extends BindableOverlay {

    public Asset landscapeNormalAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeSelectedAsset;
    public Asset landscapeDisabledAsset;

    public Asset portraitNormalAsset;
    public Asset portraitDownAsset;
    public Asset portraitSelectedAsset;
    public Asset portraitDisabledAsset;

    /**
     * Defaults to 500; no unit is given here.
     */
    public int stateTransitionDuration = 500;

    public ButtonOverlay(String id) {
        super(id);
    }

}
