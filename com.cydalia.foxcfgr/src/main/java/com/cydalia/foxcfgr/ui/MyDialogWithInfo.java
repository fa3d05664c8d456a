package com.cydalia.foxcfgr.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A {@link MyDialog} with an additional label in the lower left corner. This could be used for checking the
 * correctness of the dialog values and if the ok button needs to be enabled or not. By default the ok button
 * is disabled.
 */
public class MyDialogWithInfo extends MyDialog {

  /*************************************************************************************************************
   * Attributes
   ************************************************************************************************************/

  /** The small label on the lower left with the informationText. */
  private Label   infoLabel;
  /** This text can specify, if the Dialog is editable. If it is not editable the text will describe a reason for it. */
  private String  infoLabelText     = "";
  /** The color of the informationLabel. */
  private Color   infoLabelColor;
  /** Always should be set at the beginning, so the okButton can be disabled. */
  private boolean okButtonEnabled;

  /*************************************************************************************************************
   * Constructor
   ************************************************************************************************************/

  /**
   * Same as constructor of the Super class. Just the buttonBar is added.
   * @param parentShell    The parent, must not be null.
   * @param headerText The dialog's headerText.
   * @param iconPath The Path to the icon.
   * @param size The default size, of this dialog.
   */
  protected MyDialogWithInfo(Shell parentShell, String headerText, String iconPath, Point size) {
    super(parentShell, headerText, iconPath, size);
  }

  /**
   * Same as constructor of the Super class. Just the buttonBar is added.
   * @param parentShell The parent, must not be null.
   * @param headerText  The dialog's headerText.
   * @param iconPath    The Path to the icon.
   * @param size        The default size, of this dialog.
   * @param resizeAble  If this dialog is resizeable with the shell border.
   * @param closeAble   If there is a close button.
   * @param trim        If the dialog trim (title, close button and border) will be displayed.
   */
  protected MyDialogWithInfo(Shell parentShell, String headerText, String iconPath, Point size, boolean resizeAble, boolean closeAble, boolean trim) {
    super(parentShell, headerText, iconPath, size, resizeAble, closeAble, trim);
  }

  /*************************************************************************************************************
   * Methods
   ************************************************************************************************************/


  @Override
  protected void createButtonsForButtonBar(Composite area) {
    // The info label is the first cell and grabs the spare width, which pushes the buttons created
    // by super to the right.
    area.setLayout(new GridLayout(3, false));
    area.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
    infoLabel = new Label(area, SWT.NONE);
    infoLabel.setText(infoLabelText);
    // With no color set, the label keeps the default foreground.
    if (infoLabelColor != null) {
      infoLabel.setForeground(infoLabelColor);
    }
    infoLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

    super.createButtonsForButtonBar(area);
    // getButton returns null until super has created the buttons, so the stored state is applied
    // here. It starts false, so OK is disabled unless it was enabled beforehand.
    getButton(IDialogConstants.OK_ID).setEnabled(okButtonEnabled);
  }

  /*************************************************************************************************************
   * Setters and Getters
   ************************************************************************************************************/

  /**
   * Setter for {@link #infoLabelText}.
   * @param newValue Text for the information.
   */
  public void setInfoLabelText(String newValue) {
    // The text is kept so it is shown when the label is created later. The color is left
    // unchanged.
    this.infoLabelText = newValue;
    if (infoLabel != null) {
      infoLabel.setText(newValue);
    }
  }

  /**
   * Updates the information in the information label. The text alone can be changed with
   * {@link #setInfoLabelText(String)}, but this method also changes the color of the font of the text.
   *
   * @param newValue
   *            The desired new value.
   * @param newValueColor
   *            The color, the text should have.
   */
  public void refreshInfoLabel(String newValue, Color newValueColor) {
    infoLabelText = newValue;
    // The color is stored so createButtonsForButtonBar applies it if the label does not exist yet.
    // A null color is passed on as is, and SWT then uses the default foreground.
    infoLabelColor = newValueColor;
    if (infoLabel != null) {
      infoLabel.setText(newValue);
      infoLabel.setForeground(newValueColor);
    }
  }

  /**
   * Getter for the infotext of {@link #infoLabel}.
   * @return The value of the infoLabel.
   */
  public String getInfoLabelText() {
    return infoLabelText;
  }

  /**
   * Sets the state of the OK button.
   * @param newValue true, if OK button should be enabled.
   */
  public void setOKButtonEnabled(boolean newValue) {
    okButtonEnabled = newValue;
    // Before the button bar exists, the value is only stored and is applied in
    // createButtonsForButtonBar.
    if (getButton(IDialogConstants.OK_ID) != null) {
      getButton(IDialogConstants.OK_ID).setEnabled(newValue);
    }
  }

  /**
   * Getter for {@link #okButtonEnabled}.
   * @return The value of {@link #okButtonEnabled}
   */
  public boolean isOkButtonEnabled() {
    return okButtonEnabled;
  }
}
