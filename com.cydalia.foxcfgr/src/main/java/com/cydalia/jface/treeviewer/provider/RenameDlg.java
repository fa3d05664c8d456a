package com.cydalia.jface.treeviewer.provider;

import com.cydalia.access.FoxNode;
import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits name and description of a node. Both fields start with the node's values; getName and
 * getDesc return the entered text after OK (and the node's values otherwise). The node itself is
 * not changed here: callers send the rename.
 */
public class RenameDlg extends Dialog {

  private String name;
  private String desc;
  private Text nameText;
  private Text descText;

  public RenameDlg(Shell parentShell, FoxNode node) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    if (node != null) {
      name = node.getName();
      desc = node.getDesc();
    }
    if (name == null) name = "";
    if (desc == null) desc = "";
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Loc.get("rename"));
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    container.setLayout(new GridLayout(2, false));

    Label nameLabel = new Label(container, SWT.NONE);
    nameLabel.setText(Loc.get("name") + " : ");
    nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    nameText = new Text(container, SWT.BORDER);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.widthHint = 350;
    nameText.setLayoutData(gd);
    nameText.setText(name);
    nameText.selectAll();
    nameText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        updateOkButton();
      }
    });

    Label descLabel = new Label(container, SWT.NONE);
    descLabel.setText(Loc.get("description") + " : ");
    descLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    descText = new Text(container, SWT.BORDER);
    descText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    descText.setText(desc);

    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    updateOkButton();
  }

  /**
   * A node needs a name, so OK stays disabled while the name is blank.
   */
  private void updateOkButton() {
    if (nameText == null || getButton(IDialogConstants.OK_ID) == null) {
      return;
    }
    getButton(IDialogConstants.OK_ID).setEnabled(!nameText.getText().trim().isEmpty());
  }

  @Override
  protected void okPressed() {
    name = nameText.getText().trim();
    desc = descText.getText();
    super.okPressed();
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }
}
