package com.cydalia.foxcfgr.ui;

/**
 * This class is only a container for collecting all important constants needed.
 */
public class Constants {

  /*************************************************************************************************************
   * Attributes
   ************************************************************************************************************/

  /** If a tag or function name is not specified. */
  public final static String STRING_UNNAMED = "<unnamed>";
  /** If the value of an attribute is not specified / undefined. */
  public final static String STRING_UNDEFINED = "<undefined>";
  /** If a tag was used but not in the used class list. */
  public final static String STRING_NOT_FOUND = "<not found>";

}
