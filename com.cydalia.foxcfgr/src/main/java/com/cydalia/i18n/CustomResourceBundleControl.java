package com.cydalia.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Serves the application's own translations (see Loc) for every base name and locale, instead of
 * looking for bundle classes or properties files.
 */
public class CustomResourceBundleControl extends ResourceBundle.Control {

  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) {
    return new CustomListBundleTranslator();
  }
}
