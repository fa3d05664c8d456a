/*
 * Sends a .zip configuration archive chosen by the user to the server as a "conf" import. The file
 * is read whole into a byte array. The user is then asked whether the configuration should be
 * activated, and that answer and the file name go into the parameter map sent with the bytes. The
 * command is enabled only while login data is present.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportConfigHandler {

	@Execute
	public void execute(Shell shell, ESelectionService selectionService, FoxService foxService) {
		
		FileDialog dialog = new FileDialog(shell);
		String[] filterExt = {"*.zip"};		
		dialog.setFilterExtensions(filterExt);
		
		String selectedFile = dialog.open();
        if (selectedFile != null) {
            System.out.println("Config filename:" + dialog.getFileName() + " path:" + dialog.getFilterPath());
        	// The file is found from the dialog's filter path and bare file name; if it does not
        	// exist, the method ends without a message.
        	File file = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
    		if (file.exists()) {
    			final ByteArrayOutputStream os = new ByteArrayOutputStream();
    			// On a read error only the stack trace is printed and nothing is sent.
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
    				    				
    			final Map<String, String> params = new HashMap<>();
    			// The answer becomes "yes" or "no" under "activate"; closing the question counts
    			// as "no".
    			if (MessageDialog.openQuestion(shell, Loc.get("activate_config"), Loc.get("activate_config_text"))) {
    				params.put("activate", "yes");
    			} else {
    				params.put("activate", "no");    					
    			}
    			// Only the bare file name, without its directory, is sent.
    			params.put("name", dialog.getFileName());
    		    foxService.sendImportCmd("conf", params, os.toByteArray());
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
}
