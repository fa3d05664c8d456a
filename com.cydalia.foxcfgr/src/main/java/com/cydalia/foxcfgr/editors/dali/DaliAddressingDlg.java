package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.widgets.Shell;

/**
 * Starts and stops the addressing of the DALI node (command "addressing"); bit 0x2 of the
 * message code tells that addressing is running.
 */
public class DaliAddressingDlg extends AbstractDaliProcessDlg {

	public DaliAddressingDlg(Shell parentShell, FoxService foxService, FoxNode node, boolean alreadyRunning) {
		super(parentShell, foxService, node, alreadyRunning, Loc.get("dali_addressing"), "addressing", 0x2);
	}
}
