/*
 * Serves as the e4 ResourceBundleProvider and ignores the OSGi bundle argument: each call runs
 * ResourceBundle.getBundle with an empty base name, the parsed locale and
 * CustomResourceBundleControl.
 */
package com.cydalia.i18n;

import java.util.ResourceBundle;

import org.eclipse.e4.core.internal.services.ResourceBundleHelper;
import org.eclipse.e4.core.services.translation.ResourceBundleProvider;
import org.osgi.framework.Bundle;

public class CustomResourceBundleProvider implements
    ResourceBundleProvider {
  public ResourceBundle getResourceBundle(final Bundle bundle, final String locale) {
    return ResourceBundle.getBundle("" /* bundleName */, ResourceBundleHelper.toLocale(locale), new CustomResourceBundleControl());
  }
}
