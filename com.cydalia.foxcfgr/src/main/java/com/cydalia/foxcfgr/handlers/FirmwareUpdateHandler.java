/*
 * Lets the user pick a .bin firmware file and reads it fully into memory. It then asks the server
 * to create a backup snapshot and to upload the firmware, and shows a progress dialog while
 * waiting. The outcome arrives later as a "statusFirmwareUpdate" UI event, which closes that
 * dialog and either reports an error or offers a server restart. The service and the dialog are
 * kept in fields so the event method, which runs after execute has returned, can reach them.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.dialogs.ProcessDialog;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class FirmwareUpdateHandler {
	
	/**
	 * Stored by execute so the later status event can send the restart request through the same
	 * service.
	 */
	private FoxService foxService;
	/**
	 * Set only between opening the update and receiving its status; the event method closes it and
	 * clears it, so a second status message does not close it twice.
	 */
	private ProcessDialog processDlg;

	public FirmwareUpdateHandler() {
	}
	
	@Execute
	public void execute(Shell shell, FoxService foxService) {
		this.foxService = foxService;
		FileDialog dialog = new FileDialog(shell);
		String[] filterExt = {"*.bin"};		
		dialog.setFilterExtensions(filterExt);
		
		String selectedFirmware = dialog.open();
        if (selectedFirmware != null) {
        	this.processDlg = new ProcessDialog(shell, Loc.get("firmware_update_header"), Loc.get("firmware_update_text"));;
        	File file = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
    		if (file.exists()) {
    			final ByteArrayOutputStream os = new ByteArrayOutputStream();
    			try {
    				FileInputStream fis = new FileInputStream(file);
    				final byte[] buf = new byte[1024];
    				int len;
    				
    				while ((len = fis.read(buf)) > -1) {
    					os.write(buf, 0, len);
    				}
    				fis.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    				return;
    			}
    				
    			// Strips a trailing ".bin", so "fw_2.bin" becomes "fw_2", which names both the
    			// snapshot and the upload; a name without that suffix is kept whole.
    			String firmwareFileName = file.getName();
    			if (firmwareFileName.endsWith(".bin")) {
    				firmwareFileName = firmwareFileName.substring(0, firmwareFileName.length() - 4);
    			}				    				
    			// before update, make a backup snapshot
    			String snapshotName = "Backup_before_" + firmwareFileName;
    			foxService.sendCreateSnapshot(snapshotName);
    			
    			foxService.sendUploadFirmware(firmwareFileName, os.toByteArray());
    			// Opened only after both requests are issued; recvStatusFirmwareUpdate closes it,
    			// not this method.
    			processDlg.open();
    		}        	
        }        			
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {	
		if (foxService.getLoginData() != null) {
			return true;
		}
		return false;
	}
		
	@Inject
	@Optional
	private void recvStatusFirmwareUpdate(@UIEventTopic("statusFirmwareUpdate") String msg) {		
		if (processDlg != null) {
			processDlg.close();
			processDlg = null;
		}
		if (msg != null) {
			// Any status text containing "error" counts as failure; every other non-null text
			// leads to the restart question.
			if (msg.contains("error")) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error" , "Firmware could not be updated.");
			} else {
				if (MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Firmware updated done." , "The server needs to be restarted.\n\nShall we restart now?")) {
					foxService.sendRestartServer();
				} 
			}
		}
	}
}
