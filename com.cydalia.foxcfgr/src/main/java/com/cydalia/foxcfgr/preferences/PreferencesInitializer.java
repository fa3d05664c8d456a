/*
 * Registers default values for the live_events_buffer, the application language, the help-language
 * flag and the help language in the shared preference store.
 */
package com.cydalia.foxcfgr.preferences;

import java.util.Locale;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferencesInitializer extends AbstractPreferenceInitializer {

	private static final PreferencesInitializer instance = new PreferencesInitializer();

	public PreferencesInitializer() {
	}

	public static PreferencesInitializer getInstance() {
		return instance;
	}

	public void initializeDefaultPreferences() {
		MyPreferenceStore.getDefault().getStore().setDefault("live_events_buffer", 300);
		// Both language defaults come from the JVM's default locale, e.g. "en" on an English
		// system. The help flag starts off, so the help combo begins disabled.
		MyPreferenceStore.getDefault().getStore().setDefault("language", Locale.getDefault().getLanguage());
		MyPreferenceStore.getDefault().getStore().setDefault("different_language_for_help", false);
		MyPreferenceStore.getDefault().getStore().setDefault("language_for_help", Locale.getDefault().getLanguage());
	}
}
