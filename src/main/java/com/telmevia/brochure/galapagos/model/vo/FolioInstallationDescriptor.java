/*
 * Extends the folio descriptor with local install state and two lists of article and section
 * installation descriptors. These lists start empty and are separate fields from the inherited
 * descriptor lists.
 */
package com.telmevia.brochure.galapagos.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {

	/**
	 * Indicates whether the folio is already unpacked/installed.
	 */
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;
	public List<ArticleInstallationDescriptor> articleInstallationDescriptors =
		new ArrayList<ArticleInstallationDescriptor>();
	public List<SectionInstallationDescriptor> sectionInstallationDescriptors =
		new ArrayList<SectionInstallationDescriptor>();
}
