package com.cydalia.foxcfgr.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog which inherits from {@link Dialog}, just to standardize the header and the icons.
 */
public abstract class MyDialog extends Dialog {

  /*************************************************************************************************************
   * Attributes
   ************************************************************************************************************/

  /** First free button ID. */
  public static final int  FREE_DIALOG_BUTTON_ID_1   = 901;
  /** Second free button ID. */
  public static final int  FREE_DIALOG_BUTTON_ID_2   = 902;
  /** Third free button ID. */
  public static final int  FREE_DIALOG_BUTTON_ID_3   = 903;
  /** Fourth free button ID. */
  public static final int  FREE_DIALOG_BUTTON_ID_4   = 904;

  private String      headerText;
  private String      iconPath;
  private Point       size;

  /*************************************************************************************************************
   * Constructor
   ************************************************************************************************************/

  /**
   * Constructor for the set dialogs. Sets all the needed generall stuff.
   * @param parentShell The parent, must not be null.
   * @param headerText  The dialog's headerText.
   * @param iconPath    The Path to the icon.
   * @param size        The default size, of this dialog.
   */
  protected MyDialog(Shell parentShell, String headerText, String iconPath, Point size) {
    super(parentShell);
    this.headerText = headerText;
    this.iconPath = iconPath;
    this.size = size;
  }

  /**
   * Constructor for the set dialogs. Set all the needed general things.
   * @param parentShell The parent, must not be null.
   * @param headerText  The dialog's headerText.
   * @param iconPath    The Path to the icon.
   * @param size        The default size, of this dialog.
   * @param resizeAble  If this dialog is resizeable with the shell border.
   * @param closeAble   If there is a close button.
   * @param trim        If the dialog trim (title, close button and border) will be displayed.
   */
  protected MyDialog(Shell parentShell, String headerText, String iconPath, Point size, boolean resizeAble, boolean closeAble, boolean trim) {
    super(parentShell);
    this.headerText = headerText;
    this.iconPath = iconPath;
    this.size = size;
    // JFace reads the shell style when the shell is created, so these options must be set before
    // the dialog is opened.
    setStyleOptions(resizeAble, closeAble, trim);
  }

  /*************************************************************************************************************
   * Methods
   ************************************************************************************************************/

  /**
   * Sets the resize, close and trim values again.
   * @param resizeAble  If this dialog is resizeable with the shell border.
   * @param closeAble   If there is a close button.
   * @param trim        If the dialog trim (title, close button and border) will be displayed.
   */
  public void setStyleOptions(boolean resizeAble, boolean closeAble, boolean trim) {
    int flag = 0;
    // Flags are only added, so passing false for resize or trim does not remove bits already set.
    if (resizeAble == true) {
      flag |= SWT.RESIZE;
    }
    if (trim == true) {
      flag |= SWT.DIALOG_TRIM;
    }
    setShellStyle(getShellStyle() | flag);
    // Runs after the OR, so it also clears the close box brought in by DIALOG_TRIM.
    if (closeAble == false) {
      setShellStyle(getShellStyle() & ~SWT.CLOSE);
    }
  }

  /**
   * Sets a new size and configures the shell again.
   * @param newSize The new size of the dialog.
   */
  public void setNewSize(Point newSize) {
    size = newSize;
    // getShell() is null until the dialog has been created, so call this only while the shell
    // exists. It also re-centers the dialog and loads the icon again.
    configureShell(getShell());
  }

  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(headerText);
    newShell.setImage(iconPath == null ? null : ImageCreator.createIcon((iconPath.endsWith(".gif") ? iconPath : iconPath + ".png")));
    // The size must be set first, since the centering below reads it. size must not be null.
    newShell.setSize(size);
    // For example, a parent at x=100 with width 800 and a dialog width of 400 gives 100 + 400 -
    // 200 = 300.
    int x = (getParentShell().getLocation().x + getParentShell().getSize().x / 2) - (newShell.getSize().x / 2);
    int y = (getParentShell().getLocation().y + getParentShell().getSize().y / 2) - (newShell.getSize().y / 2);
    newShell.setLocation(new Point(x, y));
    super.configureShell(newShell);
  }
}
