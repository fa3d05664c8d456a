/*
 * Reads and writes one language's properties file, languages/lang_<key>.properties under the
 * install location, as a flat list of key-text pairs. readLocFile shows a dialog and returns an
 * empty list when the file is missing; on an I/O error it prints the error and returns the pairs
 * read so far. writeLocFile overwrites the same file from such a list, so comment lines and lines
 * without "=" skipped on reading are not written back.
 */
package com.cydalia.i18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ReadLocFile {
  
  /**
   * One key-text pair as read from or written to the file.
   */
  static class LocString {
    String key;
    String text;
  }

  
  public static List<LocString> readLocFile(String locKey) {
    List<LocString> locStrings = new ArrayList<LocString>();
    
    try {
      URL url = new URL(Platform.getInstallLocation().getURL()+"languages/lang_"+locKey+".properties");
      File locFile = new File(url.getFile());
      if (!locFile.exists()) {
        MessageDialog.openInformation(
            Display.getDefault().getActiveShell(),
            "locFile not found",
            url.toString());
      } else {
        
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new InputStreamReader(new FileInputStream(locFile)));
          String line;
          while ((line  = reader.readLine()) != null) {
            // Lines starting with "#" are comments, and a line without "=" is dropped. The split
            // is at the first "=", so "title = A = B" gives key "title" and text "A = B", both
            // trimmed.
            if (!line.startsWith("#")) {
              int index = line.indexOf("=");
              if (index >= 0) {
                LocString locString = new LocString();
                locString.key = line.substring(0, index).trim();
                locString.text = line.substring(index+1).trim();
                locStrings.add(locString);
              }
            }
          }          
          
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return locStrings;
  }
  
  
  public static void writeLocFile(String locKey, List<LocString> locStrings) {
    try {
      URL url = new URL(Platform.getInstallLocation().getURL()+"languages/lang_"+locKey+".properties");
      File locFile = new File(url.getFile());
      
      // Opening the stream truncates any existing file; each pair is then written as "key = text"
      // on its own line.
      FileOutputStream fos = new FileOutputStream(locFile); 
      
      try {
        for (LocString locString: locStrings) {
          fos.write(locString.key.getBytes());
          fos.write(" = ".getBytes());
          fos.write(locString.text.getBytes());
          fos.write("\n".getBytes());
        }
        fos.flush();
      } finally {
        fos.close();
      }
      
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
