/*
 * Sets up languages once after injection. The JVM default locale and Loc's UI and help locales
 * come from stored preferences, then CustomResourceBundleProvider is placed in the Eclipse context
 * as the ResourceBundleProvider.
 */
package com.cydalia.i18n;

import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.preferences.MyPreferenceStore;

import java.util.Locale;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.translation.ResourceBundleProvider;

public class FoxTranslationAddOn {
  
  @PostConstruct
  void postConstruct(IEclipseContext context) {
    Locale locale = new Locale(MyPreferenceStore.getDefault().getString("language"));
    Locale helpLocale = null;
    if (MyPreferenceStore.getDefault().getBoolean("different_language_for_help")) {
      helpLocale = new Locale(MyPreferenceStore.getDefault().getString("language_for_help"));
    }
    
    Locale.setDefault(locale);
    Loc.setLanguage(locale, helpLocale);
    
    // This runs last, so a branding language other than "system" overrides both preference
    // choices.
    if (! Branding.DEFAULT_LANG.equals("system")) {
      Locale l = new Locale(Branding.DEFAULT_LANG);
      Locale.setDefault(l);
      Loc.setLanguage(l, l);  
    }
    
    context.set(ResourceBundleProvider.class, new CustomResourceBundleProvider());
  }
}
