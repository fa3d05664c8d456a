package com.cydalia.rights.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A company with its users, its admin user and the companies it manages.
 */
public class Company {

	private int id;
	private String companyName;
	private String addressLine1;
	private String addressLine2;
	private String zip;
	private String place;
	private String country;
	private String taxId;
	private User adminUser;
	private int adminUserId;
	private CompanyRights companyRights;
	private List<User> users;
	private List<Company> companies;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTaxId() {
		return taxId;
	}

	public void setTaxId(String taxId) {
		this.taxId = taxId;
	}

	/**
	 * When only the admin's id was read (JSON "adminUserId"), the admin is looked up among the
	 * company's users.
	 */
	public User getAdminUser() {
		if (adminUser == null && adminUserId != 0 && users != null) {
			for (User u : users) {
				if (u.getId() == adminUserId) {
					adminUser = u;
					break;
				}
			}
		}
		return adminUser;
	}

	public void setAdminUser(User adminUser) {
		this.adminUser = adminUser;
	}

	public void setAdminUserId(int adminUserId) {
		this.adminUserId = adminUserId;
	}

	public CompanyRights getCompanyRights() {
		return companyRights;
	}

	public void setCompanyRights(CompanyRights companyRights) {
		this.companyRights = companyRights;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<Company> getCompanies() {
		return companies;
	}

	public void setCompanies(List<Company> companies) {
		this.companies = companies;
	}

	public void addCompany(Company company) {
		if (companies == null) {
			companies = new LinkedList<Company>();
		}
		companies.add(company);
	}
}
