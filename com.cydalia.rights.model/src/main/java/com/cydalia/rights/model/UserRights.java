/*
 * Holds one set of user or group permissions: identity fields, a validity window, flat boolean
 * flags for user, company, license and backup-user administration, and nested rights objects for
 * downloads, development, translation, web and payment. compare checks that every permission
 * granted here is also granted by another set, flag by flag and then nested object by nested
 * object. getDbEntryAsJson and copy both serialize through JsonHelper.writeUserRightsAsJson. copy
 * then parses that JSON back into a fresh instance, handling only the top-level keys id, name, grp
 * and r. The company checks match this object's id against ids held by a Company.
 */
package com.cydalia.rights.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

public class UserRights{

	/**
	 * Identity used by isAdminRight, isDefaultRight and isDefaultRightWeb to match against company
	 * data; copy carries it over only when asked to.
	 */
	private int id;
	private int companyId;
	/**
	 * Defaults to false; copy restores it from the "grp" value, treating any integer above zero as
	 * true.
	 */
	private boolean isGroup=false;
	private String name;

	/**
	 * Both bounds default to 0 and are not examined by compare.
	 */
	private long validTo=0;
	private long validFrom=0;

	/**
	 * Any of these may be null. compare skips the download, developer or web area when its object
	 * is null on this side, and it never looks at translationRights or paymentInfo.
	 */
	private DownloadRights downloadRights;
	private DeveloperRights developerRights;
	private TranslationRights translationRights;
	private WebRights webRights;
	private PaymentInfo paymentInfo;


	/**
	 * All flags default to false, and each one is checked in compare.
	 */
	private boolean canViewUsers;
	private boolean canCreateUsers;
	private boolean canDeleteUsers;
	private boolean canEditUsers;
	private boolean canResetPasswords;

	private boolean canViewCompanies;
	private boolean canCreateCompanies;
	private boolean canDeleteCompanies;
	private boolean canEditCompanies;

	private boolean canCreateLicenses;
	private boolean canEditLicenses;

	private boolean canViewBackupUsers;
	private boolean canCreateBackupUsers;
	private boolean canEditBackupUsers;
	private boolean canDeleteBackupUsers;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getValidTo() {
		return validTo;
	}

