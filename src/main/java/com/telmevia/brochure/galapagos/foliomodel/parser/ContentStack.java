/*
 * A descriptor for one content stack: asset and overlay lists for each orientation, scrolling and
 * layout options, and descriptive metadata such as title, tags and content flags. The constructor
 * gives text fields empty strings and collections empty instances. The asset and overlay lists,
 * lastUpdated, contentId, subFolio and toc stay null until filled.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import android.net.Uri;

import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {

	private static final long serialVersionUID = 1L;

	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;
	public SupportedOrientations smoothScrolling;
	public LayoutType layout;
	public boolean alwaysDisplayOverlays;
	public boolean enableZooming;
	
	public String title;
	public String description;
	public String author;
	public String kicker;
	public ArrayList<String> tags;
	public ArrayList<String> intents;
	public Date lastUpdated;
	public boolean hasPhoto;
	public boolean hasVideo;
	public boolean hasAudio;
	public boolean hasSlideshow;
	public boolean isAdvertisement;
	public boolean hideFromToc;
	public String section;
	public String contentId;
	public HashMap<String, String> otherMetadata;
	public String subFolio;
	public Uri toc;
	public boolean isTrustedContent;

	/**
	 * Package-private, so only code in the parser package creates stacks. The defaults are
	 * vertical layout, no smooth scrolling, overlays always shown, zooming off and content not
	 * trusted.
	 */
	ContentStack() {
		smoothScrolling = SupportedOrientations.NONE;
		layout = LayoutType.VERTICAL;
		alwaysDisplayOverlays = true;
		enableZooming = false;
		
		title = "";
		description = "";
		author = "";
		kicker = "";
		tags = new ArrayList<>();
		intents = new ArrayList<>();
		hasPhoto = false;
		hasVideo = false;
		hasAudio = false;
		hasSlideshow = false;
		isAdvertisement = false;
		hideFromToc = false;
		otherMetadata = new HashMap<>();
		// section starts empty rather than null, like the other text fields.
		section = "";

		isTrustedContent = false;
	}
}
