package com.cydalia.branding;

/**
 * 
 * Adjust basic branding values in here!
 * 
 */
public class Branding {

	/**
	 * All fields are static and not final, so they can be reassigned at runtime. BRANDING_ABOUT is
	 * built once when the class is initialised, so later changes to name, version or company do
	 * not reach it.
	 */
	public static boolean USE_SSL_FOR_STORE = Boolean.parseBoolean(System.getProperty("fox.store.ssl", "true")) ;

	public static boolean USE_SSL_FOR_CONFIGURATOR = true ;
	
	// open store for this company
	public static String REAL_BUNDLE_SERVER = System.getProperty("fox.store.host", "store.vendor.example") ;
	
	// open documentation && docservice for this company
	public static String REAL_DOCU_SERVER = System.getProperty("fox.docs.host", "docs.vendor.example") ;
	/**
	 * These are bare host names with no scheme or port, unlike the server URLs further down, which
	 * carry both.
	 */
	public static String REAL_DOCU_SERVICE = System.getProperty("fox.docservice.host", "docuservice.vendor.example") ;

	// default language, e.g. "en" or "system"
	public static String DEFAULT_LANG = "system" ;
	
	// show this company name
	public static String BRANDING_COMPANY = "Example Partner" ;
	
	// show this name
	public static String BRANDING_NAME = "sallegra.configurator" ;
	
	// show this version
	public static String BRANDING_VERSION = "1.3.7" ;
	
	// export as this name
	public static String EXPORTCONFIG_NAME = "sallegra_conf" ;
	
	// export parts as this name
	public static String EXPORTPARTCONFIG_NAME = "sallegra_part" ;
	
	// show this bundle server name
	public static String SHOW_BUNDLE_SERVER = "bundles.brand.example" ;
	
	// show this icon
	public static String BRANDING_ICON = "platform:/plugin/com.cydalia.foxcfgr/branding/sallegra/sallegra16_32.bmp" ;
	
	// show this about text
	public static String BRANDING_ABOUT = BRANDING_NAME + " - " + BRANDING_VERSION + "\n(c) 07/2018 by " + BRANDING_COMPANY ;
	
	// show help menu item at all?
	public static boolean SHOW_HELP = true ;
	
	// hide other company names in application
	public static boolean HIDE_OTHER_COMPANY_NAMES = true ;
	
	// backup server url
	public static String BACKUP_SERVER_URL = System.getProperty("fox.backup.url", "http://backup.partner.example:9500") ;

	// alexa server url
	public static String ALEXA_SERVER_URL = System.getProperty("fox.alexa.url", "http://alexa.partner.example:9990") ;

	// fitbit server url
	public static String FITBIT_SERVER_URL = System.getProperty("fox.fitbit.url", "http://fitbit.partner.example") ;

	// core key
	public static String CORE_KEY = "sallegra" ;
	
	// show this as background
	public static String BACKGROUND_IMAGE = "background_sallegra.jpg" ;
	
	// show copyright information
	public static boolean BACKGROUND_SHOW_COPYRIGHTINFO = false ;
}
