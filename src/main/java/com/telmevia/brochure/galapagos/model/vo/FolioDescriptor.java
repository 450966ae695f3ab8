/*
 * Serializable value object describing a folio: its identity, versions, layout, store details,
 * entitlement fields and the descriptors of its articles and sections. All fields are public; the
 * two descriptor lists start empty, and every other field starts null except updateOnly.
 */
package com.telmevia.brochure.galapagos.model.vo;

import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.model.DistributionState;
import com.telmevia.brochure.galapagos.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {

    /**
     * This is the only primitive field, so it defaults to false and can never be null.
     */
    public boolean updateOnly = false;
	public String id = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public SupportedOrientations orientation = null;
	public Boolean isRightBinding = null;
	public TargetDimension targetDimensions = null;
	/**
	 * Has no explicit initializer but still defaults to null.
	 */
	public Long downloadSize;
	public Date date = null;
	public Date lastUpdated = null;
	public File root = null;
	/**
	 * Both descriptor lists start empty rather than null, so callers can add to them directly;
	 * they are serialized with the folio, so their elements must be serializable too.
	 */
	public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
	public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
	public String magazineTitle = null;
	public String folioNumber = null;
	public String description = null;
	public String storeDescription = null;
	public String issueTitle = null;
	public String subpath = null;
	public String filter = null;
	public Date coverDate = null;
	public String productId = null;
	public Boolean isFree = null;
	public Integer serverVersion = null;
	public Boolean hasSections = null;
    public DistributionState distributionState = null;
	public Integer landscapePreviewVersion = null;
	public Integer portraitPreviewVersion = null;
    public String issueId = null;
    public String price = null;
	public String entitlementType = null;
	public String subscriberId = null;
	public String subscriberType = null;
}
