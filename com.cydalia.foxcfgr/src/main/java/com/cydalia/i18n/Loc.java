/*
 * Keeps the chosen UI and help locales and their resource bundles in static fields and resolves
 * text keys against them. setLanguage must run first: until then res is null, and get returns
 * "#key" for every key. Lookups fall back from the chosen bundle to the default one and re-decode
 * the text as UTF-8. writeLocToIni stores a language choice in the launcher's ini file.
 */
package com.cydalia.i18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class Loc {
  private static Locale locale;
  private static Locale helpLocale;
  private static ResourceBundle res;
  private static ResourceBundle resDefault;
  
  static {
    resDefault = null;
    res = null;
    // getBundle without a locale resolves against Locale.getDefault() as it stands when the class
    // is first initialised. This bundle is the fallback for every lookup and the key source for
    // getAll.
    resDefault = ResourceBundle.getBundle("languages/lang");
  }
  
  public static void setLanguage(Locale locale, Locale helpLocale) {
    
    Loc.locale = locale;
    // A null help locale means help follows the UI language.
    Loc.helpLocale = (helpLocale == null) ? locale : helpLocale;
    
    try {
      res = ResourceBundle.getBundle("languages/lang", locale);
    } catch (MissingResourceException e) {
      System.out.println("Cound not find '"+locale+"', set to default:"+resDefault);
      res = resDefault;
    }
    
  }

  /**
   * Tries the chosen bundle first; if that throws (for example on a missing key), it retries in
   * the default bundle. A key found in neither, or any call before setLanguage, yields "#" plus
   * the key, e.g. "#title".
   */
  public static String get(String key) {
    if (res != null) {
      try {
        String transl = getFormatedTranslation(res, key);
        if (transl != null) return transl;
      } catch (Exception e) {
        try {
          String transl = getFormatedTranslation(resDefault, key);
          if (transl != null) return transl;
        } catch (Exception e1) {}
      }

    }
    return "#"+key;
  }

  
  private static String getFormatedTranslation(ResourceBundle rb, String key) throws UnsupportedEncodingException  {
    String transl = rb.getString(key);
    if (transl == null) return null;
    
    // Turns text whose UTF-8 bytes were read as ISO-8859-1 characters back into the intended
    // characters: "ü" stored as bytes C3 BC reads as "Ã¼", and this step returns "ü".
    return new String(transl.getBytes("ISO-8859-1"),"UTF-8");
  }
  
  /**
   * Pairs each key of the default bundle, parents' keys included, with Loc.get's text for it, so
   * keys missing in the chosen language show default text. The list is empty if no default bundle
   * was loaded.
   */
  public static List<Object[]> getAll() {
    List<Object[]> objects = new LinkedList<Object[]>();
    
    if (resDefault != null) {
      ArrayList <String> keys = Collections.list(resDefault.getKeys());
    
      for (String key : keys) {
        objects.add(new Object[] {key,Loc.get(key)});
      }
      
      return objects;
    } else {
      return objects;   
    }
  }
  
  /**
   * Replaces %1, %2 and so on, in order, with the arguments' toString: "Copied %1 of %2" with 3
   * and 5 becomes "Copied 3 of 5".
   */
  public static String get(String key, Object ...objs) {
    String transl = get(key);
    int cnt = 1;      
    for (Object o: objs) {
      transl = transl.replace("%"+cnt++, o.toString());
    }
    return transl;
      
  }
  
  /**
   * Takes the last segment of the eclipse.launcher path and drops ".exe". For example,
   * "C:\tools\run.exe" gives "run", so the file is run.ini in the install location. A dialog shows
   * the URL when that file does not exist.
   */
  public static void writeLocToIni(String loc) {
    
    try {
      String appFullPath = System.getProperty("eclipse.launcher");
      int lastIndex = appFullPath.lastIndexOf("/");
      // With no "/" the Windows separator is tried; with neither, lastIndex stays -1 and the whole
      // path is used.
      if (lastIndex < 0) {
        lastIndex = appFullPath.lastIndexOf("\\");
      }
      String appLauncherName = appFullPath.substring(lastIndex+1);
      if (appLauncherName.endsWith(".exe")) { appLauncherName = appLauncherName.substring(0, appLauncherName.length()-4); }
      
      URL url = new URL(Platform.getInstallLocation().getURL()+appLauncherName+".ini");
      File iniFile = new File(url.getFile());
      if (!iniFile.exists()) {
        System.out.println("ini-File NOT FOUND in "+url);
        MessageDialog.openInformation(
            Display.getDefault().getActiveShell(),
            "ini not found",
            url.toString());
      } else {
        
        try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)));
          String line;
          StringBuffer sb = new StringBuffer();
          boolean locWritten = false;
          try {
          while ((line  = reader.readLine()) != null) {
            // Each line mentioning -Duser.language becomes the new setting and other lines are
            // copied unchanged. If no such line existed, one is appended at the end.
            if (line.contains("-Duser.language")) {
              String[] split = line.split("=");
              if (split != null && split.length == 2) {
                System.out.println("Language setting found:"+split[1]);
              }
              sb.append("-Duser.language=");
              sb.append(loc);
              sb.append("\n");
              locWritten = true;
            } else {
              sb.append(line);
              sb.append("\n");
            }
          }
          if (!locWritten) {
            sb.append("-Duser.language=");
            sb.append(loc);
            sb.append("\n");
          }
          } finally {
            reader.close();
          }
          
          // The file is replaced only after the whole new content is written to a temporary file.
          File tmpFile = new File(iniFile.getPath()+".tmp");
          FileOutputStream fos = new FileOutputStream(tmpFile);
          try {
            fos.write(sb.toString().getBytes());
            fos.flush();
          } finally {
            fos.close();
          }
          Files.move(tmpFile.toPath(), iniFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    
  }
  
  
  public static Locale getLocale() {
    return locale;
  }
  
  public static Locale getHelpLocale() {
    return helpLocale;
  }

}
