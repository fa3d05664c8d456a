package com.cydalia.foxcfgr.ui;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class can add a separation border to a button area.
 */
public class ButtonBorder {

  /*************************************************************************************************************
   * Methods
   ************************************************************************************************************/

  /**
   * Adds a thin gray label to a button area as a border.
   * @param area the button area which contains already all the buttons, but not the border
   */
  public static void setButtonBorder(Composite area) {
    // A label one pixel wide whose vertical FILL stretches it over the row height draws a thin
    // vertical line. The area must use a GridLayout, and the line lands after the buttons already
    // added.
    Label l = new Label(area, SWT.NONE);
    GridData gd = new GridData(GridData.END, SWT.FILL, false, false);
    gd.widthHint = 1;
    l.setBackground(ColorConstants.lightGray);
    l.setLayoutData(gd);
  }

  /**
   * Adds a thin label to the button area as a border to seperate them colored.
   * @param area      the button area which contains already all the buttons, but not the border
   * @param separator the color of the separator
   */
  public static void setButtonBorder(Composite area, Color separator) {
    // Draws the same one-pixel line as the overload above, painted in the given color instead of
    // light gray.
    Label l = new Label(area, SWT.NONE);
    GridData gd = new GridData(GridData.END, SWT.FILL, false, false);
    gd.widthHint = 1;
    l.setBackground(separator);
    l.setLayoutData(gd);
  }

}
