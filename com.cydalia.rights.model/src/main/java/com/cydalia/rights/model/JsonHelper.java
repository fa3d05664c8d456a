/*
 * Converts the rights model (users, companies, user rights with their download, developer,
 * translation and web parts, bundle install packages and login results) to and from a compact JSON
 * form, using Jackson's streaming parser and generator. Each reader starts on an object's
 * START_OBJECT token, reads one field name, steps to its value, and repeats until END_OBJECT;
 * nested objects are handed to another reader or to an inline loop that consumes through its own
 * closing token. readUserDetails is the main reader, and after its loop it resolves stored rights
 * ids into UserRights objects through UserDetails. writeUserDetailsAsJson writes the field names
 * readUserDetails looks for and uses RightsManager checks to decide which sections appear. Flags
 * are written as 1 only when true and are read back as int > 0, so a missing flag key means false.
 */
package com.cydalia.rights.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JsonHelper {
	
	/**
	 * Reads one user object. The parser must be on the user's START_OBJECT, which is the case when
	 * a caller has just stepped from a field name to its value. The method returns with the parser
	 * on the matching END_OBJECT, so the caller's loop goes on with the next field. Unknown keys
	 * are passed over, which works only when their value is a single token, because the loop does
	 * not skip nested children.
	 */
	public static User readUserFromJson(JsonParser jp) throws IOException {
		User user = new User();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
		    String cn = jp.getCurrentName();
		    // Step from the FIELD_NAME to its value; the getValueAs calls below read this current
		    // token.
		    jp.nextToken();
		    if (cn.equals("firstname")) {
		    	user.setFirstname(jp.getValueAsString());
		    } else if (cn.equals("surname")) {
		    	user.setSurname(jp.getValueAsString());
		    } else if (cn.equals("login")) {
		    	user.setLoginName(jp.getValueAsString());
		    } else if (cn.equals("id")) {
		    	// Jackson's getValueAsInt returns 0 when the token can't be converted to a number,
		    	// so a malformed id becomes 0.
		    	user.setId(jp.getValueAsInt());
		    } else if (cn.equals("email")) {
		    	user.setEmail(jp.getValueAsString());
		    } else if (cn.equals("rightId")) {
		    	int idRights = jp.getValueAsInt();
		    	user.setUserRightsId(idRights);
		    	// Only the rights id is stored here; the rights object is wired up later
		    	// once the full list of rights is available
		    } else if (cn.equals("state")) {
		    	user.setState(jp.getValueAsInt());
		    }
		}
		return user;
	}
	
	/**
	 * Reads a company with its CompanyRights. The rights object is created and attached before the
	 * loop, so the returned company always has one, even when no rights keys are present. Default
	 * rights are stored as placeholder UserRights that carry only an id. readUserDetails instead
	 * resolves those ids through UserDetails.
	 */
	public static Company readCompanyFromJson(JsonParser jp) throws IOException {
		Company c = new Company();
		CompanyRights cr = new CompanyRights();
		c.setCompanyRights(cr);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String cn = jp.getCurrentName();
			jp.nextToken();
			if (cn.equals("id")) {
				c.setId(jp.getValueAsInt());
			} else if (cn.equals("name")) {
				c.setCompanyName(jp.getValueAsString());
			} else if (cn.equals("address1")) {
				c.setAddressLine1(jp.getValueAsString());
			} else if (cn.equals("address2")) {
				c.setAddressLine2(jp.getValueAsString());
			} else if (cn.equals("zip")) {
				c.setZip(jp.getValueAsString());
			} else if (cn.equals("place")) {
				c.setPlace(jp.getValueAsString());
			} else if (cn.equals("country")) {
				c.setCountry(jp.getValueAsString());
			} else if (cn.equals("taxid")) {
				c.setTaxId(jp.getValueAsString());
			} else if (cn.equals("adminUserId")) {
				int idAdmin = jp.getValueAsInt();
				c.setAdminUserId(idAdmin);
			} else if (cn.equals("defRightsId")) {
				// The placeholder has only its id set; all flags and sub-rights stay at their
				// defaults.
				UserRights defRights = new UserRights();
				defRights.setId(jp.getValueAsInt());
				cr.setDefaultRights(defRights);
			} else if (cn.equals("defRightsWebId")) {
				UserRights defRightsWeb = new UserRights();
				defRightsWeb.setId(jp.getValueAsInt());
				cr.setDefaultRightsWebUser(defRightsWeb);
			} else if (cn.equals("bundleIdPrefix")) {
				cr.setBundleIdPrefix(jp.getValueAsString());
			} else if (cn.equals("adminUser")) {
				// The parser is on the nested user's START_OBJECT. readUserFromJson consumes it
				// through END_OBJECT, so this loop resumes at the next company field.
				User adminUser = readUserFromJson(jp);
				c.setAdminUser(adminUser);
			}
		}
		return c;
	}

	/**
	 * Reads the wrapped rights form that writeUserRightsAsJson produces when inclAll is true: id,
	 * name and grp at the top, with the flags inside a nested "r" object. The written vfr and vto
	 * keys are not handled here and are passed over as scalars.
	 */
	public static void readFullUserRightsFromJson(JsonParser jp, UserRights ur) throws IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String cn1 = jp.getCurrentName();
			jp.nextToken();
			if (cn1.equals("id")) {
				ur.setId(jp.getValueAsInt());
			} else if (cn1.equals("name")) {
				ur.setName(jp.getValueAsString());
			} else if (cn1.equals("grp")) {
				// grp is an int-coded flag: 1 gives true, while 0 or a missing key leaves it false
				// or unchanged.
				ur.setGroup(jp.getValueAsInt() > 0);
			} else if (cn1.equals("r")) {
				// The current token is the START_OBJECT of "r"; the called reader consumes it
				// through its END_OBJECT.
				readUserRightsFromJson(jp, ur);
			}
		}
	}

	/**
	 * Reads a bundle install package for the given user. isGroup decides ownership: a group
	 * package gets the user's company id and user id 0, otherwise it gets the user's id and
	 * company id 0. The true branch dereferences user.getCompany(), so the company must be set
	 * before that key is read.
	 */
	public static void readBundleInstPkgsFromJson(JsonParser jp, BundleInstPackage bip, User user) throws IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String cn1 = jp.getCurrentName();
			jp.nextToken();
			if (cn1.equals("id")) {
				bip.setId(jp.getValueAsInt());
			} else if (cn1.equals("name")) {
				bip.setName(jp.getValueAsString());
			} else if (cn1.equals("isGroup")) {
				// Unlike the int-coded flags elsewhere, this field is read as a JSON boolean.
				boolean isGroup = jp.getValueAsBoolean();
				if (isGroup) {
					bip.setCompanyId(user.getCompany().getId());
					bip.setUserId(0);
				} else {
					bip.setCompanyId(0);
					bip.setUserId(user.getId());
				}
			} else if (cn1.equals("bundleIds")) {
				List<String> bundleIds = new LinkedList<String>();
				// The current token is START_ARRAY; each nextToken yields one element until
				// END_ARRAY. An empty array gives an empty list, not null.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					bundleIds.add(jp.getValueAsString());
				}
				bip.setBundleIds(bundleIds);
			}
		}
	}
	
	/**
	 * Reads the flat rights object: the "r" object of the wrapped form, or the whole object when
	 * writeUserRightsAsJson ran with inclAll false. Keys that are absent never call their setter,
	 * so on a reused UserRights the earlier values stay. The dl, dev, tr and web sections each
	 * create a new object, attach it to ur and fill it in an inline loop that ends on that
	 * section's END_OBJECT.
	 */
	public static void readUserRightsFromJson(JsonParser jp, UserRights ur) throws IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String cn = jp.getCurrentName();
			jp.nextToken();
			if (cn.equals("cvu")) {
				// Each flag is true only for a positive number, for example 1 gives true and 0
				// gives false.
				ur.setCanViewUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("ccu")) {
				ur.setCanCreateUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("cdu")) {
				ur.setCanDeleteUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("ceu")) {
				ur.setCanEditUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("crp")) {
				ur.setCanResetPasswords(jp.getValueAsInt() > 0);
			} else if (cn.equals("cvc")) {
				ur.setCanViewCompanies(jp.getValueAsInt() > 0);
			} else if (cn.equals("ccc")) {
				ur.setCanCreateCompanies(jp.getValueAsInt() > 0);
			} else if (cn.equals("cdc")) {
				ur.setCanDeleteCompanies(jp.getValueAsInt() > 0);
			} else if (cn.equals("cec")) {
				ur.setCanEditCompanies(jp.getValueAsInt() > 0);
			} else if (cn.equals("cvb")) {
				ur.setCanViewBackupUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("ccb")) {
				ur.setCanCreateBackupUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("cdb")) {
				ur.setCanDeleteBackupUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("ceb")) {
				ur.setCanEditBackupUsers(jp.getValueAsInt() > 0);
			} else if (cn.equals("ccl")) {
				ur.setCanCreateLicenses(jp.getValueAsInt() > 0);
			} else if (cn.equals("cel")) {
				ur.setCanEditLicenses(jp.getValueAsInt() > 0);
			} else if (cn.equals("dl")) {
				// DownloadRights
				DownloadRights dl = new DownloadRights();
				// The object is attached before it is filled, so ur holds a DownloadRights even
				// when the "dl" object is empty.
				ur.setDownloadRights(dl);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String cnDl = jp.getCurrentName();
				    jp.nextToken();
				    if (cnDl.equals("hoc")) {
				    	dl.setHideOtherCompanyNames(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cvi")) {
				    	dl.setCanViewBundleInstallPkgs(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cci")) {
				    	dl.setCanCreateBundleInstallPkgs(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cdi")) {
				    	dl.setCanDeleteBundleInstallPkgs(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cei")) {
				    	dl.setCanEditBundleInstallPkgs(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cdf")) {
				    	dl.setCanDownloadFreeBundles(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cds")) {
				    	dl.setCanDownloadFreeScadaObjects(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("cdn")) {
				    	dl.setCanDownloadNonfreeBundles(jp.getValueAsInt() > 0);
				    } else if (cnDl.equals("eb")) {
				    	// eb and ib hold bundle id strings; ec and ic below hold company ids read
				    	// as ints.
				    	List<String> excludeBundleIds = new LinkedList<String>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		excludeBundleIds.add(jp.getValueAsString());
				    	}
				    	dl.setExcludeBundleIds(excludeBundleIds);
				    } else if (cnDl.equals("ib")) {
				    	List<String> includeBundleIds = new LinkedList<String>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		includeBundleIds.add(jp.getValueAsString());
				    	}
				    	dl.setIncludeBundleIds(includeBundleIds);
				    } else if (cnDl.equals("ec")) {
				    	List<Integer> excludeCompanyIds = new LinkedList<Integer>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		// A non-numeric element becomes 0 through getValueAsInt and is still
				    		// added to the list.
				    		excludeCompanyIds.add(jp.getValueAsInt());
				    	}
				    	dl.setExcludeCompanyIds(excludeCompanyIds);
				    } else if (cnDl.equals("ic")) {
				    	List<Integer> includeCompanyIds = new LinkedList<Integer>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		includeCompanyIds.add(jp.getValueAsInt());
				    	}
				    	dl.setIncludeCompanyIds(includeCompanyIds);
				    }
				}
			} else if (cn.equals("dev")) {
				// DeveloperRights
				DeveloperRights dev = new DeveloperRights();
				ur.setDeveloperRights(dev);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String cnDev = jp.getCurrentName();
				    jp.nextToken();
				    // The keys cdf, cds and cdn also appear in the "dl" section with other
				    // meanings; the nesting level decides which setters they reach.
				    if (cnDev.equals("cdf")) {
				    	dev.setCanDeleteFreeBundle(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cds")) {
				    	dev.setCanDeleteFreeScadaObject(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cdn")) {
				    	dev.setCanDeleteNonfreeBundle(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cuf")) {
				    	dev.setCanUploadFreeBundle(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cus")) {
				    	dev.setCanUploadFreeScadaObject(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cun")) {
				    	dev.setCanUploadNonfreeBundle(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cef")) {
				    	dev.setCanEditFreeBundle(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("ces")) {
				    	dev.setCanEditFreeScadaObject(jp.getValueAsInt() > 0);
				    } else if (cnDev.equals("cen")) {
				    	dev.setCanEditNonfreeBundle(jp.getValueAsInt() > 0);
				    }
				}
			} else if (cn.equals("tr")) {
				// TranslationRights
				TranslationRights tr = new TranslationRights();
				ur.setTranslationRights(tr);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String cnTr = jp.getCurrentName();
				    jp.nextToken();
				    if (cnTr.equals("bls")) {
				    	// Language lists are kept as strings in array order, and duplicates are
				    	// kept as given.
				    	List<String> bundleLanguages = new LinkedList<String>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		bundleLanguages.add(jp.getValueAsString());				    		
				    	}
				    	tr.setBundleLanguages(bundleLanguages);
				    } else if (cnTr.equals("cls")) {
				    	List<String> configuratorLanguages = new LinkedList<String>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		configuratorLanguages.add(jp.getValueAsString());				    		
				    	}
				    	tr.setConfiguratorLanguages(configuratorLanguages);
				    } else if (cnTr.equals("eb")) {
				    	List<String> excludeBundleIds = new LinkedList<String>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		excludeBundleIds.add(jp.getValueAsString());				    		
				    	}
				    	tr.setExcludeBundleIds(excludeBundleIds);
				    } else if (cnTr.equals("ib")) {
				    	List<String> includeBundleIds = new LinkedList<String>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {				    		
				    		includeBundleIds.add(jp.getValueAsString());
				    	}
				    	tr.setIncludeBundleIds(includeBundleIds);
				    } else if (cnTr.equals("ec")) {
				    	List<Integer> excludeCompanyIds = new LinkedList<Integer>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		excludeCompanyIds.add(jp.getValueAsInt());
				    	}
				    	tr.setExcludeCompanyIds(excludeCompanyIds);
				    } else if (cnTr.equals("ic")) {
				    	List<Integer> includeCompanyIds = new LinkedList<Integer>();
				    	while (jp.nextToken() != JsonToken.END_ARRAY) {
				    		includeCompanyIds.add(jp.getValueAsInt());
				    	}
				    	tr.setIncludeCompanyIds(includeCompanyIds);
				    }
				}
			} else if (cn.equals("web")) {
				// Web rights use the same int-coded flag convention as the other sections.
				WebRights r = new WebRights();
				ur.setWebRights(r);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String f = jp.getCurrentName();
				    jp.nextToken();
					if (f.equals("cew")) {
						r.setCanEditWeb(jp.getValueAsInt() > 0);
					} else if (f.equals("fa")) {
						r.setForumAdmin(jp.getValueAsInt() > 0);
					} else if (f.equals("cwf")) {
						r.setCanWriteToForum(jp.getValueAsInt() > 0);
					}
				}
			}

		}
	}

	/**
	 * Fills ud from the user-details object. Order matters. "company" must come before "users" and
	 * "companies", because those call ud.getCompany() to attach their lists. "user" must come
	 * before "company" for the user-to-company link to be set. In each "rights" element, "id" must
	 * precede name, grp and r. After the loop, every rights id stored on a user is replaced by the
	 * UserRights object that ud.getUserRights returns for that id. The final steps dereference
	 * ud.getUser() and ud.getCompany() without checks, so the input must contain both.
	 */
	public static void readUserDetails(JsonParser jp, UserDetails ud) throws IOException {
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String cn = jp.getCurrentName();
			jp.nextToken();
			if (cn.equals("user")) {
				// Current User
				ud.setUser(readUserFromJson(jp));
			} else if (cn.equals("company")) {
				// Company which contains the current user
				Company company = new Company();
				ud.setCompany(company);
				// If "company" arrives before "user", this link is not made, and the later setUser
				// does not add it.
				if (ud.getUser() != null) {
					ud.getUser().setCompany(company);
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
						// Default rights are looked up by id in ud, not created as placeholders as
						// readCompanyFromJson does.
						cr.setDefaultRights(ud.getUserRights(jp.getValueAsInt()));
					} else if (cn1.equals("allowWebUserAdmin")) {
						cr.setAllowCreateUserViaWebByAdminConfirmation(jp.getValueAsInt() > 0);
					} else if (cn1.equals("allowWebUserEmail")) {
						cr.setAllowCreateUserViaWebByEmailConfirmation(jp.getValueAsInt() > 0);
					} else if (cn1.equals("defRightsWebUserId")) {
						cr.setDefaultRightsWebUser(ud.getUserRights(jp.getValueAsInt()));
					} else if (cn1.equals("bundleIdPrefix")) {
						cr.setBundleIdPrefix(jp.getValueAsString());
					}
				}
			} else if (cn.equals("users")) {
				List<User> users = new LinkedList<User>();
				// The list is attached to the company first and then filled, so the company sees
				// every user added below.
				ud.getCompany().setUsers(users);
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					User user = readUserFromJson(jp);
					users.add(user);
					// Set company for user
					user.setCompany(ud.getCompany());
				}
			} else if (cn.equals("companies")) {
				List<Company> companies = new LinkedList<Company>();
				// Each sub-company is parsed inline. Unlike the top-level company, this loop
				// handles a nested adminUser object but not adminUserId or the default rights ids.
				ud.getCompany().setCompanies(companies);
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
							User adminUser = readUserFromJson(jp);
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
					// ur stays null until "id" is read, so the writer's order, with id first, is
					// what makes the later keys work.
					UserRights ur = null;
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String cn1 = jp.getCurrentName();
						jp.nextToken();
						if (cn1.equals("id")) {
							// The rights object comes from ud by id, so the data read here lands
							// on the object that the final pass later attaches to users.
							ur = ud.getUserRights(jp.getValueAsInt());
						} else if (cn1.equals("name")) {
							ur.setName(jp.getValueAsString());
						} else if (cn1.equals("grp")) {
							ur.setGroup(jp.getValueAsInt() > 0);
						} else if (cn1.equals("r")) {
							readUserRightsFromJson(jp, ur);
						}
					}
				}
			} else if (cn.equals("cnames")) {
				// Keys are company ids written as decimal strings, and values are company names.
				Map<Integer, String> companyNames = new HashMap<Integer, String>();
				ud.setCompanyNames(companyNames);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String key = jp.getCurrentName();
					int id = 0;
					try {
						// A key that doesn't parse keeps id 0 and is dropped below. For example
						// "17" is stored under 17, while "x", "0" and "-3" are skipped.
						id = Integer.parseInt(key);
					} catch (NumberFormatException e) {}
				    // The parser moves to the value even for a skipped key, so the next nextToken
				    // lands on the following key.
				    jp.nextToken();
				    String name = jp.getValueAsString();
					if (id > 0) {
						companyNames.put(id, name);
					}
				}
			}
		}

		// Resolve rights only now, because "users" and "rights" may come in either order and each
		// user carries only the id until this point.
		if (ud.getCompany() != null && ud.getCompany().getUsers() != null) {
			for (User u : ud.getCompany().getUsers()) {
				u.setUserRights(ud.getUserRights(u.getUserRightsId()));
			}
		}
		// Admin users of sub-companies were read with only a rights id, so they are resolved the
		// same way.
		if (ud.getCompany() != null && ud.getCompany().getCompanies() != null) {
			for (Company c : ud.getCompany().getCompanies()) {
				if (c.getAdminUser() != null) {
					c.getAdminUser().setUserRights(ud.getUserRights(c.getAdminUser().getUserRightsId()));
				}
			}
		}
		// Set UserRights that match the ID for current user and admin user
		ud.getUser().setUserRights(ud.getUserRights(ud.getUser().getUserRightsId()));
		if (ud.getCompany().getAdminUser() != null) {
			ud.getCompany().getAdminUser().setUserRights(ud.getUserRights(ud.getCompany().getAdminUser().getUserRightsId()));
		}

	}
	
	/**
	 * Writes one user-details object: the user, their company, then "users" and "companies" when
	 * RightsManager allows, then a "rights" array and "cnames". The rights array holds each rights
	 * object that the written data refers to, without duplicates: the user's own rights; when
	 * users may be edited, the company admin's, the two defaults and every company user's; when
	 * companies may be viewed, each sub-company admin's; and under the condition below, the group
	 * rights. The user's company and its admin user must be non-null.
	 */
	public static void writeUserDetailsAsJson(JsonGenerator jg, User user, List<UserRights> urGroups, Map<Integer, String> companyNames, List<DownloadRights> allDownloadRights) throws IOException {
		RightsManager rm = RightsManager.getInstance();

	    jg.writeStartObject();
	    // Current User
	    jg.writeFieldName("user");
	    writeUserAsJson(jg, user);
	    
	    // The user's own rights go in first, so they are the first element of the array.
	    List<UserRights> rights = new LinkedList<UserRights>();
	    if (user.getUserRights() != null) {
	    	rights.add(user.getUserRights());
	    }
	    
		// Company which contains the current user
	    jg.writeFieldName("company");
	    // With inclAdminUserInfo false, the company carries adminUserId rather than a nested admin
	    // user object.
	    writeCompanyAsJson(jg, user.getCompany(), true, false);
	    
    	Company c = user.getCompany();
	    if (rm.canViewUsers(user)) {
			// Users of company
	    	writeUsersAsJson(jg, user, rm);
		    if (rm.canEditUsers(user)) {
		    	// Add Rights for Company Admin User
		    	UserRights ur = c.getAdminUser().getUserRights();
		    	// contains relies on UserRights.equals here, while the loops further down compare
		    	// ids through containsUserRights.
		    	if (ur != null && !rights.contains(ur)) {
		    		rights.add(ur);
		    	}
		    	ur = c.getCompanyRights().getDefaultRights();
		    	if (ur != null && !rights.contains(ur)) {
		    		rights.add(ur);
		    	}
		    	ur = c.getCompanyRights().getDefaultRightsWebUser();
		    	if (ur != null && !rights.contains(ur)) {
		    		rights.add(ur);
		    	}
		    	if (c != null && c.getUsers() != null) {
			    	for (User u : c.getUsers()) {
			    		if (u.getUserRights() != null && !containsUserRights(rights, u.getUserRights().getId())) {
			    			rights.add(u.getUserRights());
			    		}
			    	}
		    	}
		    }
	    }
		if (rm.canViewCompanies(user)) {
			// Companies of company
			writeCompaniesAsJson(jg, user, rm);
			
			if (user.getCompany() != null && user.getCompany().getCompanies() != null) {
				for (Company c2 : user.getCompany().getCompanies()) {
					User adminUser = c2.getAdminUser();
					if (adminUser != null && adminUser.getUserRights() != null && 
							!containsUserRights(rights, adminUser.getUserRights().getId())) {
						rights.add(adminUser.getUserRights());
					}
				}
			}
		}
		// Group rights are only added for users holding the company admin's rights
		if (urGroups != null && user.getCompany().getAdminUser().getUserRightsId() == user.getUserRightsId()) {
			for (UserRights ur : urGroups) {
				if (!containsUserRights(rights, ur.getId())) {
					rights.add(ur);
				}
			}
		}
		// The user's own rights id is passed as omitInclOnUserRightId, so the ib and ic lists are
		// left out of that one entry, as traced in the method below.
		writeUserRightsAsJson(jg, rights, rm, allDownloadRights, user.getCompany().getId(), user.getUserRightsId());
		if (companyNames != null && !companyNames.isEmpty()) {
		    jg.writeFieldName("cnames");
		    jg.writeStartObject();
		    // Keys are unboxed and written as decimal strings, and entries with a null name are
		    // skipped. readUserDetails parses the keys back and keeps only positive ids.
		    for (int key : companyNames.keySet()) {
		    	String name = companyNames.get(key);
		    	if (name != null) {
		    		jg.writeStringField("" + key, name);
		    	}
		    }
		    jg.writeEndObject();
		}
	    jg.writeEndObject();
	}

	/**
	 * Writes the same document to a Writer. Under Jackson's default settings, closing the
	 * generator flushes the output and also closes the writer.
	 */
	public static void writeUserDetailsAsJson(User user, List<UserRights> urGroups, Map<Integer, String> companyNames, List<DownloadRights> allDownloadRights, Writer writer) {

		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			writeUserDetailsAsJson(jg, user, urGroups, companyNames, allDownloadRights);
			jg.close();
		} catch (IOException e) {
			// The exception is printed and rethrown unchecked. The writer may hold partial JSON.
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A linear scan that matches on the rights id alone, so two different objects with the same id
	 * count as duplicates.
	 */
	private static boolean containsUserRights(List<UserRights> rights, int id) {
		for (UserRights r : rights) {
			if (r.getId() == id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes a "companies" array of the user's sub-companies. Each one includes its company rights
	 * and a nested admin user object. Nothing is written when there is no company or no
	 * sub-company list.
	 */
	public static void writeCompaniesAsJson(JsonGenerator jg, User user, RightsManager rm) throws IOException {
		Company company = user.getCompany();
		if (company != null) {
			if (company.getCompanies() != null) {
				jg.writeFieldName("companies");
				jg.writeStartArray();
				for (Company c : company.getCompanies()) {
					writeCompanyAsJson(jg, c, true, true);
				}
				jg.writeEndArray();
			}
		}
	}

	/**
	 * Writes one company object. inclAdminUserInfo chooses between a numeric adminUserId and a
	 * nested adminUser object; either way getAdminUser() is dereferenced, so it must be non-null.
	 * inclCompanyRights controls the two allow flags and the default rights ids. bundleIdPrefix is
	 * written whenever the rights object has one. Jackson writes a null string field as JSON null.
	 */
	public static void writeCompanyAsJson(JsonGenerator jg, Company company, boolean inclCompanyRights, boolean inclAdminUserInfo) throws IOException {
	    jg.writeStartObject();
	    jg.writeNumberField("id", company.getId());
	    jg.writeStringField("name", company.getCompanyName());
	    jg.writeStringField("address1", company.getAddressLine1());
	    jg.writeStringField("address2", company.getAddressLine2());
	    jg.writeStringField("zip", company.getZip());
	    jg.writeStringField("place", company.getPlace());
	    jg.writeStringField("country", company.getCountry());
	    jg.writeStringField("taxid", company.getTaxId());
	    if (!inclAdminUserInfo) {
	    	jg.writeNumberField("adminUserId", company.getAdminUser().getId());
	    }
	    CompanyRights cr = company.getCompanyRights();
	    if (cr != null) {
	    	if (inclCompanyRights) {
	    		// Allow flags are written only when true, as 1, which matches the int > 0 reading.
	    		if (cr.isAllowCreateUserViaWebByAdminConfirmation()) {
	    			jg.writeNumberField("allowWebUserAdmin", 1);
	    		}
	    		if (cr.isAllowCreateUserViaWebByEmailConfirmation()) {
	    			jg.writeNumberField("allowWebUserEmail", 1);
	    		}
	    		if (cr.getDefaultRights() != null) {
	    			jg.writeNumberField("defRightsId", cr.getDefaultRights().getId());
	    		}
	    		if (cr.getDefaultRightsWebUser() != null) {
	    			jg.writeNumberField("defRightsWebUserId", cr.getDefaultRightsWebUser().getId());
	    		}
	    	}
	    	if (cr.getBundleIdPrefix() != null) {
	    		jg.writeStringField("bundleIdPrefix", cr.getBundleIdPrefix());
	    	}
	    }
	    if (inclAdminUserInfo) {
		    jg.writeFieldName("adminUser");
		    writeUserAsJson(jg, company.getAdminUser());
	    }
	    jg.writeEndObject();
	}

	/**
	 * rightId is taken from the attached UserRights object, not from the stored rights id, so a
	 * user whose rights are not resolved gets no rightId.
	 */
	public static void writeUserAsJson(JsonGenerator jg, User user) throws IOException {
		jg.writeStartObject();
		jg.writeNumberField("id", user.getId());
	    jg.writeStringField("login", user.getLoginName());
	    jg.writeStringField("firstname", user.getFirstname());
	    jg.writeStringField("surname", user.getSurname());
	    jg.writeStringField("email", user.getEmail());
	    jg.writeNumberField("state", user.getState());
	    if (user.getUserRights() != null) {
	    	jg.writeNumberField("rightId", user.getUserRights().getId());
	    }
	    jg.writeEndObject();
	}

	/**
	 * Writes the "users" array for the user's company; nothing is written when the company or its
	 * user list is null.
	 */
	private static void writeUsersAsJson(JsonGenerator jg, User user, RightsManager rm) throws IOException {
		Company c = user.getCompany();

		if (c != null) {
			if (c.getUsers() != null) {
			    jg.writeFieldName("users");
			    jg.writeStartArray();
		    	for (User u : c.getUsers()) {
		    		writeUserAsJson(jg, u);
		    	}
			    jg.writeEndArray();
			}
		}
	}

	/**
	 * A null list writes no "rights" field at all; an empty list writes an empty array.
	 */
	private static void writeUserRightsAsJson(JsonGenerator jg, List<UserRights> rights, RightsManager rm, List<DownloadRights> allDownloadRights, int companyId, int omitInclOnUserRightId) throws IOException {
		if (rights != null) {
		    jg.writeFieldName("rights");
		    jg.writeStartArray();
	    	for (UserRights ur : rights) {
				writeUserRightsAsJson(jg, ur, true, allDownloadRights, companyId, omitInclOnUserRightId);
			}
		    jg.writeEndArray();
		}
	}

	/**
	 * Passing null for allDownloadRights makes the full writer output the download id lists as
	 * stored, with no accessibility filtering. omitInclOnUserRightId 0 keeps ib and ic.
	 */
	public static void writeUserRightsAsJson(JsonGenerator jg, UserRights ur, boolean inclAll) throws IOException {
		writeUserRightsAsJson(jg, ur, inclAll, null, 0, 0);
	}

	/**
	 * With inclAll, the object holds id, name, grp, vfr and vto, and the flags go inside a nested
	 * "r" object. Without it, the flags sit directly in this object. Nested sections appear only
	 * when their objects are non-null. When allDownloadRights is given, download id lists are
	 * filtered by accessibility and ib and ic may be left out.
	 */
	public static void writeUserRightsAsJson(JsonGenerator jg, UserRights ur, boolean inclAll, List<DownloadRights> allDownloadRights, int companyId, int omitInclOnUserRightId) throws IOException {
		jg.writeStartObject();
		if (inclAll) {
			// An id of 0 or less is omitted, and a reader of the "rights" array then has no id to
			// look up.
			if (ur.getId() > 0) {
				jg.writeNumberField("id", ur.getId());
			}
			if (ur.getName() != null) {
				jg.writeStringField("name", ur.getName());
			}
			writeBooleanField(jg, "grp", ur.isGroup());
			// Validity bounds are written only when positive, so 0 means unset and is left out.
			if (ur.getValidFrom() > 0) {
				jg.writeNumberField("vfr", ur.getValidFrom());
			}
			if (ur.getValidTo() > 0) {
				jg.writeNumberField("vto", ur.getValidTo());
			}
			jg.writeFieldName("r");
			jg.writeStartObject();
		}

		writeBooleanField(jg, "cvu", ur.canViewUsers());
		writeBooleanField(jg, "ccu", ur.canCreateUsers());
		writeBooleanField(jg, "cdu", ur.canDeleteUsers());
		writeBooleanField(jg, "ceu", ur.canEditUsers());
		writeBooleanField(jg, "crp", ur.canResetPasswords());
		writeBooleanField(jg, "cvc", ur.canViewCompanies());
		writeBooleanField(jg, "ccc", ur.canCreateCompanies());
		writeBooleanField(jg, "cdc", ur.canDeleteCompanies());
		writeBooleanField(jg, "cec", ur.canEditCompanies());
		writeBooleanField(jg, "cvb", ur.canViewBackupUsers());
		writeBooleanField(jg, "ccb", ur.canCreateBackupUsers());
		writeBooleanField(jg, "cdb", ur.canDeleteBackupUsers());
		writeBooleanField(jg, "ceb", ur.canEditBackupUsers());
		writeBooleanField(jg, "ccl", ur.canCreateLicenses());
		writeBooleanField(jg, "cel", ur.canEditLicenses());
		
		if (ur.getDownloadRights() != null) {
			jg.writeFieldName("dl");
			jg.writeStartObject();
			DownloadRights dr = ur.getDownloadRights();
			writeBooleanField(jg, "hoc", dr.isHideOtherCompanyNames());
			
			writeBooleanField(jg, "cvi", dr.canViewBundleInstallPkgs());
			writeBooleanField(jg, "cci", dr.canCreateBundleInstallPkgs());
			writeBooleanField(jg, "cdi", dr.canDeleteBundleInstallPkgs());
			writeBooleanField(jg, "cei", dr.canEditBundleInstallPkgs());

			writeBooleanField(jg, "cdf", dr.canDownloadFreeBundles());
			writeBooleanField(jg, "cds", dr.canDownloadFreeScadaObjects());
			writeBooleanField(jg, "cdn", dr.canDownloadNonfreeBundles());
			// Without the list of download rights, the four id lists are copied as stored.
			if (allDownloadRights == null) {
				if (dr.getExcludeBundleIds() != null) {
					jg.writeFieldName("eb");
					jg.writeStartArray();
					for (String s : dr.getExcludeBundleIds()) {
						jg.writeString(s);
					}
					jg.writeEndArray();
				}
				if (dr.getIncludeBundleIds() != null) {
					jg.writeFieldName("ib");
					jg.writeStartArray();
					for (String s : dr.getIncludeBundleIds()) {
						jg.writeString(s);
					}
					jg.writeEndArray();
				}
				if (dr.getExcludeCompanyIds() != null) {
					jg.writeFieldName("ec");
					jg.writeStartArray();
					for (int i : dr.getExcludeCompanyIds()) {
						jg.writeNumber(i);
					}
					jg.writeEndArray();
				}
				if (dr.getIncludeCompanyIds() != null) {
					jg.writeFieldName("ic");
					jg.writeStartArray();
					for (int i : dr.getIncludeCompanyIds()) {
						jg.writeNumber(i);
					}
					jg.writeEndArray();
				}
			} else {
				// Only ids accessible under all given download rights are written
				if (dr.getExcludeBundleIds() != null) {
					jg.writeFieldName("eb");
					jg.writeStartArray();
					for (String s : dr.getExcludeBundleIds()) {
						// A bundle id is written only when every entry in allDownloadRights
						// accepts it for companyId. For example, if the second of two entries
						// denies "b", "b" is dropped. With an empty allDownloadRights list, every
						// id is written.
						boolean isAccessible = true;
						for (DownloadRights d : allDownloadRights) {
							if (!d.isBundleAccessible(companyId, s)) {
								isAccessible = false;
								break;
							}
						}
						if (isAccessible) {
							jg.writeString(s);
						}
					}
					jg.writeEndArray();
				}
				// ib is left out only when omitInclOnUserRightId is nonzero and equals this
				// entry's id. For example, with value 4, the rights with id 4 lose ib and ic while
				// id 7 keeps them; with 0, every entry keeps them.
				if (omitInclOnUserRightId == 0 || omitInclOnUserRightId != ur.getId()) {
					if (dr.getIncludeBundleIds() != null) {
						jg.writeFieldName("ib");
						jg.writeStartArray();
						for (String s : dr.getIncludeBundleIds()) {
							boolean isAccessible = true;
							for (DownloadRights d : allDownloadRights) {
								if (!d.isBundleAccessible(companyId, s)) {
									isAccessible = false;
									break;
								}
							}
							if (isAccessible) {
								jg.writeString(s);
							}
						}
						jg.writeEndArray();
					}
				}
				if (dr.getExcludeCompanyIds() != null) {
					jg.writeFieldName("ec");
					jg.writeStartArray();
					for (int i : dr.getExcludeCompanyIds()) {
						boolean isAccessible = true;
						for (DownloadRights d : allDownloadRights) {
							// Company ids are checked with isCompanyAccessible alone; companyId
							// plays no part here.
							if (!d.isCompanyAccessible(i)) {
								isAccessible = false;
								break;
							}
						}
						if (isAccessible) {
							jg.writeNumber(i);
						}
					}
					jg.writeEndArray();
				}
				// Same omission rule as for ib above, applied to the include-company list.
				if (omitInclOnUserRightId == 0 || omitInclOnUserRightId != ur.getId()) {
					if (dr.getIncludeCompanyIds() != null) {
						jg.writeFieldName("ic");
						jg.writeStartArray();
						for (int i : dr.getIncludeCompanyIds()) {
							boolean isAccessible = true;
							for (DownloadRights d : allDownloadRights) {
								if (!d.isCompanyAccessible(i)) {
									isAccessible = false;
									break;
								}
							}
							if (isAccessible) {
								jg.writeNumber(i);
							}
						}
						jg.writeEndArray();
					}
				}
			}
			jg.writeEndObject();
		}
		if (ur.getDeveloperRights() != null) {
			jg.writeFieldName("dev");
			jg.writeStartObject();
			DeveloperRights devr = ur.getDeveloperRights();
			writeBooleanField(jg, "cdf", devr.canDeleteFreeBundle());
			writeBooleanField(jg, "cds", devr.canDeleteFreeScadaObject());
			writeBooleanField(jg, "cdn", devr.canDeleteNonfreeBundle());
			writeBooleanField(jg, "cuf", devr.canUploadFreeBundle());
			writeBooleanField(jg, "cus", devr.canUploadFreeScadaObject());
			writeBooleanField(jg, "cun", devr.canUploadNonfreeBundle());
			writeBooleanField(jg, "cef", devr.canEditFreeBundle());
			writeBooleanField(jg, "ces", devr.canEditFreeScadaObject());
			writeBooleanField(jg, "cen", devr.canEditNonfreeBundle());
			jg.writeEndObject();
		}
		if (ur.getTranslationRights() != null) {
			jg.writeFieldName("tr");
			jg.writeStartObject();
			
			// Translation lists are always written as stored; allDownloadRights does not filter
			// them.
			if (ur.getTranslationRights().getBundleLanguages() != null) {
				jg.writeFieldName("bls");
				jg.writeStartArray();
				for (String s : ur.getTranslationRights().getBundleLanguages()) {
					jg.writeString(s);
				}
				jg.writeEndArray();
			}
			if (ur.getTranslationRights().getConfiguratorLanguages() != null) {
				jg.writeFieldName("cls");
				jg.writeStartArray();
				for (String s : ur.getTranslationRights().getConfiguratorLanguages()) {
					jg.writeString(s);
				}
				jg.writeEndArray();
			}
			if (ur.getTranslationRights().getExcludeBundleIds() != null) {
				jg.writeFieldName("eb");
				jg.writeStartArray();
				for (String s : ur.getTranslationRights().getExcludeBundleIds()) {
					jg.writeString(s);
				}
				jg.writeEndArray();
			}
			if (ur.getTranslationRights().getIncludeBundleIds() != null) {
				jg.writeFieldName("ib");
				jg.writeStartArray();
				for (String s : ur.getTranslationRights().getIncludeBundleIds()) {
					jg.writeString(s);
				}
				jg.writeEndArray();
			}
			if (ur.getTranslationRights().getExcludeCompanyIds() != null) {
				jg.writeFieldName("ec");
				jg.writeStartArray();
				for (int i : ur.getTranslationRights().getExcludeCompanyIds()) {
					jg.writeNumber(i);
				}
				jg.writeEndArray();
			}
			if (ur.getTranslationRights().getIncludeCompanyIds() != null) {
				jg.writeFieldName("ic");
				jg.writeStartArray();
				for (int i : ur.getTranslationRights().getIncludeCompanyIds()) {
					jg.writeNumber(i);
				}
				jg.writeEndArray();
			}
			jg.writeEndObject();
		}
		if (ur.getWebRights() != null) {
			jg.writeFieldName("web");
			jg.writeStartObject();

			writeBooleanField(jg, "cew", ur.getWebRights().canEditWeb());
			writeBooleanField(jg, "fa", ur.getWebRights().isForumAdmin());
			writeBooleanField(jg, "cwf", ur.getWebRights().canWriteToForum());
			
			jg.writeEndObject();
		}
		
		// Closes the nested "r" object opened above; the final writeEndObject closes the rights
		// object itself.
		if (inclAll) {
			jg.writeEndObject();
		}
		jg.writeEndObject();
	}

	/**
	 * A false value writes nothing, so readers must treat a missing key as false.
	 */
	private static void writeBooleanField(JsonGenerator jg, String key, boolean value) throws JsonGenerationException, IOException {
		if (value) {
			jg.writeNumberField(key, 1);
		}
	}

	/**
	 * Writes a JSON array with one object per user: id, the login name as "name", and "imageurl"
	 * for users found in hasUserImage by equals. An IOException is printed and not rethrown, so
	 * the writer may hold partial output.
	 */
	public static void writeForumUsers(PrintWriter writer, List<User> userList, List<User> hasUserImage) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);

		    jg.writeStartArray();
		    
			for (User user : userList) {
			    jg.writeStartObject();
			    jg.writeNumberField("id", user.getId());
			    jg.writeStringField("name", user.getLoginName());
			    if (hasUserImage.contains(user)) {
				    // The image reference is a relative query fragment built only from the user
				    // id, for example id 12 gives "getuserimage=12".
				    jg.writeStringField("imageurl", "getuserimage=" + user.getId());
			    }
			    jg.writeEndObject();
			}
			
		    jg.writeEndArray();
		    // Closing the generator flushes the buffered output to the writer.
		    jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses a login response string into a LoginStatus. The status starts at 5 and is set to 0
	 * only when a "sessionId" field is read; the message holds an error text or a parse failure.
	 * "sessionId" must come before "timestamp", "id" and "userDetails", because those use the
	 * LoginData it creates.
	 */
	public static LoginStatus createLoginStatusFromJson(String json) {
		LoginStatus ls = new LoginStatus(5);
		// A null, empty or whitespace-only input returns at once with status 5 and a fixed
		// message.
		if (json == null || json.trim().equals("")) {
			ls.setMessage("Empty response.");
			return ls;
		}
		LoginData ld = null;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(json);
			jp.nextToken(); // skip START_OBJECT
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String cn = jp.getCurrentName();
				jp.nextToken();
				if (cn.equals("sessionId")) {
					ld = new LoginData(jp.getValueAsString());
					ls.setLoginData(ld);
					ls.setStatus(0);
				} else if (cn.equals("timestamp")) {
					ld.setTimestamp(jp.getValueAsLong());
				} else if (cn.equals("id")) {
					ld.setId(jp.getValueAsInt());
				} else if (cn.equals("name")) {
				} else if (cn.equals("surname")) {
				} else if (cn.equals("company")) {
				} else if (cn.equals("userDetails")) {
					// readUserDetails needs both "user" and "company" inside this object, as its
					// final pass dereferences them.
					UserDetails ud = new UserDetails();
					readUserDetails(jp, ud);
					ld.setUserDetails(ud);
				} else if (cn.equals("error")) {
					// An error stops parsing at once. The status depends on order:
					// {"sessionId":"a","error":"x"} returns status 0 with message "x", while an
					// error that comes first keeps status 5.
					String msg = jp.getValueAsString();
					ls.setMessage(msg);
					jp.close();
					return ls;
				}
			}
			jp.close(); // ensure resources get cleaned up timely and properly
		} catch (IOException e) {
			// The message of the parse failure becomes the status message, with status 5 even
			// after a "sessionId". The parser is not closed on this path.
			ls.setStatus(5);
			ls.setMessage(e.getMessage());
		}
		return ls;
	}

}
