package com.cydalia.rights.model;

import java.util.List;

/**
 * A named set of bundle ids to install together, owned by a company (group package) or by a
 * single user.
 */
public class BundleInstPackage {

	private int id;
	private String name;
	private int companyId;
	private int userId;
	private List<String> bundleIds;

	public BundleInstPackage() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public List<String> getBundleIds() {
		return bundleIds;
	}

	public void setBundleIds(List<String> bundleIds) {
		this.bundleIds = bundleIds;
	}
}
