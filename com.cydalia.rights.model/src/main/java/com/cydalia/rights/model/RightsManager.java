/*
 * Holds the permission rules for users, backup users, licenses, companies, downloads, developer
 * uploads, translations and web features, and the operations that create or change those objects
 * only after the matching rule passes. Every boolean check is built from one of four private
 * abstract checkers. In each, an anonymous subclass's canDo reads one flag, and check applies that
 * flag to the company admin's rights as a ceiling before testing the subject's own rights. The
 * create, delete, update and change methods call these checks and return false or null on refusal
 * without touching anything. Rights edits go through hasRightToChangeRight, which maps short keys
 * to the check the editing user must pass, and limitRightsToMyRights narrows a rights set so it
 * grants nothing beyond the editor's own.
 */
package com.cydalia.rights.model;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RightsManager {

	/**
	 * Lazily created shared instance; it stays null until getInstance is first called.
	 */
	private static RightsManager instance;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards. main below
	 * builds its own separate instance and does not use this one.
	 */
	public static RightsManager getInstance() {
		if (instance == null) {
			instance = new RightsManager();
		}
		return instance;
	}
	
	/**
	 * Entry point that runs the sample scenario in test on a fresh instance.
	 */
	public static void main(String[] args) {
		RightsManager rm = new RightsManager();
		rm.test();
	}
	
	/**
	 * Builds one sample company with a fully permissive rights set and a master user as its admin.
	 * It then prints what createUser returns when that master user creates a second user. The
	 * printed value is null whenever canCreateUsers(masterUser) fails, because createUser builds
	 * nothing in that case.
	 */
	private void test() {
		Company c = new Company();
		c.setCompanyName("Example Company");
			c.setAddressLine1("Sample Street 1");
			c.setZip("1000");
			c.setPlace("Sampletown");
			c.setCountry("Austria");
			c.setTaxId("ATU00000000");
		// This single rights object becomes both the company's default rights and its default
		// web-user rights below, so a later change to one is seen through the other.
		UserRights ur = new UserRights();
			ur.setCanCreateUsers(true);
			ur.setCanViewUsers(true);
			ur.setCanEditUsers(true);
			ur.setCanDeleteUsers(true);
			ur.setCanResetPasswords(true);
			ur.setCanCreateBackupUsers(true);
			ur.setCanViewBackupUsers(true);
			ur.setCanEditBackupUsers(true);
			ur.setCanDeleteBackupUsers(true);
			ur.setCanCreateLicenses(true);
			ur.setCanEditLicenses(true);
			ur.setCanCreateCompanies(true);
			ur.setCanEditCompanies(true);
			ur.setCanViewCompanies(true);
			ur.setCanDeleteCompanies(true);
			// The validity window is set to 0..0 here; limitRightsToMyRights compares these bounds
			// numerically when it narrows rights granted by a user holding this set.
			ur.setValidFrom(0L);
			ur.setValidTo(0L);
		DownloadRights dr = new DownloadRights();
			dr.setCanCreateBundleInstallPkgs(true);
			dr.setCanDeleteBundleInstallPkgs(true);
			dr.setCanDownloadFreeBundles(true);
			dr.setCanDownloadFreeScadaObjects(true);
			dr.setCanDownloadNonfreeBundles(true);
			dr.setCanEditBundleInstallPkgs(true);
			dr.setCanViewBundleInstallPkgs(true);
		ur.setDownloadRights(dr);
		DeveloperRights devr = new DeveloperRights();
			devr.setCanDeleteFreeBundle(true);
			devr.setCanDeleteFreeScadaObject(true);
			devr.setCanDeleteNonfreeBundle(true);
			devr.setCanEditFreeBundle(true);
			devr.setCanEditFreeScadaObject(true);
			devr.setCanEditNonfreeBundle(true);
			devr.setCanUploadFreeBundle(true);
			devr.setCanUploadFreeScadaObject(true);
			devr.setCanUploadNonfreeBundle(true);
		ur.setDeveloperRights(devr);
		TranslationRights tr = new TranslationRights();
			// Both language lists receive every ISO 639 language code the JDK reports, wrapped by
			// Arrays.asList in fixed-size lists.
			tr.setConfiguratorLanguages(Arrays.asList(Locale.getISOLanguages()));
			tr.setBundleLanguages(Arrays.asList(Locale.getISOLanguages()));
		ur.setTranslationRights(tr);
		// With null payment info, any rights built this way fail every check constructed with
		// checkPaymentInfo true, such as nonfree bundle downloads and nonfree developer actions.
		ur.setPaymentInfo(null);
		CompanyRights cr = new CompanyRights();
			cr.setAllowCreateUserViaWebByAdminConfirmation(false);
			cr.setAllowCreateUserViaWebByEmailConfirmation(false);
			cr.setDefaultRights(ur);
			cr.setDefaultRightsWebUser(ur);
		c.setCompanyRights(cr);
		// The second constructor argument is false here; createUser passes true only when no
		// creating user is given.
		User masterUser = new User(c, false);
		masterUser.setLoginName("jd");
		masterUser.setLoginPwd("1234");
		masterUser.setFirstname("John");
		masterUser.setSurname("Doe");
		masterUser.setEmail("jd@company.example");
		// From here on masterUser is the admin whose rights cap every CheckRight, download,
		// developer and web check for this company.
		c.setAdminUser(masterUser);
		
		System.out.println(createUser(c, masterUser, "Jane", "Doe", "jane@company.example", "jane", "1234"));
	}
	
	/**
	 * Template for the general rights: users, backup users, licenses and companies. canDo picks
	 * one flag, and check applies it first to the company admin's rights and then to the subject's
	 * rights. Each public check creates an anonymous subclass and uses it once, so no state is
	 * shared between calls.
	 */
	private abstract class CheckRight {
		/**
		 * Rights under test and the admin whose rights cap them. Both stay null when the User
		 * constructor cannot resolve a company, which makes check return false.
		 */
		UserRights ur;
		User adminUser;
		/**
		 * Takes the admin from the user's company and the rights from the user itself. A null
		 * user, or a user without a company, leaves both fields unset.
		 */
		CheckRight(User user) {
			Company company = user != null ? user.getCompany() : null;
			if (company != null) {
				adminUser = company.getAdminUser();
				ur = user.getUserRights();
			}
		}
		/**
		 * Tests a rights object that need not be attached to a user, against an explicit admin. A
		 * null admin, or an admin with null rights, imposes no ceiling.
		 */
		CheckRight(UserRights ur, User adminUser) {
			this.ur = ur;
			this.adminUser = adminUser;
		}
		/**
		 * Returns true only when ur is present, the admin passes canDo wherever an admin with
		 * rights exists, and ur passes canDo. Example: an admin lacking canViewUsers and a user
		 * holding it gives false, because the admin test fails first. When the subject is the
		 * admin itself, both tests read the same rights.
		 */
		boolean check() {
			if (ur == null) {
				return false;
			}
			if (adminUser != null && adminUser.getUserRights() != null) {
				if (adminUser.getUserRights() != null) {
					if (!canDo(adminUser.getUserRights())) {
						return false;
					}
				}
			}
			if (canDo(ur)) {
				return true;
			}
			return false;
		}
		/**
		 * Reads the one flag the concrete check is about. check calls it with the admin's rights
		 * and then with ur.
		 */
		abstract boolean canDo(UserRights ur);
	}

	// user
	//===================================================================================
	public boolean canViewUsers(User user) {
		// Each check below comes in two forms. The User form finds rights and admin through the
		// user's company; the other takes a rights object plus an explicit admin. Within a pair,
		// the only difference is the flag that canDo reads.
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canViewUsers();
			}
		}.check();
	}
	public boolean canViewUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canViewUsers();
			}
		}.check();
	}
	public boolean canCreateUsers(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canCreateUsers();
			}
		}.check();
	}
	public boolean canCreateUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canCreateUsers();
			}
		}.check();
	}
	public boolean canDeleteUsers(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canDeleteUsers();
			}
		}.check();
	}
	public boolean canDeleteUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canDeleteUsers();
			}
		}.check();
	}
	public boolean canEditUsers(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canEditUsers();
			}
		}.check();
	}
	public boolean canEditUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canEditUsers();
			}
		}.check();
	}
	/**
	 * Resetting passwords is a flag separate from editing. updateUserLoginPwd relies on it when
	 * one user sets another user's password.
	 */
	public boolean canResetPwds(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canResetPasswords();
			}
		}.check();
	}
	public boolean canResetPwds(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canResetPasswords();
			}
		}.check();
	}
	/**
	 * Ignores the rights flags entirely. It returns true when the user has the admin's id, or when
	 * the user's rights object has the same id as the admin's. A null user, a user without a
	 * company, or a company without an admin gives false.
	 */
	public boolean canDeleteUserRights(User user) {
		if (user != null) {
			if (user.getCompany() != null) {
				if (user.getCompany().getAdminUser() != null) {
					// The admin passes here before any rights lookup, so it qualifies even when
					// its own rights object is null.
					if (user.getId() == user.getCompany().getAdminUser().getId()) {
						return true;
					}
					// A non-admin qualifies only by sharing the admin's rights id. Both rights
					// objects must be present for this comparison.
					UserRights adminUserRights = user.getCompany().getAdminUser().getUserRights();
					if (adminUserRights != null) {
						if (user.getUserRights() != null) {
							if (adminUserRights.getId() == user.getUserRights().getId()) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	// backup user
	//===================================================================================
	public boolean canDeleteBackupUsers(User user) {
		// Backup-user checks follow the same CheckRight pattern as the user checks above, each
		// reading its own backup flag and capped by the admin's.
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canDeleteBackupUsers();
			}
		}.check();
	}
	public boolean canDeleteBackupUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canDeleteBackupUsers();
			}
		}.check();
	}
	public boolean canEditBackupUsers(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canEditBackupUsers();
			}
		}.check();
	}
	public boolean canEditBackupUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canEditBackupUsers();
			}
		}.check();
	}
	public boolean canViewBackupUsers(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canViewBackupUsers();
			}
		}.check();
	}
	public boolean canViewBackupUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canViewBackupUsers();
			}
		}.check();
	}
	public boolean canCreateBackupUsers(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canCreateBackupUsers();
			}
		}.check();
	}
	public boolean canCreateBackupUsers(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canCreateBackupUsers();
			}
		}.check();
	}
	// licenses
	//===================================================================================
	public boolean canEditLicenses(User user) {
		// License checks cover only the create and edit flags, and each is capped by the admin's
		// matching flag.
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canEditLicenses();
			}
		}.check();
	}
	public boolean canEditLicenses(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canEditLicenses();
			}
		}.check();
	}
	public boolean canCreateLicenses(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canCreateLicenses();
			}
		}.check();
	}
	public boolean canCreateLicenses(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canCreateLicenses();
			}
		}.check();
	}
	// company
	//===================================================================================
	public boolean canDeleteCompanies(User user) {
		// Company checks back createCompany, which needs canCreateCompanies, and every
		// updateCompany method further down, which needs canEditCompanies.
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canDeleteCompanies();
			}
		}.check();
	}
	public boolean canDeleteCompanies(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canDeleteCompanies();
			}
		}.check();
	}
	public boolean canViewCompanies(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canViewCompanies();
			}
		}.check();
	}
	public boolean canViewCompanies(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canViewCompanies();
			}
		}.check();
	}
	public boolean canCreateCompanies(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canCreateCompanies();
			}
		}.check();
	}
	public boolean canCreateCompanies(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canCreateCompanies();
			}
		}.check();
	}
	public boolean canEditCompanies(User user) {
		return new CheckRight(user) {
			boolean canDo(UserRights ur) {
				return ur.canEditCompanies();
			}
		}.check();
	}
	public boolean canEditCompanies(UserRights ur, User admin) {
		return new CheckRight(ur, admin) {
			boolean canDo(UserRights ur) {
				return ur.canEditCompanies();
			}
		}.check();
	}
	// download rights
	//===================================================================================
	private abstract class CheckDownloadRight {
		/**
		 * Template for download rights. Unlike CheckRight, it carries the company whose admin caps
		 * the right, an optional bundle id and a payment flag. A null bundleId skips the bundle
		 * filter. checkPaymentInfo true also demands valid payment info on the subject's rights.
		 */
		Company company;
		UserRights ur;
		String bundleId;
		boolean checkPaymentInfo;
		/**
		 * Dereferences user to take its rights, so user must be non-null. The company is passed
		 * separately and need not be the user's own.
		 */
		CheckDownloadRight(Company company, User user, String bundleId, boolean checkPaymentInfo) {
			this.company = company;
			ur = user.getUserRights();
			this.bundleId= bundleId;
			this.checkPaymentInfo = checkPaymentInfo;
		}
		CheckDownloadRight(Company company, UserRights ur, String bundleId, boolean checkPaymentInfo) {
			this.company = company;
			this.ur = ur;
			this.bundleId = bundleId;
			this.checkPaymentInfo = checkPaymentInfo;
		}
		/**
		 * Checks run in a fixed order. Missing rights or a missing company gives false first, then
		 * comes the admin ceiling, then the subject's flag, bundle filter and payment info.
		 * Example: a user holding the nonfree flag, with the bundle accessible but null payment
		 * info, gets false from canDownloadNonfreeBundle. The same user gets true from
		 * canDownloadFreeBundle if holding the free flag, since that check does not test payment.
		 */
		boolean check() {
			if (ur == null || company == null) {
				return false;
			}
			if (!canAdminDo()) {
				return false;
			}
			DownloadRights dr = ur.getDownloadRights();
			if (dr != null) {
				if (canDo(dr)) {
					// The bundle is tested against the id of the company passed to the check. That
					// id is the user's own company only when the caller passed that company.
					if (bundleId == null || dr.isBundleAccessible(company.getId(), bundleId)) {
						if (!checkPaymentInfo) {
							return true;
						}
						// Payment info is consulted only by the two canDownloadNonfreeBundle
						// overloads, which are the only download checks built with
						// checkPaymentInfo true.
						if (ur.getPaymentInfo() != null) {
							if (ur.getPaymentInfo().isValid()) {
								return true;
							}
						}
					}	
				}
			}
			return false;
		}
		/**
		 * The admin must pass both the download flag and the bundle filter. A company without an
		 * admin, or an admin with null rights, puts no ceiling on download checks, and canAdminDo
		 * returns true.
		 */
		boolean canAdminDo() {
			if (company.getAdminUser() != null && company.getAdminUser().getUserRights() != null) {
				DownloadRights dr = company.getAdminUser().getUserRights().getDownloadRights();
				if (dr != null && canDo(dr) && (bundleId == null || dr.isBundleAccessible(company.getId(), bundleId))) {
					return true;
				}
				return false;
			}
			return true;
		}
		abstract boolean canDo(DownloadRights dr);
	}
	/**
	 * Runs the hide flag through the download template, so this returns true only if both the
	 * admin and the user carry the flag. A user whose admin lacks it reads as false. The user's
	 * own company is used as the capping company.
	 */
	public boolean isHideOtherCompanyNames(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.isHideOtherCompanyNames();
			}
		}.check();
	}
	public boolean isHideOtherCompanyNames(Company company, UserRights userRights) {
		return new CheckDownloadRight(company, userRights, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.isHideOtherCompanyNames();
			}
		}.check();
	}
	/**
	 * Unlike canViewBundleInstallPackages, this reads only the user's own download rights, with no
	 * admin ceiling and no company. The user must have a non-null rights object.
	 */
	public boolean canViewInstallPkgs(User byUser) {
		DownloadRights dr = byUser.getUserRights().getDownloadRights();
		if (dr != null) {
			return dr.canViewBundleInstallPkgs();
		}
		return false;
	}
	/**
	 * The User-only install-package and bundle checks use the user's own company as the capping
	 * company and apply no bundle filter.
	 */
	public boolean canEditInstallPkgs(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canEditBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canDeleteInstallPkgs(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDeleteBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canCreateInstallPkgs(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canCreateBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canDownloadFreeBundles(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadFreeBundles();
			}
		}.check();
	}
	/**
	 * Passes false for payment, so only the nonfree flag on admin and user is tested. The
	 * bundle-specific canDownloadNonfreeBundle below adds the payment test.
	 */
	public boolean canDownloadNonFreeBundles(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadNonfreeBundles();
			}
		}.check();
	}
	public boolean canDownloadFreeScadaObjects(User user) {
		return new CheckDownloadRight(user.getCompany(), user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadFreeScadaObjects();
			}
		}.check();
	}
	/**
	 * Bundle-specific form: the caller names the company whose admin caps the right and whose id
	 * the bundle filter uses, on both the admin's and the user's download rights.
	 */
	public boolean canDownloadFreeBundle(Company company, User user, String bundleId) {
		return new CheckDownloadRight(company, user, bundleId, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadFreeBundles();
			}
		}.check();
	}
	public boolean canDownloadFreeBundle(Company company, UserRights ur, String bundleId) {
		return new CheckDownloadRight(company, ur, bundleId, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadFreeBundles();
			}
		}.check();
	}
	/**
	 * Payment flag true: the user's rights must also hold payment info whose isValid returns true.
	 */
	public boolean canDownloadNonfreeBundle(Company company, User user, String bundleId) {
		return new CheckDownloadRight(company, user, bundleId, true) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadNonfreeBundles();
			}
		}.check();
	}
	public boolean canDownloadNonfreeBundle(Company company, UserRights ur, String bundleId) {
		return new CheckDownloadRight(company, ur, bundleId, true) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadNonfreeBundles();
			}
		}.check();
	}
	public boolean canDownloadFreeScadaObject(Company company, User user, String bundleId) {
		return new CheckDownloadRight(company, user, bundleId, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadFreeScadaObjects();
			}
		}.check();
	}
	public boolean canDownloadFreeScadaObject(Company company, UserRights ur, String bundleId) {
		return new CheckDownloadRight(company, ur, bundleId, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDownloadFreeScadaObjects();
			}
		}.check();
	}
	/**
	 * The install-package checks taking a company differ from the User-only ones above only in
	 * letting the caller choose the capping company.
	 */
	public boolean canViewBundleInstallPackages(Company company, User user) {
		return new CheckDownloadRight(company, user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canViewBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canViewBundleInstallPackages(Company company, UserRights ur) {
		return new CheckDownloadRight(company, ur, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canViewBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canCreateBundleInstallPackages(Company company, User user) {
		return new CheckDownloadRight(company, user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canCreateBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canCreateBundleInstallPackages(Company company, UserRights ur) {
		return new CheckDownloadRight(company, ur, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canCreateBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canEditBundleInstallPackages(Company company, User user) {
		return new CheckDownloadRight(company, user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canEditBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canEditBundleInstallPackages(Company company, UserRights ur) {
		return new CheckDownloadRight(company, ur, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canEditBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canDeleteBundleInstallPackages(Company company, User user) {
		return new CheckDownloadRight(company, user, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDeleteBundleInstallPkgs();
			}
		}.check();
	}
	public boolean canDeleteBundleInstallPackages(Company company, UserRights ur) {
		return new CheckDownloadRight(company, ur, null, false) {
			boolean canDo(DownloadRights downloadRights) {
				return downloadRights.canDeleteBundleInstallPkgs();
			}
		}.check();
	}
	// developer rights
	//===================================================================================
	private abstract class CheckDeveloperRight {
		/**
		 * Template for developer rights (upload, edit, delete of bundles and SCADA objects). It
		 * has the same shape as the download template, but with no bundle filter and a stricter
		 * stance on a missing admin.
		 */
		Company company;
		UserRights ur;
		boolean checkPaymentInfo;
		/**
		 * Dereferences user for its rights, so user must be non-null; the company comes from the
		 * caller.
		 */
		CheckDeveloperRight(Company company, User user, boolean checkPaymentInfo) {
			this.company = company;
			ur = user.getUserRights();
			this.checkPaymentInfo = checkPaymentInfo; 
		}
		CheckDeveloperRight(Company company, UserRights ur, boolean checkPaymentInfo) {
			this.company = company;
			this.ur = ur;
			this.checkPaymentInfo = checkPaymentInfo;
		}
		/**
		 * A company without an admin, or an admin with null rights, yields false here, whereas the
		 * download template lets such cases through. Because of this gate, canAdminDo always sees
		 * an admin with rights when called from check.
		 */
		boolean check() {
			if (ur == null || company == null) {
				return false;
			}
			if (company.getAdminUser() == null || company.getAdminUser().getUserRights() == null) {
				return false;
			}
			if (!canAdminDo()) {
				return false;
			}
			DeveloperRights dr = ur.getDeveloperRights();
			if (dr != null) {
				if (canDo(dr)) {
					// Payment info is required only for the nonfree bundle operations, which are
					// the only developer checks built with true.
					if (!checkPaymentInfo) {
						return true;
					}
					if (ur.getPaymentInfo() != null) {
						if (ur.getPaymentInfo().isValid()) {
							return true;
						}
					}
				}
			}
			return false;
		}
		/**
		 * Caps the subject by the admin's developer rights. An admin whose developer-rights object
		 * is null denies every developer check.
		 */
		boolean canAdminDo() {
			if (company.getAdminUser() != null && company.getAdminUser().getUserRights() != null) {
				DeveloperRights dr = company.getAdminUser().getUserRights().getDeveloperRights();
				if (dr != null && canDo(dr)) {
					return true;
				}
				return false;
			}
			return true;
		}
		abstract boolean canDo(DeveloperRights dr);
	}
	/**
	 * The free bundle and free SCADA object developer checks skip payment; the nonfree ones
	 * further down pass true.
	 */
	public boolean canUploadFreeBundle(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canUploadFreeBundle();
			}
		}.check();
	}
	public boolean canUploadFreeBundle(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canUploadFreeBundle();
			}
		}.check();
	}
	public boolean canEditFreeBundle(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canEditFreeBundle();
			}
		}.check();
	}
	public boolean canEditFreeBundle(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canEditFreeBundle();
			}
		}.check();
	}
	public boolean canDeleteFreeBundle(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canDeleteFreeBundle();
			}
		}.check();
	}
	public boolean canDeleteFreeBundle(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canDeleteFreeBundle();
			}
		}.check();
	}
	/**
	 * Requires the nonfree upload flag on both admin and user, plus payment info whose isValid
	 * returns true on the user's own rights.
	 */
	public boolean canUploadNonFreeBundle(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, true) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canUploadNonfreeBundle();
			}
		}.check();
	}
	public boolean canUploadNonFreeBundle(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, true) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canUploadNonfreeBundle();
			}
		}.check();
	}
	public boolean canEditNonFreeBundle(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, true) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canEditNonfreeBundle();
			}
		}.check();
	}
	public boolean canEditNonFreeBundle(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, true) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canEditNonfreeBundle();
			}
		}.check();
	}
	public boolean canDeleteNonFreeBundle(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, true) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canDeleteNonfreeBundle();
			}
		}.check();
	}
	public boolean canDeleteNonFreeBundle(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, true) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canDeleteNonfreeBundle();
			}
		}.check();
	}
	public boolean canUploadFreeScadaObject(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canUploadFreeScadaObject();
			}
		}.check();
	}
	public boolean canUploadFreeScadaObject(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canUploadFreeScadaObject();
			}
		}.check();
	}
	public boolean canEditFreeScadaObject(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canEditFreeScadaObject();
			}
		}.check();
	}
	public boolean canEditFreeScadaObject(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canEditFreeScadaObject();
			}
		}.check();
	}
	public boolean canDeleteFreeScadaObject(User user) {
		return new CheckDeveloperRight(user.getCompany(), user, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canDeleteFreeScadaObject();
			}
		}.check();
	}
	public boolean canDeleteFreeScadaObject(Company company, UserRights ur) {
		return new CheckDeveloperRight(company, ur, false) {
			boolean canDo(DeveloperRights developerRights) {
				return developerRights.canDeleteFreeScadaObject();
			}
		}.check();
	}
	// web rights
	//===================================================================================
	private abstract class CheckWebRights {
		/**
		 * Template for web and forum rights. Like the developer template, a missing admin or admin
		 * rights gives false, and both admin and subject need the WebRights flag. There is no
		 * bundle or payment dimension.
		 */
		Company company;
		UserRights ur;
		/**
		 * Dereferences user for its rights, so user must be non-null.
		 */
		CheckWebRights(Company company, User user) {
			this.company = company;
			ur = user.getUserRights();
		}
		CheckWebRights(Company company, UserRights ur) {
			this.company = company;
			this.ur = ur;
		}
		/**
		 * Example: an admin with canEditWeb and a user whose WebRights is null gives false at the
		 * subject test. A user with canEditWeb whose admin lacks it gives false at canAdminDo.
		 */
		boolean check() {
			if (ur != null && company != null) {			
				if (company.getAdminUser() != null && company.getAdminUser().getUserRights() != null) {
					if (canAdminDo()) {
						WebRights r = ur.getWebRights();
						if (r != null && canDo(r)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		boolean canAdminDo() {
			if (company.getAdminUser() != null && company.getAdminUser().getUserRights() != null) {
				WebRights r = company.getAdminUser().getUserRights().getWebRights();
				if (r != null && canDo(r)) {
					return true;
				}
				return false;
			}
			return true;
		}
		abstract boolean canDo(WebRights r);
	}
	/**
	 * The web checks come in the same User and company-plus-rights pairs as the other families.
	 */
	public boolean canEditWebsite(User user) {
		return new CheckWebRights(user.getCompany(), user) {
			boolean canDo(WebRights r) {
				return r.canEditWeb();
			}
		}.check();
	}
	public boolean canEditWebsite(Company company, UserRights ur) {
		return new CheckWebRights(company, ur) {
			boolean canDo(WebRights r) {
				return r.canEditWeb();
			}
		}.check();
	}
	public boolean canWriteToForum(User user) {
		return new CheckWebRights(user.getCompany(), user) {
			boolean canDo(WebRights r) {
				return r.canWriteToForum();
			}
		}.check();
	}
	public boolean canWriteToForum(Company company, UserRights ur) {
		return new CheckWebRights(company, ur) {
			boolean canDo(WebRights r) {
				return r.canWriteToForum();
			}
		}.check();
	}
	/**
	 * Forum admin status is just another flag, so a user counts as forum admin only if the company
	 * admin's web rights also carry it.
	 */
	public boolean isForumAdmin(User user) {
		return new CheckWebRights(user.getCompany(), user) {
			boolean canDo(WebRights r) {
				return r.isForumAdmin();
			}
		}.check();
	}
	public boolean isForumAdmin(Company company, UserRights ur) {
		return new CheckWebRights(company, ur) {
			boolean canDo(WebRights r) {
				return r.isForumAdmin();
			}
		}.check();
	}
	/**
	 * With no creating user, a user is built with the flag true and state set to 2, and no
	 * permission check runs. With a creating user, canCreateUsers must pass or null is returned.
	 * On success the populated user is returned.
	 */
	public User createUser(Company company, User byUser, String firstName, String surName, String email, String loginName, String loginPwd) {
		User user = null;
		if (byUser == null) {
			user = new User(company, true);
			user.setState(2);
		} else if (canCreateUsers(byUser)) {
			user = new User(company, false);
		}
		// Login data and names are set only when a user was built, so a refused request returns
		// null with nothing filled in.
		if (user != null) {
			user.setLoginName(loginName);
			user.setLoginPwd(loginPwd);
			user.setFirstname(firstName);
			user.setSurname(surName);
			user.setEmail(email);
		}
		return user;
	}
	/**
	 * Creates a subcompany under company when byUser may create companies; otherwise it returns
	 * null and leaves company untouched. The new company gets fresh CompanyRights holding the
	 * prefix and the two web-user flags, with no default rights, plus a new admin user built for
	 * it.
	 */
	public Company createCompany(
			Company company, 
			User byUser, 
			String companyName, 
			String addr1, 
			String addr2, 
			String zip, 
			String place,
			String country,
			String taxId,
			String bundleIdPrefix,
			boolean allowWebUserEmail,
			boolean allowWebUserAdmin
	) {
		// A null byUser fails here, because CheckRight leaves its fields unset. The parent company
		// is only dereferenced after this check passes.
		if (canCreateCompanies(byUser)) {
			Company c = new Company(); 
			// Registered with the parent before its fields are filled. The same object is filled
			// in afterwards, so the parent holds the final values.
			company.addCompany(c);
			c.setCompanyName(companyName);
			c.setAddressLine1(addr1);
			c.setAddressLine2(addr2);
			c.setZip(zip);
			c.setPlace(place);
			c.setCountry(country);
			c.setTaxId(taxId);
			CompanyRights cr = new CompanyRights();
			cr.setBundleIdPrefix(bundleIdPrefix);
			cr.setAllowCreateUserViaWebByAdminConfirmation(allowWebUserAdmin);
			cr.setAllowCreateUserViaWebByEmailConfirmation(allowWebUserEmail);
			c.setCompanyRights(cr);
			// The admin is created with the flag false, and no login name, password or personal
			// data is set here.
			User adminUser = new User(c, false);
			c.setAdminUser(adminUser);
			return c;
		}
		return null;
	}
	public boolean deleteUser(Company company, User byUser, User userToDelete) {
		// users are allowed to delete themselves
		if (byUser != userToDelete) {
			// first generic check 
			if (!canDeleteUsers(byUser)) {
				return false;
			}
		}
		company.getUsers().remove(userToDelete);
		return true;
	}
	// user rights
	//===================================================================================
	public boolean updateUserFirstName(User byUser, User userToUpdate, String firstName) {
		// The four updateUser methods share one rule. A user may change its own field; changing
		// another user's field needs canEditUsers, or canResetPwds for the password. Identity is
		// by reference.
		if (byUser != userToUpdate) {
			if (!canEditUsers(byUser)) {
				return false;
			}
		}
		userToUpdate.setFirstname(firstName);
		return true;
	}
	public boolean updateUserSurName(User byUser, User userToUpdate, String surName) {
		if (byUser != userToUpdate) {
			if (!canEditUsers(byUser)) {
				return false;
			}
		}
		userToUpdate.setSurname(surName);
		return true;
	}
	public boolean updateUserEmail(User byUser, User userToUpdate, String email) {
		if (byUser != userToUpdate) {
			if (!canEditUsers(byUser)) {
				return false;
			}
		}
		userToUpdate.setEmail(email);
		return true;
	}
	/**
	 * A user with the edit flag but without the reset flag cannot set another user's password,
	 * though it may change that user's names and email.
	 */
	public boolean updateUserLoginPwd(User byUser, User userToUpdate, String loginPwd) {
		if (byUser != userToUpdate) {
			if (!canResetPwds(byUser)) {
				return false;
			}
		}
		userToUpdate.setLoginPwd(loginPwd);
		return true;
	}
	// company rights
	//===================================================================================
	public boolean updateCompanyName(User byUser, Company companyToUpdate, String companyName) {
		// Each updateCompany method applies the same three gates in order. If byUser belongs to
		// the target company, only that company's admin (by reference) may continue. Next, the
		// target must appear in the company list of byUser's company. Last, byUser must pass
		// canEditCompanies. Example: a non-admin member targeting its own company gets false at
		// the first gate.
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		// For a company other than byUser's own, the first gate does not apply, and membership in
		// byUser's company list decides together with the edit flag.
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setCompanyName(companyName);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAddrLine1(User byUser, Company companyToUpdate, String addr) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setAddressLine1(addr);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAddrLine2(User byUser, Company companyToUpdate, String addr) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setAddressLine2(addr);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAddrZip(User byUser, Company companyToUpdate, String zip) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setZip(zip);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAddrPlace(User byUser, Company companyToUpdate, String place) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setPlace(place);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyCountry(User byUser, Company companyToUpdate, String country) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setCountry(country);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyTaxId(User byUser, Company companyToUpdate, String taxid) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.setTaxId(taxid);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyBundleIdPrefix(User byUser, Company companyToUpdate, String bundleIdPrefix) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				// Writes into the target's existing CompanyRights, which must be non-null;
				// createCompany always sets one.
				companyToUpdate.getCompanyRights().setBundleIdPrefix(bundleIdPrefix);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAllowCreateUserByAdminConfirm(User byUser, Company companyToUpdate, boolean allow) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.getCompanyRights().setAllowCreateUserViaWebByAdminConfirmation(allow);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAllowCreateUserByEmailConfirm(User byUser, Company companyToUpdate, boolean allow) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				companyToUpdate.getCompanyRights().setAllowCreateUserViaWebByEmailConfirmation(allow);
				return true;
			}
		}
		return false;
	}
	public boolean updateCompanyAdmin(User byUser, Company companyToUpdate, User adminUser) {
		if (byUser.getCompany() == companyToUpdate) {
			if (companyToUpdate.getAdminUser() != byUser) {
				return false;
			}
		}
		if (containsCompany(byUser, companyToUpdate)) {
			if (canEditCompanies(byUser)) {
				// The passed user becomes the ceiling for later checks on this company. A null
				// value removes the ceiling for CheckRight and download checks and makes developer
				// and web checks return false.
				companyToUpdate.setAdminUser(adminUser);
				return true;
			}
		}
		return false;
	}
	/**
	 * Membership uses List.contains and so follows Company.equals. A null list counts as no
	 * companies and gives false, and the user must have a company, since it is dereferenced.
	 */
	private boolean containsCompany(User user, Company company) {
		List<Company> c = user.getCompany().getCompanies();
		if (c != null) {
			return c.contains(company);
		}
		return false;
	}
	// backup users
	//===================================================================================
	public BackupUser createBackupUser(Company company, User byUser, String loginName, String loginPwd, List<String> coreSerials, int numControllers) {
		// Builds a backup user only when byUser may create backup users, else returns null. The
		// new object is only returned and is not attached to the company here.
		if (canCreateBackupUsers(byUser)) {
			BackupUser bu = new BackupUser();
			bu.setLoginName(loginName);
			bu.setLoginPwd(loginPwd);
			bu.setCoreSerials(coreSerials);
			bu.setNumControllers(numControllers);
			return bu;
		}
		return null;
	}
	// customer rights UPDATE
	//===================================================================================

	public boolean hasRightToChangeRight(
			String key, 
			User byUser,
			UserRights userRightsToUpdate
	) {
		// Convenience form for boolean keys. The list keys (dl.ib, dl.ic, tr.cls and similar) read
		// their values from the request and need the four-argument form with a non-null request.
		return hasRightToChangeRight(key, byUser, userRightsToUpdate, null);
	}
	
	// a user can NEVER change his own rights (the rights with which he has logged in)
	// so he can never give himself more rights than he has
	public boolean hasRightToChangeRight(
			String key, 
			User byUser,
			UserRights userRightsToUpdate,
			UpdateRightsReq r
	) {
		// Own rights are detected by rights id, so a different user sharing the same rights object
		// is also refused. byUser must have a rights object, since it is dereferenced.
		if (byUser.getUserRights().getId() == userRightsToUpdate.getId()) {
			return false;
		}
		 // Every key first needs edit-users. The key-specific check after it requires byUser to
		 // hold the right being granted or revoked, as tested by the full admin-capped check.
		 // Example: key cdu from a user who can edit but not delete users returns false.
		 if ( !canEditUsers(byUser) ) {
			 return false;
		 }
		 switch (key) {
		 
		// The edit and view user flags need nothing beyond the edit-users gate above.
		case "ceu": // canEditUsers
			return true;
		case "cvu": // canViewUsers 
			return true;
		case "cdu": // canDeleteUsers 
			if ( !canDeleteUsers(byUser) ) { return false; }
			return true;
		case "ccu": // canCreateUsers 
			if ( !canCreateUsers(byUser) ) { return false; }
			return true;
		case "crp": // canResetPwds 
			if ( !canResetPwds(byUser) ) { return false; }
			return true;
		case "cvb": // canViewBackupUsers 
			if ( !canViewBackupUsers(byUser) ) { return false; }
			return true;
		case "ccb": // canCreateBackupUsers 
			if ( !canCreateBackupUsers(byUser) ) { return false; }
			return true;
		case "ceb": // canEditBackupUsers 
			if ( !canEditBackupUsers(byUser) ) { return false; }
			return true;
		case "cdb": // canDeleteBackupUsers
			if ( !canDeleteBackupUsers(byUser) ) { return false; }
			return true;
		case "ccl": // canCreateLicenses 
			if ( !canCreateLicenses(byUser) ) { return false; }
			return true;
		case "cel": // canEditLicenses
			if ( !canEditLicenses(byUser) ) { return false; }
			return true;
		case "ccc": // canCreateCompanies 
			if ( !canCreateCompanies(byUser) ) { return false; }
			return true;
		case "cec": // canEditCompanies 
			if ( !canEditCompanies(byUser) ) { return false; }
			return true;
		case "cdc": // canDeleteCompanies 
			if ( !canDeleteCompanies(byUser) ) { return false; }
			return true;
		case "cvc": // canViewCompanies 
			if ( !canViewCompanies(byUser) ) { return false; }
			return true;
		case "dl.cdf": // canDownloadFreeBundles
			if ( !canDownloadFreeBundles(byUser) ) { return false; }
			return true;
		case "dl.cds": // canDownloadFreeScadObjects
			if ( !canDownloadFreeScadaObjects(byUser) ) { return false; }
			return true;
		case "dl.cdn": // canDownloadNonFreeBundles
			if ( !canDownloadNonFreeBundles(byUser) ) { return false; }
			return true;
		case "dl.hoc": // isHideOtherCompanyNames - only users without this restriction may change it
			if ( isHideOtherCompanyNames(byUser) ) { return false; }
			return true;
		case "dl.cvi": // canViewInstallPkgs
			if ( !canViewInstallPkgs(byUser) ) { return false; }
			return true;
		case "dl.cei": // canEditInstallPkgs
			if ( !canEditInstallPkgs(byUser) ) { return false; }
			return true;
		case "dl.cdi": // canDeleteInstallPkgs
			if ( !canDeleteInstallPkgs(byUser) ) { return false; }
			return true;
		case "dl.cci": // canCreateInstallPkgs
			if ( !canCreateInstallPkgs(byUser) ) { return false; }
			return true;
		// For list keys, the proposed list is taken from r and validated. dl.ib and dl.eb only
		// repeat the edit-users gate, while dl.ic and dl.ec require every listed company to be
		// accessible under byUser's download rights.
		case "dl.ib": // includeBundleIds
			List<String> bIds = r.getRightAsStringList(key);
			if ( !canDlAddIncludeBundleIds(byUser, bIds )) { return false; }
			return true;
		case "dl.eb": // excludeBundleIds
			List<String> bIds2 = r.getRightAsStringList(key);
			if ( !canDlAddExcludeBundleIds(byUser, bIds2 )) { return false; }
			return true;
		case "dl.ic": // includeCompanies
			List<Integer> cIds = r.getRightAsIntegerList(key);
			if ( !canDlAddIncludeCompanies(byUser, cIds )) { return false; }
			return true;
		case "dl.ec": // excludeCompanies
			List<Integer> cIds2 = r.getRightAsIntegerList(key);
			if ( !canDlAddExcludeCompanies(byUser, cIds2 )) { return false; }
			return true;
		
		// ----------------------------
		// developer rights
		case "dev.cuf": // canUploadFreeBundle
			// Developer keys map to the matching developer checks, so the nonfree keys (dev.cun,
			// dev.cen, dev.cdn) also demand valid payment info on byUser's rights.
			if ( !canUploadFreeBundle(byUser) ) { return false; }
			return true;
		case "dev.cen": // canEditNonFreeBundle
			if ( !canEditNonFreeBundle(byUser) ) { return false; }
			return true;
		case "dev.cdf": // canDeleteFreeBundle
			if ( !canDeleteFreeBundle(byUser) ) { return false; }
			return true;
		case "dev.cun": // canUploadNonFreeBundle
			if ( !canUploadNonFreeBundle(byUser) ) { return false; }
			return true;
		case "dev.edf": // canEditFreeBundle
			if ( !canEditFreeBundle(byUser) ) { return false; }
			return true;
		case "dev.cds": // canDeleteFreeScadaObject
			if ( !canDeleteFreeScadaObject(byUser) ) { return false; }
			return true;
		case "dev.cdn": // canDeleteNonFreeBundle
			if ( !canDeleteNonFreeBundle(byUser) ) { return false; }
			return true;
		case "dev.cus": // canUploadFreeScadaObject
			if ( !canUploadFreeScadaObject(byUser) ) { return false; }
			return true;
		case "dev.ces": // canEditFreeScadaObject
			if ( !canEditFreeScadaObject(byUser) ) { return false; }
			return true;
		// -----------------------
		// translation rights
		case "tr.ib": // includeBundleIds
			// Of the translation list keys, only tr.ec inspects its values; the others pass once
			// byUser can edit users.
			List<String> lstBundleIdsInclude = r.getRightAsStringList(key);
			if ( !canTrAddIncludeBundleIds(byUser, lstBundleIdsInclude) ) { return false; }
			return true;
		case "tr.eb": 
			List<String> lstBundleIdsExclude = r.getRightAsStringList(key);
			if ( !canTrAddExcludeBundleIds(byUser, lstBundleIdsExclude) ) { return false; }
			return true;
		case "tr.ic": 
			List<Integer> lstCompanyIdsInclude = r.getRightAsIntegerList(key);
			if ( !canTrAddIncludeCompanies(byUser, lstCompanyIdsInclude) ) { return false; }
			return true;
		case "tr.ec": 
			List<Integer> lstCompanyIdsExclude = r.getRightAsIntegerList(key);
			if ( !canTrAddExcludeCompanies(byUser, lstCompanyIdsExclude) ) { return false; }
			return true;
		case "tr.cls": // configuratorLanguages // from string list
			List<String> languages = r.getRightAsStringList(key);
			if ( !canTrAddCfgrLanguages(byUser, languages) ) { return false; }
			return true;
		case "tr.bls": // bundleLanguages // from string list
			List<String> bLanguages = r.getRightAsStringList(key);
			if ( !canTrAddBundleLanguages(byUser, bLanguages) ) { return false; }
			return true;
			
			// ------------------------
		case "web.cew": // canEditWeb
			// Web keys need byUser to pass the web check, which fails outright when the company
			// has no admin with rights.
			if ( !canEditWebsite(byUser) ) { return false; }
			return true;
		case "web.cwf": // canWriteToForum
			if ( !canWriteToForum(byUser) ) { return false; }
			return true;
		case "web.fa": // isForumAdmin
			if ( !isForumAdmin(byUser) ) { return false; }
			return true;
		// Unknown keys fall through to false, so a misspelled key in a caller is always refused.
		default:
			break;
		}
		return false;
	}
	/**
	 * An empty list passes, because the loop does not run. Every id must be accessible under the
	 * editing user's own download rights, and the first inaccessible id ends with false. Example:
	 * ids 3 and 7, with 7 inaccessible, return false at 7. The user's download rights must be
	 * non-null.
	 */
	public boolean canDlAddIncludeCompanies(User user, List<Integer> companyIds) {
		if (canEditUsers(user)) {
			for (int companyId : companyIds) {
				if (user.getUserRights().getDownloadRights().isCompanyAccessible(companyId)) {
					
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	public boolean canDlAddExcludeCompanies(User user, List<Integer> companyIds) {
		if (canEditUsers(user)) {
			for (int companyId : companyIds) {
				if (user.getUserRights().getDownloadRights().isCompanyAccessible(companyId)) {
					
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * The bundle list is not inspected, so the result equals canEditUsers(user); the same holds
	 * for the translation include-companies, bundle and language variants below.
	 */
	public boolean canDlAddIncludeBundleIds(User user, List<String> bundleIds) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	public boolean canDlAddExcludeBundleIds(User user, List<String> bundleIds) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	public boolean canTrAddIncludeCompanies(User user, List<Integer> companyIds) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	/**
	 * Checks company ids against the user's download rights, not translation rights, with the same
	 * all-must-pass rule as canDlAddIncludeCompanies.
	 */
	public boolean canTrAddExcludeCompanies(User user, List<Integer> companyIds) {
		if (canEditUsers(user)) {
			for (int companyId : companyIds) {
				if (user.getUserRights().getDownloadRights().isCompanyAccessible(companyId)) {
					
				} else {
					return false;
				}
				
			}
			return true;
		}
		return false;
	}
	public boolean canTrAddIncludeBundleIds(User user, List<String> bundleIds) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	public boolean canTrAddExcludeBundleIds(User user, List<String> bundleIds) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	public boolean canTrAddCfgrLanguages(User user, List<String> languages) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	public boolean canTrAddBundleLanguages(User user, List<String> languages) {
		if (canEditUsers(user)) {
			return true;
		}
		return false;
	}
	/**
	 * Each changeRight method calls hasRightToChangeRight with its key and writes the flag only on
	 * success. The key string must match a case there, or the change is always refused.
	 */
	public boolean changeRightCanEditUsers(User byUser, UserRights userRightsToUpdate, boolean canEditUsers) {
		if (hasRightToChangeRight("ceu", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanEditUsers(canEditUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanViewUsers(User byUser, UserRights userRightsToUpdate, boolean canViewUsers) {
		if (hasRightToChangeRight("cvu", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanViewUsers(canViewUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanDeleteUsers(User byUser, UserRights userRightsToUpdate, boolean canDeleteUsers) {
		if (hasRightToChangeRight("cdu", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanDeleteUsers(canDeleteUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanCreateUsers(User byUser, UserRights userRightsToUpdate, boolean canCreateUsers) {
		if (hasRightToChangeRight("ccu", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanCreateUsers(canCreateUsers);
			return true;
		}
		return false;
	}
	/**
	 * Uses key crp, so granting or revoking reset rights requires byUser to hold them.
	 */
	public boolean changeRightCanResetPwdUsers(User byUser, UserRights userRightsToUpdate, boolean canResetPwds) {
		if (hasRightToChangeRight("crp", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanResetPasswords(canResetPwds);
			return true;
		}
		return false;
	}
	public boolean changeRightCanViewBackupUsers(User byUser, UserRights userRightsToUpdate, boolean canViewBackupUsers) {
		if (hasRightToChangeRight("cvb", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanViewBackupUsers(canViewBackupUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanCreateBackupUsers(User byUser, UserRights userRightsToUpdate, boolean canCreateBackupUsers) {
		if (hasRightToChangeRight("ccb", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanCreateBackupUsers(canCreateBackupUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanEditBackupUsers(User byUser, UserRights userRightsToUpdate, boolean canEditBackupUsers) {
		if (hasRightToChangeRight("ceb", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanEditBackupUsers(canEditBackupUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanDeleteBackupUsers(User byUser, UserRights userRightsToUpdate, boolean canDeleteBackupUsers) {
		if (hasRightToChangeRight("cdb", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanDeleteBackupUsers(canDeleteBackupUsers);
			return true;
		}
		return false;
	}
	public boolean changeRightCanCreateLicenses(User byUser, UserRights userRightsToUpdate, boolean canCreateLicenses) {
		if (hasRightToChangeRight("ccl", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanCreateLicenses(canCreateLicenses);
			return true;
		}
		return false;
	}
	public boolean changeRightCanEditLicenses(User byUser, UserRights userRightsToUpdate, boolean canEditLicenses) {
		if (hasRightToChangeRight("cel", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanEditLicenses(canEditLicenses);
			return true;
		}
		return false;
	}
	public boolean changeRightCanCreateCompanies(User byUser, UserRights userRightsToUpdate, boolean canCreateCompanies) {
		if (hasRightToChangeRight("ccc", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanCreateCompanies(canCreateCompanies);
			return true;
		}
		return false;
	}
	public boolean changeRightCanEditCompanies(User byUser, UserRights userRightsToUpdate, boolean canEditCompanies) {
		if (hasRightToChangeRight("cec", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanEditCompanies(canEditCompanies);
			return true;
		}
		return false;
	}
	public boolean changeRightCanDeleteCompanies(User byUser, UserRights userRightsToUpdate, boolean canDeleteCompanies) {
		if (hasRightToChangeRight("cdc", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanDeleteCompanies(canDeleteCompanies);
			return true;
		}
		return false;
	}
	public boolean changeRightCanViewCompanies(User byUser, UserRights userRightsToUpdate, boolean canViewCompanies) {
		if (hasRightToChangeRight("cvc", byUser, userRightsToUpdate)) {
			userRightsToUpdate.setCanViewCompanies(canViewCompanies);
			return true;
		}
		return false;
	}
	
	/**
	 * Creates an empty DownloadRights on demand and attaches it, so later setters modify the
	 * object stored in the rights. The change methods call this only after the permission check,
	 * so a refused change never adds a sub-object.
	 */
	private DownloadRights getDownloadRights(UserRights userRightsToUpdate) {
		DownloadRights dr = userRightsToUpdate.getDownloadRights();
		if (dr == null) {
			dr = new DownloadRights();
			userRightsToUpdate.setDownloadRights(dr);
		}
		return dr;
	}
	/**
	 * Same attach-on-demand pattern for developer rights.
	 */
	private DeveloperRights getDeveloperRights(UserRights userRightsToUpdate) {
		DeveloperRights dr = userRightsToUpdate.getDeveloperRights();
		if (dr == null) {
			dr = new DeveloperRights();
			userRightsToUpdate.setDeveloperRights(dr);
		}
		return dr;
	}
	/**
	 * Same attach-on-demand pattern for translation rights.
	 */
	private TranslationRights getTranslationRights(UserRights userRightsToUpdate) {
		TranslationRights tr = userRightsToUpdate.getTranslationRights();
		if (tr == null) {
			tr = new TranslationRights();
			userRightsToUpdate.setTranslationRights(tr);
		}
		return tr;
	}
	/**
	 * Same attach-on-demand pattern for web rights.
	 */
	private WebRights getWebRights(UserRights userRightsToUpdate) {
		WebRights r = userRightsToUpdate.getWebRights();
		if (r == null) {
			r = new WebRights();
			userRightsToUpdate.setWebRights(r);
		}
		return r;
	}
	/**
	 * The download flag changers each use their own dl key. Each first creates the sub-object if
	 * missing, then writes a single flag.
	 */
	public boolean changeDlRightCanDownloadFreeBundles(User byUser, UserRights userRightsToUpdate, boolean canDownloadFreeBundles) {
		if (hasRightToChangeRight("dl.cdf", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanDownloadFreeBundles(canDownloadFreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDlRightCanDownloadScadaObjects(User byUser, UserRights userRightsToUpdate, boolean canDownloadScadaObjects) {
		if (hasRightToChangeRight("dl.cds", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanDownloadFreeScadaObjects(canDownloadScadaObjects);
			return true;
		}
		return false;
	}
	public boolean changeDlRightCanDownloadNonfreeBundles(User byUser, UserRights userRightsToUpdate, boolean canDownloadNonfreeBundles) {
		if (hasRightToChangeRight("dl.cdn", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanDownloadNonfreeBundles(canDownloadNonfreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDlRightCanViewInstallPkgs(User byUser, UserRights userRightsToUpdate, boolean canViewInstallPkgs) {
		if (hasRightToChangeRight("dl.cvi", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanViewBundleInstallPkgs(canViewInstallPkgs);
			return true;
		}
		return false;
	}
	public boolean changeDlRightCanEditInstallPkgs(User byUser, UserRights userRightsToUpdate, boolean canEditInstallPkgs) {
		if (hasRightToChangeRight("dl.cei", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanEditBundleInstallPkgs(canEditInstallPkgs);
			return true;
		}
		return false;
	}
	public boolean changeDlRightCanDeleteInstallPkgs(User byUser, UserRights userRightsToUpdate, boolean canDeleteInstallPkgs) {
		if (hasRightToChangeRight("dl.cdi", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanDeleteBundleInstallPkgs(canDeleteInstallPkgs);
			return true;
		}
		return false;
	}
	public boolean changeDlRightCanCreateInstallPkgs(User byUser, UserRights userRightsToUpdate, boolean canCreateInstallPkgs) {
		if (hasRightToChangeRight("dl.cci", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setCanCreateBundleInstallPkgs(canCreateInstallPkgs);
			return true;
		}
		return false;
	}
	/**
	 * Through key dl.hoc, only an editor who is not itself hidden from other company names may
	 * change this flag for others.
	 */
	public boolean changeDlRightCanHideOtherCompanyNames(User byUser, UserRights userRightsToUpdate, boolean hideOtherCompanyNames) {
		if (hasRightToChangeRight("dl.hoc", byUser, userRightsToUpdate)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setHideOtherCompanyNames(hideOtherCompanyNames);
			return true;
		}
		return false;
	}
	
	/**
	 * The stored list is read from r under the same key the check validated, so both steps see the
	 * request's dl.ib entry.
	 */
	public boolean changeDlRightIncludeBundles(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("dl.ib", byUser, userRightsToUpdate, r)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setIncludeBundleIds(r.getRightAsStringList("dl.ib"));
			return true;
		}
		return false;
	}
	public boolean changeDlRightExcludeBundles(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("dl.eb", byUser, userRightsToUpdate, r)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setExcludeBundleIds(r.getRightAsStringList("dl.eb"));
			return true;
		}
		return false;
	}
	/**
	 * A company inclusion list is stored only if every id passes the accessibility test in
	 * canDlAddIncludeCompanies; one inaccessible id rejects the whole list.
	 */
	public boolean changeDlRightIncludeCompanies(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("dl.ic", byUser, userRightsToUpdate, r)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setIncludeCompanyIds(r.getRightAsIntegerList("dl.ic"));
			return true;
		}
		return false;
	}
	public boolean changeDlRightExcludeCompanies(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("dl.ec", byUser, userRightsToUpdate, r)) {
			DownloadRights dr = getDownloadRights(userRightsToUpdate);
			dr.setExcludeCompanyIds(r.getRightAsIntegerList("dl.ec"));
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanUploadFreeBundles(User byUser, UserRights userRightsToUpdate, boolean canUploadFreeBundles) {
		if (hasRightToChangeRight("dev.cuf", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanUploadFreeBundle(canUploadFreeBundles);
			return true;
		}
		return false;
	}
	/**
	 * Key dev.edf maps to canEditFreeBundle in hasRightToChangeRight, while dev.cdf is the
	 * free-bundle delete key used below.
	 */
	public boolean changeDevRightCanEditFreeBundles(User byUser, UserRights userRightsToUpdate, boolean canEditFreeBundles) {
		if (hasRightToChangeRight("dev.edf", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanEditFreeBundle(canEditFreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanDeleteFreeBundles(User byUser, UserRights userRightsToUpdate, boolean canDeleteFreeBundles) {
		if (hasRightToChangeRight("dev.cdf", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanDeleteFreeBundle(canDeleteFreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanUploadNonfreeBundles(User byUser, UserRights userRightsToUpdate, boolean canUploadNonfreeBundles) {
		if (hasRightToChangeRight("dev.cun", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanUploadNonfreeBundle(canUploadNonfreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanEditNonfreeBundles(User byUser, UserRights userRightsToUpdate, boolean canEditNonfreeBundles) {
		if (hasRightToChangeRight("dev.cen", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanEditNonfreeBundle(canEditNonfreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanDeleteNonfreeBundles(User byUser, UserRights userRightsToUpdate, boolean canDeleteNonfreeBundles) {
		if (hasRightToChangeRight("dev.cdn", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanDeleteNonfreeBundle(canDeleteNonfreeBundles);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanUploadFreeScadaObjects(User byUser, UserRights userRightsToUpdate, boolean canUploadFreeScadaObjects) {
		if (hasRightToChangeRight("dev.cus", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanUploadFreeScadaObject(canUploadFreeScadaObjects);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanEditFreeScadaObjects(User byUser, UserRights userRightsToUpdate, boolean canEditFreeScadaObjects) {
		if (hasRightToChangeRight("dev.ces", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanEditFreeScadaObject(canEditFreeScadaObjects);
			return true;
		}
		return false;
	}
	public boolean changeDevRightCanDeleteFreeScadaObjects(User byUser, UserRights userRightsToUpdate, boolean canDeleteFreeScadaObjects) {
		if (hasRightToChangeRight("dev.cds", byUser, userRightsToUpdate)) {
			DeveloperRights dr = getDeveloperRights(userRightsToUpdate);
			dr.setCanDeleteFreeScadaObject(canDeleteFreeScadaObjects);
			return true;
		}
		return false;
	}
	/**
	 * Creates TranslationRights on demand and then stores the list read from r under tr.ib.
	 */
	public boolean changeTrRightIncludeBundles(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("tr.ib", byUser, userRightsToUpdate, r)) {
			TranslationRights tr = getTranslationRights(userRightsToUpdate);
			tr.setIncludeBundleIds(r.getRightAsStringList("tr.ib"));
			return true;
		}
		return false;
	}
	public boolean changeTrRightExcludeBundles(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("tr.eb", byUser, userRightsToUpdate, r)) {
			TranslationRights tr = getTranslationRights(userRightsToUpdate);
			tr.setExcludeBundleIds(r.getRightAsStringList("tr.eb"));
			return true;
		}
		return false;
	}
	public boolean changeTrRightIncludeCompanies(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("tr.ic", byUser, userRightsToUpdate, r)) {
			TranslationRights tr = getTranslationRights(userRightsToUpdate);
			tr.setIncludeCompanyIds(r.getRightAsIntegerList("tr.ic"));
			return true;
		}
		return false;
	}
	/**
	 * Unlike the other translation lists, the excluded company ids must each be accessible under
	 * byUser's download rights before they are stored.
	 */
	public boolean changeTrRightExcludeCompanies(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("tr.ec", byUser, userRightsToUpdate, r)) {
			TranslationRights tr = getTranslationRights(userRightsToUpdate);
			tr.setExcludeCompanyIds(r.getRightAsIntegerList("tr.ec"));
			return true;
		}
		return false;
	}
	public boolean changeTrRightBundleLanguages(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("tr.bls", byUser, userRightsToUpdate, r)) {
			TranslationRights tr = getTranslationRights(userRightsToUpdate);
			tr.setBundleLanguages(r.getRightAsStringList("tr.bls"));
			return true;
		}
		return false;
	}
	public boolean changeTrRightCfgrLanguages(User byUser, UserRights userRightsToUpdate, UpdateRightsReq r) {
		if (hasRightToChangeRight("tr.cls", byUser, userRightsToUpdate, r)) {
			TranslationRights tr = getTranslationRights(userRightsToUpdate);
			tr.setConfiguratorLanguages(r.getRightAsStringList("tr.cls"));
			return true;
		}
		return false;
	}
	/**
	 * Granting or revoking a web flag requires byUser to hold it, and also requires the company
	 * admin to hold it.
	 */
	public boolean changeWebRightCanEditWebsite(User byUser, UserRights userRightsToUpdate, boolean canEditWebsite) {
		if (hasRightToChangeRight("web.cew", byUser, userRightsToUpdate)) {
			WebRights r = getWebRights(userRightsToUpdate);
			r.setCanEditWeb(canEditWebsite);
			return true;
		}
		return false;
	}
	public boolean changeWebRightIsForumAdmin(User byUser, UserRights userRightsToUpdate, boolean isForumAdmin) {
		if (hasRightToChangeRight("web.fa", byUser, userRightsToUpdate)) {
			WebRights r = getWebRights(userRightsToUpdate);
			r.setForumAdmin(isForumAdmin);
			return true;
		}
		return false;
	}
	public boolean changeWebRightCanWriteToForum(User byUser, UserRights userRightsToUpdate, boolean canWriteToForum) {
		if (hasRightToChangeRight("web.cwf", byUser, userRightsToUpdate)) {
			WebRights r = getWebRights(userRightsToUpdate);
			r.setCanWriteToForum(canWriteToForum);
			return true;
		}
		return false;
	}
	/**
	 * Narrows ur so it grants nothing beyond byUser's rights. The validity window is clamped
	 * inside byUser's, and each listed flag that byUser lacks is cleared; flags are never set to
	 * true. Example: ur valid 50..500 with byUser 100..400 becomes 100..400. Only the flags below
	 * are visited, and sub-rights objects are left as they are.
	 */
	public void limitRightsToMyRights(User byUser, UserRights ur) {
		UserRights r = byUser.getUserRights();
		if (ur.getValidFrom() < r.getValidFrom()) {
			ur.setValidFrom(r.getValidFrom());
		}
		if (ur.getValidTo() > r.getValidTo()) {
			ur.setValidTo(r.getValidTo());
		}
		// A flag is cleared only when ur has it and byUser lacks it, so flags that ur already
		// lacks stay false.
		if (ur.canViewUsers() && !r.canViewUsers()) {
			ur.setCanViewUsers(false);
		}
		if (ur.canEditUsers() && !r.canEditUsers()) {
			ur.setCanEditUsers(false);
		}
		if (ur.canCreateUsers() && !r.canCreateUsers()) {
			ur.setCanCreateUsers(false);
		}
		if (ur.canDeleteUsers() && !r.canDeleteUsers()) {
			ur.setCanDeleteUsers(false);
		}
		if (ur.canViewCompanies() && !r.canViewCompanies()) {
			ur.setCanViewCompanies(false);
		}
		if (ur.canEditCompanies() && !r.canEditCompanies()) {
			ur.setCanEditCompanies(false);
		}
		if (ur.canCreateCompanies() && !r.canCreateCompanies()) {
			ur.setCanCreateCompanies(false);
		}
		if (ur.canDeleteCompanies() && !r.canDeleteCompanies()) {
			ur.setCanDeleteCompanies(false);
		}
		
		if (ur.canCreateBackupUsers() && !r.canCreateBackupUsers()) {
			ur.setCanCreateBackupUsers(false);
		}
		if (ur.canEditBackupUsers() && !r.canEditBackupUsers()) {
			ur.setCanEditBackupUsers(false);
		}
		if (ur.canDeleteBackupUsers() && !r.canDeleteBackupUsers()) {
			ur.setCanDeleteBackupUsers(false);
		}
		if (ur.canViewBackupUsers() && !r.canViewBackupUsers()) {
			ur.setCanViewBackupUsers(false);
		}
		
		if (ur.canCreateLicenses() && !r.canCreateLicenses()) {
			ur.setCanCreateLicenses(false);
		}
		if (ur.canEditLicenses() && !r.canEditLicenses()) {
			ur.setCanEditLicenses(false);
		}
	}
	//===================================================================================
	public static boolean isAdminRights(UserRights userRight, Company company) {
		// Static helpers that delegate to UserRights with the company, so they need no instance.
		return userRight.isAdminRight(company);
	}
	public static boolean isDefaultRights(UserRights userRight, Company company) {
		return userRight.isDefaultRight(company);
	}
	public static boolean isDefaultRightsWeb(UserRights userRight, Company company) {
		return userRight.isDefaultRightWeb(company);
	}
	/**
	 * Returns true when the admin of any company in the user's company's list has the same rights
	 * id as the user. Every listed company must have an admin, since it is dereferenced. A null or
	 * empty list gives false.
	 */
	public boolean isAdminUser(User user) {
		List<Company> companies = user.getCompany().getCompanies();
		if (companies != null) {
			if (companies.size() > 0) {
				for (Company otherCompany : companies) {
					if (otherCompany.getAdminUser().getUserRightsId() == user.getUserRightsId()) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
