package com.telmevia.brochure.galapagos.model.vo;

/**
 * Adds local install state to the descriptor fields.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {

	/**
	 * Indicates whether the article is already extracted/installed.
	 */
	public Boolean isInstalled = null;
	/**
	 * Compare with serverVersion to tell whether an update is due.
	 */
	public Integer installedVersion = null;
	public String localStorageId = null;
}
