/*
 * Lets implementers expose a JFace preference store through one getter.
 */
package com.cydalia.foxcfgr.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IPreferenceStoreProvider {

	IPreferenceStore getPreferenceStore();
	
}
