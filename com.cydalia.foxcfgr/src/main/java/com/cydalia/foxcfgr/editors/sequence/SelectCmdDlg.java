/*
 * Modal dialog in which the user picks one command from a node's command tree and edits its values
 * before confirming. The dialog only holds shared state: the node, the chosen entry, and the 'same
 * for all' and on/off flags. SelectCmdPart builds the controls and writes into this state through
 * the setters as the user clicks. JFace creates the dialog area before the button bar, so
 * canFinish can arrive before the OK button exists. The flag is therefore cached and applied when
 * the button is created.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectCmdDlg extends Dialog {

	private FoxNode foxNode;
	private FoxCmdEntry cmdEntry;
	private Button okButton;
	/**
	 * Controls whether SelectCmdPart shows the 'Use same for all' checkbox: only a value greater
	 * than zero makes it visible.
	 */
	private int numOfSameDesc;
	private boolean useSame=false;
	/**
	 * Cached enable state for OK. It is needed because SelectCmdPart can call canFinish(true)
	 * while preselecting inside createDialogArea, before okButton exists.
	 */
	private boolean canFinish=false;
	private FoxService foxService;
	/**
	 * Set only by the second constructor; with the first constructor it stays false, and no on/off
	 * checkbox is ever offered.
	 */
	private boolean useBoolean=false;
	private boolean booleanSelected=false;

	
	public SelectCmdDlg(Shell parentShell, FoxNode foxNode, FoxCmdEntry cmdEntry, FoxService foxService) {
		super(parentShell);
		setFoxNode(foxNode);
		this.cmdEntry=cmdEntry;
		this.foxService=foxService;
	}
	
	public SelectCmdDlg(Shell parentShell, FoxNode foxNode, FoxCmdEntry cmdEntry, FoxService foxService, boolean useBooleanHandling) {
		super(parentShell);
		setFoxNode(foxNode);
		this.cmdEntry=cmdEntry;
		this.foxService=foxService;
		setUseBoolean(useBooleanHandling);
	}

	/**
	 * Records the flag and, if the OK button already exists, enables or disables it at once;
	 * otherwise createButtonsForButtonBar applies it later.
	 */
	public void canFinish(boolean canFinish) {
		this.canFinish=canFinish;
		if (okButton!=null){
			okButton.setEnabled(canFinish);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A new part is built for each dialog area and keeps a back reference to this dialog,
		// through which it reports selections and enables OK.
		SelectCmdPart cmdPart=new SelectCmdPart(this, foxService);
		cmdPart.createControls(container);
		return container;
	}

	// the OK button stays disabled until a command has been selected
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton=createButton(parent, OK,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL,
				IDialogConstants.CANCEL_LABEL, false);
		okButton.setEnabled(canFinish);
	}
	
	/**
	 * Fixed initial size of 600 by 400 pixels, independent of the content's preferred size.
	 */
	protected Point getInitialSize() {
		return new Point(600, 400);
	}

	public FoxNode getFoxNode() {
		return foxNode;
	}

	public void setFoxNode(FoxNode foxNode) {
		this.foxNode = foxNode;
	}

	public int getNumOfSameDesc() {
		return numOfSameDesc;
	}

	public void setNumOfSameDesc(int numOfSameDesc) {
		this.numOfSameDesc = numOfSameDesc;
	}

	public boolean isUseSame() {
		return useSame;
	}

	public void setUseSame(boolean useSame) {
		this.useSame = useSame;
	}

	public FoxCmdEntry getCmdEntry() {
		return cmdEntry;
	}

	/**
	 * SelectCmdPart replaces the entry with a copy of the user's selection, so later value edits
	 * change the copy rather than the service's model.
	 */
	public void setCmdEntry(FoxCmdEntry cmdEntry) {
		this.cmdEntry = cmdEntry;
	}

	public boolean isUseBoolean() {
		return useBoolean;
	}

	public void setUseBoolean(boolean useBoolean) {
		this.useBoolean = useBoolean;
	}

	public boolean isBooleanSelected() {
		return booleanSelected;
	}

	/**
	 * Kept in step with the on/off checkbox, and reset to match the checkbox whenever a new
	 * command is selected.
	 */
	public void setBooleanSelected(boolean booleanSelected) {
		this.booleanSelected = booleanSelected;
	}
	
	
}