	public void setValidTo(long validTo) {
		this.validTo = validTo;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(long validFrom) {
		this.validFrom = validFrom;
	}

	public DownloadRights getDownloadRights() {
		return downloadRights;
	}

	public void setDownloadRights(DownloadRights downloadRights) {
		this.downloadRights = downloadRights;
	}

	public DeveloperRights getDeveloperRights() {
		return developerRights;
	}

	public void setDeveloperRights(DeveloperRights developerRights) {
		this.developerRights = developerRights;
	}

	public TranslationRights getTranslationRights() {
		return translationRights;
	}
	public void setTranslationRights(TranslationRights translationRights) {
		this.translationRights = translationRights;
	}

	public PaymentInfo getPaymentInfo() {
		return paymentInfo;
	}

	public void setPaymentInfo(PaymentInfo paymentInfo) {
		this.paymentInfo = paymentInfo;
	}

	public boolean canCreateUsers() {
		return canCreateUsers;
	}

	public boolean canViewUsers() {
		return canViewUsers;
	}

	public void setCanViewUsers(boolean canViewUsers) {
		this.canViewUsers = canViewUsers;
	}

	public void setCanCreateUsers(boolean canCreateUsers) {
		this.canCreateUsers = canCreateUsers;
	}

	public boolean canDeleteUsers() {
		return canDeleteUsers;
	}

	public void setCanDeleteUsers(boolean canDeleteUsers) {
		this.canDeleteUsers = canDeleteUsers;
	}

	public boolean canEditUsers() {
		return canEditUsers;
	}

	public void setCanEditUsers(boolean canEditUsers) {
		this.canEditUsers = canEditUsers;
	}

	public boolean canResetPasswords() {
		return canResetPasswords;
	}

	public void setCanResetPasswords(boolean canResetPasswords) {
		this.canResetPasswords = canResetPasswords;
	}

	public boolean canCreateLicenses() {
		return canCreateLicenses;
	}

	public void setCanCreateLicenses(boolean canCreateLicenses) {
		this.canCreateLicenses = canCreateLicenses;
	}

	public boolean canEditLicenses() {
		return canEditLicenses;
	}

	public void setCanEditLicenses(boolean canEditLicenses) {
		this.canEditLicenses = canEditLicenses;
	}

	public boolean canCreateBackupUsers() {
		return canCreateBackupUsers;
	}

	public boolean canViewBackupUsers() {
		return canViewBackupUsers;
	}

	public void setCanViewBackupUsers(boolean canViewBackupUsers) {
		this.canViewBackupUsers = canViewBackupUsers;
	}

	public void setCanCreateBackupUsers(boolean canCreateBackupUsers) {
		this.canCreateBackupUsers = canCreateBackupUsers;
	}

	public boolean canEditBackupUsers() {
		return canEditBackupUsers;
	}

	public void setCanEditBackupUsers(boolean canEditBackupUsers) {
		this.canEditBackupUsers = canEditBackupUsers;
	}

	public boolean canDeleteBackupUsers() {
		return canDeleteBackupUsers;
	}

	public void setCanDeleteBackupUsers(boolean canDeleteBackupUsers) {
		this.canDeleteBackupUsers = canDeleteBackupUsers;
	}


	public boolean canCreateCompanies() {
		return canCreateCompanies;
	}

	public boolean canViewCompanies() {
		return canViewCompanies;
	}

	public void setCanViewCompanies(boolean canViewCompanies) {
		this.canViewCompanies = canViewCompanies;
	}

	public void setCanCreateCompanies(boolean canCreateCompanies) {
		this.canCreateCompanies = canCreateCompanies;
	}

	public boolean canDeleteCompanies() {
		return canDeleteCompanies;
	}

	public void setCanDeleteCompanies(boolean canDeleteCompanies) {
		this.canDeleteCompanies = canDeleteCompanies;
	}

	public boolean canEditCompanies() {
		return canEditCompanies;
	}

	public void setCanEditCompanies(boolean canEditCompanies) {
		this.canEditCompanies = canEditCompanies;
	}

	/**
	 * Serializes with the third writer argument false, whereas copy passes true. On an IOException
	 * the stack trace is printed and whatever reached the writer so far is returned, which may be
	 * an empty string.
	 */
	public String getDbEntryAsJson() {
		StringWriter sw = new StringWriter();
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(sw);
			JsonHelper.writeUserRightsAsJson(jg, this, false);
			jg.flush();
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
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

	public WebRights getWebRights() {
		return webRights;
	}

	public void setWebRights(WebRights webRights) {
		this.webRights = webRights;
	}

	/**
	 * Returns true when ur grants at least every right granted here, so this set must be a subset
	 * of ur; equality is not required, and a right that is false here never causes a false result.
	 * Example: if only canViewUsers is set here and ur has canViewUsers and canEditUsers, the
	 * result is true. With the two sets swapped the result is false, because canEditUsers is set
	 * here but not in ur. ur must not be null.
	 */
	public boolean compare(UserRights ur) {

		if (this.canViewUsers)
			if (!ur.canViewUsers())
				return false;
		if (this.canCreateUsers)
			if (!ur.canCreateUsers())
				return false;
		if (this.canEditUsers)
			if (!ur.canEditUsers())
				return false;
		if (this.canDeleteUsers)
			if (!ur.canDeleteUsers())
				return false;
		if (this.canResetPasswords)
			if (!ur.canResetPasswords())
				return false;
		if (this.canViewCompanies)
			if (!ur.canViewCompanies())
				return false;
		if (this.canCreateCompanies)
			if (!ur.canCreateCompanies())
				return false;
		if (this.canEditCompanies)
			if (!ur.canEditCompanies())
				return false;
		if (this.canDeleteCompanies)
			if (!ur.canDeleteCompanies())
				return false;
		if (this.canCreateLicenses)
			if (!ur.canCreateLicenses())
				return false;
		if (this.canEditLicenses)
			if (!ur.canEditLicenses)
				return false;
		if (this.canViewBackupUsers)
			if (!ur.canViewBackupUsers())
				return false;
		if (this.canCreateBackupUsers)
			if (!ur.canCreateBackupUsers)
				return false;
		if (this.canEditBackupUsers)
			if (!ur.canEditBackupUsers)
				return false;
		if (this.canDeleteBackupUsers)
			if (!ur.canDeleteBackupUsers())
				return false;

		// If this side has download rights, ur must have them too, even when every download flag
		// here is false. An all-false DownloadRights therefore still fails against a null one.
		if (this.downloadRights != null)
			if (ur.getDownloadRights() == null)
				return false;
		if (this.downloadRights != null && ur.getDownloadRights() != null) {
			DownloadRights dr = ur.getDownloadRights();
			if (this.downloadRights.canDownloadFreeBundles())
				if (!dr.canDownloadFreeBundles())
					return false;
			if (this.downloadRights.canDownloadNonfreeBundles())
				if (!dr.canDownloadNonfreeBundles())
					return false;
			if (this.downloadRights.canDownloadFreeScadaObjects())
				if (!dr.canDownloadFreeScadaObjects())
					return false;
			if (this.downloadRights.canViewBundleInstallPkgs())
				if (!dr.canViewBundleInstallPkgs())
					return false;
			if (this.downloadRights.canCreateBundleInstallPkgs())
				if (!dr.canCreateBundleInstallPkgs())
					return false;
			if (this.downloadRights.canEditBundleInstallPkgs())
				if (!dr.canEditBundleInstallPkgs())
					return false;
			if (this.downloadRights.canDeleteBundleInstallPkgs())
				if (!dr.canDeleteBundleInstallPkgs())
					return false;
	
		}
			
		// Same rule as for download rights: a non-null DeveloperRights here requires a non-null
		// one in ur, whatever its flags.
		if (this.developerRights != null)
			if (ur.getDeveloperRights() == null)
				return false;
		if (this.developerRights != null && ur.getDeveloperRights() != null) {
			DeveloperRights dev = ur.getDeveloperRights();
			if (this.developerRights.canUploadFreeBundle() && !dev.canUploadFreeBundle())
				return false;
			if (this.developerRights.canEditFreeBundle() && !dev.canEditFreeBundle())
				return false;
			if (this.developerRights.canDeleteFreeBundle() && !dev.canDeleteFreeBundle())
				return false;
			if (this.developerRights.canUploadNonfreeBundle() && !dev.canUploadNonfreeBundle())
				return false;
			if (this.developerRights.canEditNonfreeBundle() && !dev.canEditNonfreeBundle())
				return false;
			if (this.developerRights.canDeleteNonfreeBundle() && !dev.canDeleteNonfreeBundle())
				return false;

			if (this.developerRights.canUploadFreeScadaObject() && !dev.canUploadFreeScadaObject())
				return false;

			if (this.developerRights.canEditFreeScadaObject() && !dev.canEditFreeScadaObject())
				return false;

			if (this.developerRights.canDeleteFreeScadaObject() && !dev.canDeleteFreeScadaObject())
				return false;

		}

		// Unlike the download and developer checks, a null WebRights in ur only fails when at
		// least one of the three web flags is set here. An all-false WebRights here therefore
		// passes against null.
		if (this.webRights != null) {
			WebRights wr = ur.getWebRights();
			if (this.webRights.canEditWeb() || this.webRights.isForumAdmin() || this.webRights.canWriteToForum())
				if (wr == null)
					return false;
			if (wr != null) {
				if (this.webRights.canEditWeb() && !wr.canEditWeb())
					return false;
				if (this.webRights.isForumAdmin() && !wr.isForumAdmin())
					return false;
				if (this.webRights.canWriteToForum() && !wr.canWriteToForum())
					return false;
			}
		}
		return true;
	}

	/**
	 * True when the company's admin user refers to this rights id. A company without an admin user
	 * yields false instead of a NullPointerException.
	 */
	public boolean isAdminRight(Company company) {
		if (company.getAdminUser() == null)
			return false;
		int adminUserRightId = company.getAdminUser().getUserRightsId();
		if (adminUserRightId == getId())
			return true;
		return false;
	}

	/**
	 * Expects the company's rights and its default rights to be non-null. The match is by id only,
	 * so a different object carrying the same id also counts.
	 */
	public boolean isDefaultRight(Company company) {
		if (getId() == company.getCompanyRights().getDefaultRights().getId())
			return true;
		return false;
	}

	/**
	 * Same id-only match as isDefaultRight, but against the default rights for web users, which
	 * must also be non-null.
	 */
	public boolean isDefaultRightWeb(Company company) {
		if (getId() == company.getCompanyRights().getDefaultRightsWebUser().getId())
			return true;
		return false;
	}

	/**
	 * Leaves the id out, so the copy keeps the int default 0 until one is set.
	 */
	public UserRights copy () {
		return copy (false);
	}

	/**
	 * Builds the copy by writing this object to JSON with the third argument true and reading it
	 * back. Only id, name, grp and r are recognized at the top level.
	 */
	public UserRights copy (boolean copyId) {
		UserRights ur = new UserRights();

		StringWriter sw = new StringWriter();
		JsonFactory jFactory = new JsonFactory();

		try {
			JsonGenerator jg = jFactory.createGenerator(sw);
			JsonHelper.writeUserRightsAsJson(jg, this, true);
			jg.flush();

			JsonParser jp = jFactory.createParser(sw.toString());
			// Steps onto the opening brace. Each loop pass then reads a field name, moves to its
			// value and dispatches on the name, stopping at the closing brace.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT){
				String cn1 = jp.getCurrentName();
				jp.nextToken();
				// The empty else after if (copyId) keeps the following else bound to the name
				// test. Without it, that else would attach to if (copyId), and the other keys
				// would only be handled for "id". When copyId is false, the id value is passed
				// over and dropped.
				if (cn1.equals("id"))
					if (copyId)
						ur.setId(jp.getValueAsInt());
					else;
				else
				if (cn1.equals("name"))
					ur.setName(jp.getValueAsString());
				else
				if (cn1.equals("grp"))
					ur.setGroup(jp.getValueAsInt() > 0);
				else
				if (cn1.equals("r")) {
					// The loop relies on this call leaving the parser at the end of the "r" value,
					// so that the next nextToken lands on the following key or the closing brace.
					JsonHelper.readUserRightsFromJson(jp, ur);
				}
			}
			return ur;
		} catch (IOException e) {
			// After the trace is printed, the partly filled ur is still returned, so callers get a
			// possibly incomplete copy rather than an exception.
			e.printStackTrace();
		}
		return ur;
	}

}
