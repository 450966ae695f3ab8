/*
 * Defines the log categories that DpsLog checks before writing. Each constant carries a log tag of
 * at most 23 characters and an enabled flag. The flag starts true for all constants except
 * PREVIEW_IMAGES and RENDERER. setEnabled can change it at runtime, and because each constant is
 * one shared instance, the change reaches every caller.
 */
package com.telmevia.brochure.galapagos.debug.log;

/**
 * Categories can be used to enable/disable logging
 */
public enum DpsLogCategory
{
	
	ACTIVITY ("ACTIVITY"),
	ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
	BACKGROUND_SERVICE("BACKGROUND SERVICE"),
	BITMAP_POOLING("BITMAP POOLING"),
	CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
	DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	INSTANTVIEWING("INSTANT VIEWING"),
	IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
	JS_BRIDGE("JS BRIDGE"),
	LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
	MEMORY("MEMORY"),
	MODEL("MODEL"),
	MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PDF("PDF"),
	PREVIEW_IMAGES("PREVIEW IMAGES", false),
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER", false),
	SDK("SDK"),
	SETTINGS("SETTINGS"),
	TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE("PERFORMANCE"),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	WEBVIEW("WEBVIEW"),
	HTML("HTML");
	
    private static final int MAX_TAG_LENGTH = 23;   // Android log tags are limited to 23 characters
    private static final String INVALID_TAG = "INVALIDTAG";
    
	private boolean _isEnabled = true;
	private final String _tag;
	
	
	DpsLogCategory(String tag) {
		// A null tag is replaced with INVALIDTAG, so the length check below never runs on null.
		if (tag == null) {
			tag = INVALID_TAG;
		}
		// Longer tags keep only their first 23 characters, so a 30-character tag is cut to 23.
		// EXTERNAL INTENT HANDLER is exactly 23 characters and stays whole.
		_tag = (tag.length() > MAX_TAG_LENGTH) ? tag.substring(0, MAX_TAG_LENGTH) : tag;
	}
	
	DpsLogCategory(String tag, boolean isEnabled)
    {
        this(tag);
        // This runs after the one-argument constructor, so the given flag replaces the default
        // true.
        _isEnabled = isEnabled;
    }
	
	public boolean isEnabled() { return _isEnabled; }
	
	public void setEnabled(boolean isEnabled) { _isEnabled = isEnabled; }
	
	public String getTag() { return _tag; }
}
