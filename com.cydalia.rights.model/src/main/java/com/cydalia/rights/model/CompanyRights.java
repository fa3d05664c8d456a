package com.cydalia.rights.model;

/**
 * The Class CompanyRights.
 */
public class CompanyRights {
	
	/** The id. */
	private int id;
	
	/** The default rights. */
	private UserRights defaultRights;
	
	/** The default rights web user. */
	private UserRights defaultRightsWebUser;
	
	/** The allow create user via web by email confirmation. */
	private boolean allowCreateUserViaWebByEmailConfirmation = false;
	
	/** The allow create user via web by admin confirmation. */
	private boolean allowCreateUserViaWebByAdminConfirmation = false;
	
	/** The payment info. */
	private PaymentInfo paymentInfo = null;
	
	/** The bundle id prefix. */
	private String bundleIdPrefix = null;

	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the new id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets the default rights web user.
	 *
	 * @return the default rights web user
	 */
	public UserRights getDefaultRightsWebUser() {
		return defaultRightsWebUser;
	}

	/**
	 * Sets the default rights web user.
	 *
	 * @param defaultRightsWebUser the new default rights web user
	 */
	public void setDefaultRightsWebUser(UserRights defaultRightsWebUser) {
		// Stores the given reference itself, so later changes to that object show through here.
		// The field starts null until this is called.
		this.defaultRightsWebUser = defaultRightsWebUser;
	}

	/**
	 * Gets the default rights.
	 *
	 * @return the default rights
	 */
	public UserRights getDefaultRights() {
		return defaultRights;
	}

	/**
	 * Sets the default rights.
	 *
	 * @param defaultRights
	 *            the new default rights
	 */
	public void setDefaultRights(UserRights defaultRights) {
		// Stores the reference, not a copy, and the field is null until set.
		this.defaultRights = defaultRights;
	}

	/**
	 * Checks if is allow create user via web by email confirmation.
	 *
	 * @return true, if is allow create user via web by email confirmation
	 */
	public boolean isAllowCreateUserViaWebByEmailConfirmation() {
		// Both web-creation flags start false, so a new company allows neither path until a setter
		// enables one. The two flags are independent, and nothing here stops both being true.
		return allowCreateUserViaWebByEmailConfirmation;
	}

	/**
	 * Sets the allow create user via web by email confirmation.
	 *
	 * @param allowCreateUserViaWebByEmailConfirmation the new allow create user via web by email confirmation
	 */
	public void setAllowCreateUserViaWebByEmailConfirmation(boolean allowCreateUserViaWebByEmailConfirmation) {
		this.allowCreateUserViaWebByEmailConfirmation = allowCreateUserViaWebByEmailConfirmation;
	}

	/**
	 * Checks if is allow create user via web by admin confirmation.
	 *
	 * @return true, if is allow create user via web by admin confirmation
	 */
	public boolean isAllowCreateUserViaWebByAdminConfirmation() {
		return allowCreateUserViaWebByAdminConfirmation;
	}

	/**
	 * Sets the allow create user via web by admin confirmation.
	 *
	 * @param allowCreateUserViaWebByAdminConfirmation the new allow create user via web by admin confirmation
	 */
	public void setAllowCreateUserViaWebByAdminConfirmation(boolean allowCreateUserViaWebByAdminConfirmation) {
		this.allowCreateUserViaWebByAdminConfirmation = allowCreateUserViaWebByAdminConfirmation;
	}

	/**
	 * Gets the payment info.
	 *
	 * @return the payment info
	 */
	public PaymentInfo getPaymentInfo() {
		// Null until set, so callers must handle a company with no payment info.
		return paymentInfo;
	}

	/**
	 * Sets the payment info.
	 *
	 * @param paymentInfo the new payment info
	 */
	public void setPaymentInfo(PaymentInfo paymentInfo) {
		this.paymentInfo = paymentInfo;
	}

	/**
	 * Gets the bundle id prefix.
	 *
	 * @return the bundle id prefix
	 */
	public String getBundleIdPrefix() {
		// Null until set. No format or length is checked on the prefix.
		return bundleIdPrefix;
	}

	/**
	 * Sets the bundle id prefix.
	 *
	 * @param bundleIdPrefix the new bundle id prefix
	 */
	public void setBundleIdPrefix(String bundleIdPrefix) {
		this.bundleIdPrefix = bundleIdPrefix;
	}
}
