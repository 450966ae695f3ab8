/*
 * Adds a local install flag, installed version and storage id to a section.
 */
package com.telmevia.brochure.galapagos.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;
}
