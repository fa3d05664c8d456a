package com.cydalia.rights.model;

/**
 * The Class R.
 */
public class R {

	// admin rights
	
	/** The Constant CAN_VIEW_USERS. */
	public final static String CAN_VIEW_USERS = "cvu";
	
	/** The Constant CAN_CREATE_USERS. */
	public final static String CAN_CREATE_USERS = "ccu";
	
	/** The Constant CAN_DELETE_USERS. */
	public final static String CAN_DELETE_USERS = "cdu";
	
	/** The Constant CAN_EDIT_USERS. */
	public final static String CAN_EDIT_USERS = "ceu";
	
	/** The Constant CAN_RESET_PASSWORDS. */
	public final static String CAN_RESET_PASSWORDS = "crp";

	/** The Constant CAN_VIEW_COMPANIES. */
	public final static String CAN_VIEW_COMPANIES = "cvc";
	
	/** The Constant CAN_CREATE_COMPANIES. */
	public final static String CAN_CREATE_COMPANIES = "ccc";
	
	/** The Constant CAN_DELETE_COMPANIES. */
	public final static String CAN_DELETE_COMPANIES = "cdc";
	
	/** The Constant CAN_EDIT_COMPANIES. */
	public final static String CAN_EDIT_COMPANIES = "cec";

	/** The Constant CAN_CREATE_LICENSES. */
	public final static String CAN_CREATE_LICENSES = "ccl";
	
	/** The Constant CAN_EDIT_LICENSES. */
	public final static String CAN_EDIT_LICENSES = "cel";

	/** The Constant CAN_VIEW_BACKUP_USERS. */
	public final static String CAN_VIEW_BACKUP_USERS = "cvb";
	
	/** The Constant CAN_CREATE_BACKUP_USERS. */
	public final static String CAN_CREATE_BACKUP_USERS = "ccb";
	
	/** The Constant CAN_DELETE_BACKUP_USERS. */
	public final static String CAN_DELETE_BACKUP_USERS = "cdb";
	
	/** The Constant CAN_EDIT_BACKUP_USERS. */
	public final static String CAN_EDIT_BACKUP_USERS = "ceb";

	// user rights
	
	/** The Constant DL_CAN_DOWNLOAD_FREE_BUNDLES. */
	public final static String DL_CAN_DOWNLOAD_FREE_BUNDLES = "dl.cdf";
	
	/** The Constant DL_CAN_DOWNLOAD_NONFREE_BUNDLES. */
	public final static String DL_CAN_DOWNLOAD_NONFREE_BUNDLES = "dl.cdn";
	
	/** The Constant DL_CAN_DOWNLOAD_FREE_SCADA_OBJECTS. */
	public final static String DL_CAN_DOWNLOAD_FREE_SCADA_OBJECTS = "dl.cds";
	
	/** The Constant DL_CAN_VIEW_INST_PKGS. */
	public final static String DL_CAN_VIEW_INST_PKGS = "dl.cvi";
	
	/** The Constant DL_CAN_EDIT_INST_PKGS. */
	public final static String DL_CAN_EDIT_INST_PKGS = "dl.cei";
	
	/** The Constant DL_CAN_DELETE_INST_PKGS. */
	public final static String DL_CAN_DELETE_INST_PKGS = "dl.cdi";
	
	/** The Constant DL_CAN_CREATE_INST_PKGS. */
	public final static String DL_CAN_CREATE_INST_PKGS = "dl.cci";
	
	/** The Constant DL_HIDE_OTHER_COMPANY_NAMES. */
	public final static String DL_HIDE_OTHER_COMPANY_NAMES = "dl.hoc";
	
	/** The Constant DL_INCLUDE_COMPANIES. */
	public final static String DL_INCLUDE_COMPANIES = "dl.ic";
	
	/** The Constant DL_EXCLUDE_COMPANIES. */
	public final static String DL_EXCLUDE_COMPANIES = "dl.ec";
	
	/** The Constant DL_INCLUDE_BUNDLES. */
	public final static String DL_INCLUDE_BUNDLES = "dl.ib";
	
	/** The Constant DL_EXCLUDE_BUNDLES. */
	public final static String DL_EXCLUDE_BUNDLES = "dl.eb";

	// developer rights
	
	/** The Constant DEV_CAN_UPLOAD_FREE_BUNDLES. */
	public final static String DEV_CAN_UPLOAD_FREE_BUNDLES = "dev.cuf";
	
	/** The Constant DEV_CAN_DELETE_FREE_BUNDLES. */
	public final static String DEV_CAN_DELETE_FREE_BUNDLES = "dev.cdf";
	
	/** The Constant DEV_CAN_EDIT_FREE_BUNDLES. */
	public final static String DEV_CAN_EDIT_FREE_BUNDLES = "dev.edf";
	
	/** The Constant DEV_CAN_DELETE_NONFREE_BUNDLES. */
	public final static String DEV_CAN_DELETE_NONFREE_BUNDLES = "dev.cdn";
	
	/** The Constant DEV_CAN_EDIT_NONFREE_BUNDLES. */
	public final static String DEV_CAN_EDIT_NONFREE_BUNDLES = "dev.cen";
	
	/** The Constant DEV_CAN_UPLOAD_NONFREE_BUNDLES. */
	public final static String DEV_CAN_UPLOAD_NONFREE_BUNDLES = "dev.cun";
	
	/** The Constant DEV_CAN_UPLOAD_FREE_SCADA_OBJECTS. */
	public final static String DEV_CAN_UPLOAD_FREE_SCADA_OBJECTS = "dev.cus";
	
	/** The Constant DEV_CAN_EDIT_FREE_SCADA_OBJECTS. */
	public final static String DEV_CAN_EDIT_FREE_SCADA_OBJECTS = "dev.ces";
	
	/** The Constant DEV_CAN_DELETE_FREE_SCADA_OBJECTS. */
	public final static String DEV_CAN_DELETE_FREE_SCADA_OBJECTS = "dev.cds";

	// translator rights
	
	/** The Constant TR_ADD_BUNDLE_LANGUAGES. */
	public final static String TR_ADD_BUNDLE_LANGUAGES = "tr.bls";
	
	/** The Constant TR_ADD_CFGR_LANGUAGES. */
	public final static String TR_ADD_CFGR_LANGUAGES = "tr.cls";
	
	/** The Constant TR_INCLUDE_COMPANIES. */
	public final static String TR_INCLUDE_COMPANIES = "tr.ic";
	
	/** The Constant TR_EXCLUDE_COMPANIES. */
	public final static String TR_EXCLUDE_COMPANIES = "tr.ec";
	
	/** The Constant TR_INCLUDE_BUNDLES. */
	public final static String TR_INCLUDE_BUNDLES = "tr.ib";
	
	/** The Constant TR_EXCLUDE_BUNDLES. */
	public final static String TR_EXCLUDE_BUNDLES = "tr.eb";

	// web rights
	
	/** The Constant WEB_IS_FORUM_ADMIN. */
	public static final String WEB_IS_FORUM_ADMIN = "web.fa";
	
	/** The Constant WEB_CAN_WRITE_TO_FORUM. */
	public static final String WEB_CAN_WRITE_TO_FORUM = "web.cwf";
	
	/** The Constant WEB_CAN_EDIT_WEBSITE. */
	public static final String WEB_CAN_EDIT_WEBSITE = "web.cew";
}
