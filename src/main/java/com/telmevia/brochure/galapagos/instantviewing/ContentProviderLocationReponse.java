package com.telmevia.brochure.galapagos.instantviewing;

/**
 * Answer about where an article's content can be read from before its folio is downloaded: whether
 * the article can be viewed that way at all, and the base URL its single assets are fetched from
 * (null when there is none).
 */
public class ContentProviderLocationReponse {

    private final boolean _instantViewable;
    /**
     * Null whenever the article has no single-asset location; check it before building an asset
     * URL from it.
     */
    private final String _assetBase;

    public ContentProviderLocationReponse(boolean instantViewable, String assetBase) {
        _instantViewable = instantViewable;
        _assetBase = assetBase;
    }

    public boolean getInstantViewable() {
        return _instantViewable;
    }

    public String getAssetBase() {
        return _assetBase;
    }
}
