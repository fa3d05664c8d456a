package com.cydalia.foxcfgr.editors.logicaloperations;

/**
 * Listener fuer alle Figuren, die den Klick auf den Settings-Button verwerten koennen.
 */
public abstract class FigureSettingsListener {
	
	/**
	 * Wird bei einem Settings-Button Klick aufgerufen.
	 */
	public abstract void onSettingClick();
	
}
