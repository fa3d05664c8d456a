/*
 * Builds a ListResourceBundle from Loc.getAll(): every key of the default language bundle paired
 * with its text in the language Loc currently has set.
 */
package com.cydalia.i18n;

import java.util.List;
import java.util.ListResourceBundle;

public class CustomListBundleTranslator extends ListResourceBundle {

  @Override
  public Object[][] getContents() {
      return readLocFile();
  }

  public Object[][] readLocFile() {
      List<Object[]> locStrings = Loc.getAll();
      // One row per key: column 0 holds the key and column 1 its text.
      Object[][] objArray = new Object[locStrings.size()][2]; 
      for (int i = 0; i < locStrings.size(); i++) {
        objArray[i][0] = locStrings.get(i)[0];
        objArray[i][1] = (String)locStrings.get(i)[1];
      }
      return objArray;
  }

}
