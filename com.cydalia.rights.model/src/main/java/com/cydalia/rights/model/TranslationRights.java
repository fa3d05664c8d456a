package com.cydalia.rights.model;

import java.util.List;

/**
 * Can be used to define limitations on the rights to translate bundles
 */
public class TranslationRights {
	
	/**
	 * List of ISO language codes of languages that are allowed to be edited by a user in the configurator
	 */
	private List<String> configuratorLanguages = null;
	
	/**
	 * List of ISO language codes of languages that are allowed to be edited by a user in bundles
	 */
	private List<String> bundleLanguages = null;
	
	/**
	 * A list of bundle ids that are allowed to be translated.
	 */
	private List<String> includeBundleIds;
	
	/**
	 * A list of bundle ids that are not allowed to be translated.
	 */
	private List<String> excludeBundleIds;
	
	/**
	 * A list of company IDs for which the related content is available to translate.
	 */
	private List<Integer> includeCompanyIds;
	
	/**
	 * A list of company IDs for which the related content is not available to translate
	 */
	private List<Integer> excludeCompanyIds;
	
	/**
	 * Getters and setters hand over the list reference as is, so a caller's later changes to a
	 * list show up here. A null list stays null; every field starts as null.
	 */
	public List<String> getConfiguratorLanguages() {
		return configuratorLanguages;
	}
	public void setConfiguratorLanguages(List<String> configuratorLanguages) {
		this.configuratorLanguages = configuratorLanguages;
	}
	public List<String> getBundleLanguages() {
		return bundleLanguages;
	}
	public void setBundleLanguages(List<String> bundleLanguages) {
		this.bundleLanguages = bundleLanguages;
	}
	/**
	 * The include and exclude bundle and company lists are four independent fields, and nothing
	 * here checks one against another, so an id may appear in both.
	 */
	public List<String> getIncludeBundleIds() {
		return includeBundleIds;
	}
	public void setIncludeBundleIds(List<String> includeBundleIds) {
		this.includeBundleIds = includeBundleIds;
	}
	public List<String> getExcludeBundleIds() {
		return excludeBundleIds;
	}
	public void setExcludeBundleIds(List<String> excludeBundleIds) {
		this.excludeBundleIds = excludeBundleIds;
	}
	public List<Integer> getIncludeCompanyIds() {
		return includeCompanyIds;
	}
	public void setIncludeCompanyIds(List<Integer> includeCompanyIds) {
		this.includeCompanyIds = includeCompanyIds;
	}
	public List<Integer> getExcludeCompanyIds() {
		return excludeCompanyIds;
	}
	public void setExcludeCompanyIds(List<Integer> excludeCompanyIds) {
		this.excludeCompanyIds = excludeCompanyIds;
	}

}
