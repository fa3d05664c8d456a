/*
 * Holds one shared preference store in the instance scope under the "com.cydalia.foxcfgr"
 * qualifier, together with the key names used with it, and reads values through getters that
 * delegate to that store.
 */
package com.cydalia.foxcfgr.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class MyPreferenceStore {

	public static final String KEY_LIVE_EVENTS_BUFFER = "live_events_buffer";

	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_DIFFERENT_LANGUAGE_FOR_HELP = "different_language_for_help";
	public static final String KEY_LANGUAGE_FOR_HELP = "language_for_help";
	
	private IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.cydalia.foxcfgr");

	/**
	 * Created eagerly when the class loads; with the private constructor, getDefault is the only
	 * way to reach the store.
	 */
	private static final MyPreferenceStore instance = new MyPreferenceStore();

	public static MyPreferenceStore getDefault() {
		return instance;
	}

	private MyPreferenceStore() {
	}

	public IPreferenceStore getStore() {
		return store;
	}

	public String getString(String name) {
		return store.getString(name);
	}

	public int getInt(String name) {
		return store.getInt(name);
	}
	
	public boolean getBoolean(String name) {
		return store.getBoolean(name);
	}

}
