/*
 * Builds a user's view of their company from one JSON object: the user, the company with its
 * rights settings, the company's users, sub-companies, named rights sets and a map of company
 * names. The string constructor walks the JSON with a streaming parser and fills the fields, while
 * the no-argument constructor and setters let callers assemble the same state directly. Rights
 * sets are shared through getUserRights, which creates an entry on first request. A rights id
 * referenced by the company's default settings and by the rights array therefore resolves to one
 * UserRights object, whichever appears first.
 */
package com.cydalia.rights.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserDetails {
	
	private User user;
	
	private Company company;
	
	/**
	 * Keyed by rights id; getUserRights adds entries on demand, so this map also grows when
	 * callers look up ids it does not yet hold.
	 */
	private Map<Integer, UserRights> userRights = new HashMap<Integer, UserRights>();
	
	/**
	 * Stays null until a cnames object is read or setCompanyNames is called; until then
	 * getCompanyName returns null for every id.
	 */
	private Map<Integer, String> companyNames;

	public UserDetails() {
	
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public void setUserRights(Map<Integer, UserRights> userRights) {
		this.userRights = userRights;
	}
	
	public void setCompanyNames(Map<Integer, String> companyNames) {
		this.companyNames = companyNames;
	}
	
	public UserRights getUserRights(int id) {
		UserRights ur = userRights.get(id);
		// An unknown id yields a new empty rights object with that id, stored so that later
		// lookups and the JSON reader share it.
		if (ur == null) {
			ur = new UserRights(); 
			ur.setId(id);
			userRights.put(id, ur);
		}
		return ur;
	}
	
	public UserDetails(String json) {
		if (json != null) {
			
			System.out.println("UserData=" + json);
			
			// parse json
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				jp.nextToken(); // will return JsonToken.START_OBJECT
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String cn = jp.getCurrentName();
				    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					
					if (cn.equals("user")) {
						user = JsonHelper.readUserFromJson(jp);
						
					} else if (cn.equals("company")) {
						company = new Company();
						// The user is linked to the company only if the user key came earlier in
						// the JSON.
						if (user != null) {
							user.setCompany(company);
						}
						CompanyRights cr = new CompanyRights();
						company.setCompanyRights(cr);
						
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String cn1 = jp.getCurrentName();
							jp.nextToken();
							
							if (cn1.equals("id")) {
								company.setId(jp.getValueAsInt());
							} else if (cn1.equals("name")) {
								company.setCompanyName(jp.getValueAsString());
							} else if (cn1.equals("address1")) {
								company.setAddressLine1(jp.getValueAsString());
							} else if (cn1.equals("address2")) {
								company.setAddressLine2(jp.getValueAsString());
							} else if (cn1.equals("zip")) {
								company.setZip(jp.getValueAsString());
							} else if (cn1.equals("place")) {
								company.setPlace(jp.getValueAsString());
							} else if (cn1.equals("country")) {
								company.setCountry(jp.getValueAsString());
							} else if (cn1.equals("taxid")) {
								company.setTaxId(jp.getValueAsString());
							} else if (cn1.equals("adminUserId")) {
								company.setAdminUserId(jp.getValueAsInt());
							} else if (cn1.equals("defRightsId")) {
								// Default rights are resolved through getUserRights, so they point
								// at the same object that the rights array fills for that id.
								cr.setDefaultRights(getUserRights(jp.getValueAsInt()));
							} else if (cn1.equals("allowWebUserAdmin")) {
								cr.setAllowCreateUserViaWebByAdminConfirmation(jp.getValueAsInt() > 0);
							} else if (cn1.equals("allowWebUserEmail")) {
								cr.setAllowCreateUserViaWebByEmailConfirmation(jp.getValueAsInt() > 0);
							} else if (cn1.equals("defRightsWebUserId")) {
								cr.setDefaultRightsWebUser(getUserRights(jp.getValueAsInt()));
							} else if (cn1.equals("bundleIdPrefix")) {
								cr.setBundleIdPrefix(jp.getValueAsString());
							} 
						}
					} else if (cn.equals("users")) {
						List<User> users = new LinkedList<User>();
						// The users and companies arrays attach to the company object read
						// earlier, so the company key must precede them in the JSON.
						company.setUsers(users);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							User user = JsonHelper.readUserFromJson(jp);
							users.add(user);
							user.setCompany(company);
						}
					} else if (cn.equals("companies")) {
						List<Company> companies = new LinkedList<Company>();
						company.setCompanies(companies);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							Company c = new Company();
							companies.add(c);

							CompanyRights cr = new CompanyRights();
							c.setCompanyRights(cr);
							
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String cn1 = jp.getCurrentName();
								jp.nextToken();
								
								if (cn1.equals("id")) {
									c.setId(jp.getValueAsInt());
								} else if (cn1.equals("name")) {
									c.setCompanyName(jp.getValueAsString());
								} else if (cn1.equals("address1")) {
									c.setAddressLine1(jp.getValueAsString());
								} else if (cn1.equals("address2")) {
									c.setAddressLine2(jp.getValueAsString());
								} else if (cn1.equals("zip")) {
									c.setZip(jp.getValueAsString());
								} else if (cn1.equals("place")) {
									c.setPlace(jp.getValueAsString());
								} else if (cn1.equals("country")) {
									c.setCountry(jp.getValueAsString());
								} else if (cn1.equals("taxid")) {
									c.setTaxId(jp.getValueAsString());
								} else if (cn1.equals("adminUser")) {
									// Sub-companies carry their admin as a full user object,
									// whereas the main company stores only the admin's id.
									User adminUser = JsonHelper.readUserFromJson(jp);
									c.setAdminUser(adminUser);
								} else if (cn1.equals("allowWebUserAdmin")) {
									cr.setAllowCreateUserViaWebByAdminConfirmation(jp.getValueAsInt() > 0);
								} else if (cn1.equals("allowWebUserEmail")) {
									cr.setAllowCreateUserViaWebByEmailConfirmation(jp.getValueAsInt() > 0);
								} else if (cn1.equals("bundleIdPrefix")) {
									cr.setBundleIdPrefix(jp.getValueAsString());
								} 
							}
						}
					} else if (cn.equals("rights")) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							UserRights ur = null;
							// Each rights entry must list id before name, grp or r, because those
							// fields write into the object chosen by id.
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String cn1 = jp.getCurrentName();
								jp.nextToken();
								
								if (cn1.equals("id")) {
									int id = jp.getValueAsInt();
									ur = getUserRights(id);
								} else if (cn1.equals("name")) {
									ur.setName(jp.getValueAsString());
								} else if (cn1.equals("grp")) {
									ur.setGroup(jp.getValueAsInt() > 0);
								} else if (cn1.equals("r")) {
									JsonHelper.readUserRightsFromJson(jp, ur);
								} 
							}
						}
					} else if (cn.equals("cnames")) {
						companyNames = new HashMap<Integer, String>();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String key = jp.getCurrentName();
							
							int id = 0;
							try {
								// Keys are company ids as text; a non-numeric key leaves id at 0
								// and, like any id at or below 0, is skipped, so
								// {"12":"Foo","x":"Bar"} keeps only 12.
								id = Integer.parseInt(key);
							} catch (NumberFormatException e) {
							}
							
							jp.nextToken();
							String name = jp.getValueAsString();
							if (id > 0) {
								companyNames.put(id, name);
							}
						}
					}
				}
			} catch (IOException e) {
				// A read error is printed and swallowed, leaving whatever fields were parsed up to
				// that point.
				e.printStackTrace();
			}
		}
	}

	public User getUser() {
		return user;
	}

	public Company getCompany() {
		return company;
	}

	public Map<Integer, UserRights> getUserRights() {
		return userRights;
	}
	
	public String getCompanyName(int id) {
		if (companyNames != null) {
			return companyNames.get(id);
		}
		return null;
	}
	
}
