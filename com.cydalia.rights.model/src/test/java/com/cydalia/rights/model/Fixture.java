package com.cydalia.rights.model;

import java.util.Arrays;

/**
 * A company (id 10) whose admin (user 1, rights 1) may manage users, companies and backup users
 * but not licences, and a user (id 2) with the company's default rights (id 2).
 */
class Fixture {
	final Company company = new Company();
	final UserRights adminRights = new UserRights();
	final UserRights userRights = new UserRights();
	final User admin;
	final User user;

	Fixture() {
		company.setId(10);
		company.setCompanyName("Example Company");
		company.setCompanyRights(new CompanyRights());
		adminRights.setId(1);
		adminRights.setName("admin");
		adminRights.setCanViewUsers(true);
		adminRights.setCanCreateUsers(true);
		adminRights.setCanEditUsers(true);
		adminRights.setCanDeleteUsers(true);
		adminRights.setCanResetPasswords(true);
		adminRights.setCanViewCompanies(true);
		adminRights.setCanCreateCompanies(true);
		adminRights.setCanEditCompanies(true);
		adminRights.setCanCreateBackupUsers(true);
		DownloadRights dr = new DownloadRights();
		dr.setCanDownloadFreeBundles(true);
		dr.setCanDownloadNonfreeBundles(true);
		dr.setCanViewBundleInstallPkgs(true);
		adminRights.setDownloadRights(dr);

		userRights.setId(2);
		userRights.setName("user");
		userRights.setCanViewUsers(true);
		userRights.setCanCreateLicenses(true);
		DownloadRights udr = new DownloadRights();
		udr.setCanDownloadFreeBundles(true);
		udr.setCanDownloadNonfreeBundles(true);
		udr.setExcludeBundleIds(Arrays.asList("blocked"));
		userRights.setDownloadRights(udr);
		DeveloperRights dev = new DeveloperRights();
		dev.setCanUploadFreeBundle(true);
		userRights.setDeveloperRights(dev);
		company.getCompanyRights().setDefaultRights(userRights);

		admin = new User(company, false);
		admin.setId(1);
		admin.setLoginName("admin");
		admin.setUserRights(adminRights);
		company.setAdminUser(admin);
		user = new User(company, false);
		user.setId(2);
		user.setLoginName("user");
		user.setFirstname("Jane");
	}
}
