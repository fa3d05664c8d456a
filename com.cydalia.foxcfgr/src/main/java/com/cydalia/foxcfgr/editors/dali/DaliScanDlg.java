package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.widgets.Shell;

/**
 * Starts and stops the device scan of the DALI node (command "scan"); bit 0x1 of the message
 * code tells that a scan is running.
 */
public class DaliScanDlg extends AbstractDaliProcessDlg {

	public DaliScanDlg(Shell parentShell, FoxService foxService, FoxNode node, boolean alreadyRunning) {
		super(parentShell, foxService, node, alreadyRunning, Loc.get("search_devices"), "scan", 0x1);
	}
}
