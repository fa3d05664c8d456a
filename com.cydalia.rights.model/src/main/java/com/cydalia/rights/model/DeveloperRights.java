package com.cydalia.rights.model;

/**
 * The Class DeveloperRights.
 */
public class DeveloperRights {
	
	/** The can upload free bundle. */
	private boolean canUploadFreeBundle = false;
	
	/** The can edit free bundle. */
	private boolean canEditFreeBundle = false;
	
	/** The can delete free bundle. */
	private boolean canDeleteFreeBundle = false;
	
	/** The can upload nonfree bundle. */
	private boolean canUploadNonfreeBundle = false;
	
	/** The can edit nonfree bundle. */
	private boolean canEditNonfreeBundle = false;
	
	/** The can delete nonfree bundle. */
	private boolean canDeleteNonfreeBundle = false;
	
	/** The can upload free scada object. */
	private boolean canUploadFreeScadaObject = false;
	
	/** The can edit free scada object. */
	private boolean canEditFreeScadaObject = false;
	
	/** The can delete free scada object. */
	private boolean canDeleteFreeScadaObject = false;

	
	/**
	 * Can upload free bundle.
	 *
	 * @return true, if successful
	 */
	public boolean canUploadFreeBundle() {
		// These accessors are named canX rather than isX, so JavaBeans introspection pairs none of
		// them with their setters. Each flag then appears as a write-only property.
		return canUploadFreeBundle;
	}

	/**
	 * Sets the can upload free bundle.
	 *
	 * @param canUploadFreeBundle
	 *            the new can upload free bundle
	 */
	public void setCanUploadFreeBundle(boolean canUploadFreeBundle) {
		// Every flag starts false, so a freshly created instance grants no developer action at
		// all.
		this.canUploadFreeBundle = canUploadFreeBundle;
	}

	/**
	 * Can edit free bundle.
	 *
	 * @return true, if successful
	 */
	public boolean canEditFreeBundle() {
		// The flags are independent. Edit does not imply upload, and a free-bundle right implies
		// nothing for nonfree bundles, so each must be set on its own.
		return canEditFreeBundle;
	}

	/**
	 * Sets the can edit free bundle.
	 *
	 * @param canEditFreeBundle
	 *            the new can edit free bundle
	 */
	public void setCanEditFreeBundle(boolean canEditFreeBundle) {
		this.canEditFreeBundle = canEditFreeBundle;
	}

	/**
	 * Can delete free bundle.
	 *
	 * @return true, if successful
	 */
	public boolean canDeleteFreeBundle() {
		return canDeleteFreeBundle;
	}

	/**
	 * Sets the can delete free bundle.
	 *
	 * @param canDeleteFreeBundle
	 *            the new can delete free bundle
	 */
	public void setCanDeleteFreeBundle(boolean canDeleteFreeBundle) {
		this.canDeleteFreeBundle = canDeleteFreeBundle;
	}

	/**
	 * Can upload nonfree bundle.
	 *
	 * @return true, if successful
	 */
	public boolean canUploadNonfreeBundle() {
		return canUploadNonfreeBundle;
	}

	/**
	 * Sets the can upload nonfree bundle.
	 *
	 * @param canUploadNonfreeBundle
	 *            the new can upload nonfree bundle
	 */
	public void setCanUploadNonfreeBundle(boolean canUploadNonfreeBundle) {
		this.canUploadNonfreeBundle = canUploadNonfreeBundle;
	}

	/**
	 * Can edit nonfree bundle.
	 *
	 * @return true, if successful
	 */
	public boolean canEditNonfreeBundle() {
		return canEditNonfreeBundle;
	}

	/**
	 * Sets the can edit nonfree bundle.
	 *
	 * @param canEditNonfreeBundle
	 *            the new can edit nonfree bundle
	 */
	public void setCanEditNonfreeBundle(boolean canEditNonfreeBundle) {
		this.canEditNonfreeBundle = canEditNonfreeBundle;
	}

	/**
	 * Can delete nonfree bundle.
	 *
	 * @return true, if successful
	 */
	public boolean canDeleteNonfreeBundle() {
		return canDeleteNonfreeBundle;
	}

	/**
	 * Sets the can delete nonfree bundle.
	 *
	 * @param canDeleteNonfreeBundle
	 *            the new can delete nonfree bundle
	 */
	public void setCanDeleteNonfreeBundle(boolean canDeleteNonfreeBundle) {
		this.canDeleteNonfreeBundle = canDeleteNonfreeBundle;
	}

	/**
	 * Can upload free scada object.
	 *
	 * @return true, if successful
	 */
	public boolean canUploadFreeScadaObject() {
		// Scada objects have free variants only. This class holds no nonfree counterpart for them.
		return canUploadFreeScadaObject;
	}

	/**
	 * Sets the can upload free scada object.
	 *
	 * @param canUploadFreeScadaObject
	 *            the new can upload free scada object
	 */
	public void setCanUploadFreeScadaObject(boolean canUploadFreeScadaObject) {
		this.canUploadFreeScadaObject = canUploadFreeScadaObject;
	}

	/**
	 * Can edit free scada object.
	 *
	 * @return true, if successful
	 */
	public boolean canEditFreeScadaObject() {
		return canEditFreeScadaObject;
	}

	/**
	 * Sets the can edit free scada object.
	 *
	 * @param canEditFreeScadaObject
	 *            the new can edit free scada object
	 */
	public void setCanEditFreeScadaObject(boolean canEditFreeScadaObject) {
		this.canEditFreeScadaObject = canEditFreeScadaObject;
	}

	/**
	 * Can delete free scada object.
	 *
	 * @return true, if successful
	 */
	public boolean canDeleteFreeScadaObject() {
		return canDeleteFreeScadaObject;
	}

	/**
	 * Sets the can delete free scada object.
	 *
	 * @param canDeleteFreeScadaObject
	 *            the new can delete free scada object
	 */
	public void setCanDeleteFreeScadaObject(boolean canDeleteFreeScadaObject) {
		this.canDeleteFreeScadaObject = canDeleteFreeScadaObject;
	}
}
