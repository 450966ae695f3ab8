/*
 * Serializable value object carrying an article's metadata, including paired portrait and
 * landscape page counts, tiles, layout policies and thumbnails. It has no behaviour: every field
 * is public and mutable and starts as null, so readers must check each one before use.
 */
package com.telmevia.brochure.galapagos.model.vo;

import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure; adding, removing
 * or retyping fields changes it and stops previously serialized instances from being read back.
 */
public class ArticleDescriptor implements Serializable {
	/**
	 * Has no initializer, but as a boxed Integer it still defaults to null like the other fields.
	 */
	public Integer index;
	public String id = null;
    public String serverId = null;
	public Integer serverVersion = null;
	public Long downloadSize = null;
	public Long uncompressedSize = null;
	public String md5 = null;
	public String section = null;
	/**
	 * Holds a DownloadPriority constant or null, which is also what DownloadPriority.fromString
	 * returns for unrecognized text.
	 */
	public DownloadPriority downloadPriority = null;
	public Integer portraitPages = null;
	public Integer landscapePages = null;
	public List<Tile> portraitTiles = null;
	public List<Tile> landscapeTiles = null;
	public LayoutType portraitLayoutPolicy = null;
	public SupportedOrientations orientations = null;
	public Boolean isPortraitSmoothscrolling = null;
	public LayoutType landscapeLayoutPolicy = null;
	public Boolean isLandscapeSmoothscrolling = null;
	public String title = null;
	public String description = null;
	public String author = null;
	public String kicker = null;
	public Boolean hasPhoto = null;
	public Boolean hasVideo = null;
	public Boolean hasAudio = null;
	public Boolean hasSlideshow = null;
	public Boolean isAdvertisement = null;
	public Boolean hideFromToc = null;
	public TargetDimension targetDimensions = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public String portraitThumbnail = null;
	public String landscapeThumbnail = null;
	public String tocThumbnail = null;
	public Date lastUpdated = null;
	public Boolean alwaysDisplayOverlays = null;
	public Boolean enableZooming = null;
	public ArrayList<String> tags = null;
	public ArrayList<String> intents = null;
	public HashMap<String,String> otherMetadata = null;

	public File root = null;

	public Boolean isTrustedContent = null;
}
