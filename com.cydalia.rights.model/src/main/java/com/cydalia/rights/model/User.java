package com.cydalia.rights.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A store user of one company. The rights id is taken from the rights object once one is set.
 */
public class User {

	private int id;
	private String loginName;
	private String loginPwd;
	private String firstname;
	private String surname;
	private String email;
	private int state;
	private int userRightsId;
	private UserRights userRights;
	private Company company;

	public User() {
	}

	/**
	 * Creates a user of the given company with the company's default rights (webUser: the
	 * default rights for users signed up via the web) and adds it to the company's users.
	 */
	public User(Company company, boolean webUser) {
		this.company = company;
		if (company != null) {
			CompanyRights cr = company.getCompanyRights();
			if (cr != null) {
				userRights = webUser ? cr.getDefaultRightsWebUser() : cr.getDefaultRights();
			}
			List<User> users = company.getUsers();
			if (users == null) {
				users = new LinkedList<User>();
				company.setUsers(users);
			}
			users.add(this);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getUserRightsId() {
		if (userRights != null) {
			return userRights.getId();
		}
		return userRightsId;
	}

	public void setUserRightsId(int userRightsId) {
		this.userRightsId = userRightsId;
	}

	public UserRights getUserRights() {
		return userRights;
	}

	public void setUserRights(UserRights userRights) {
		this.userRights = userRights;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	@Override
	public String toString() {
		return "User [login=" + loginName + ", name=" + firstname + " " + surname + ", email=" + email + ", state=" + state
				+ ", company=" + (company != null ? company.getCompanyName() : null) + "]";
	}
}
