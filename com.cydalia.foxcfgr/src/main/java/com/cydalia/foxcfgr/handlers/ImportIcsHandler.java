/*
 * Imports an .ics file into the calendar node that is currently selected in the service. Both
 * execute and canExecute require the selected node's descriptor id to be "fox.calendar", and
 * canExecute also requires login data. execute shows an error dialog when that descriptor check
 * fails. Otherwise it reads the chosen file into memory and sends it as an "ics" import tagged
 * with the node's id.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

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

public class ImportIcsHandler {

	@Execute
	public void execute(Shell shell, ESelectionService selectionService, FoxService foxService) {
		
		String calnodeId = null;
		// The selection is read before the file dialog opens, so the target node is fixed even if
		// the selection changes while the dialog is shown.
		FoxNode fn = foxService.getSelectedFoxNode();
		if ("fox.calendar".equals(fn.getDescId())) {
			calnodeId = fn.getId();			
		}
		// calnodeId stays null unless the selected node is a calendar, so this check turns a wrong
		// selection into the error dialog.
		if (calnodeId == null) {
			MessageDialog.openError(shell, "No Calendar selected", "You must select a Calendar object first to import ICS data.");
			return;
		}
		
		FileDialog dialog = new FileDialog(shell);
		String[] filterExt = {"*.ics"};		
		dialog.setFilterExtensions(filterExt);
		
		String selectedFile = dialog.open();
        if (selectedFile != null) {        	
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
    			// The target calendar is passed only through "calnodeid"; the file name is not
    			// sent.
    			params.put("calnodeid", calnodeId);
    		    foxService.sendImportCmd("ics", params, os.toByteArray());
    		}        	
        } 
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		final FoxNode fn = foxService.getSelectedFoxNode();
		// Calling equals on the constant makes a null descriptor id yield false instead of
		// throwing.
		if ("fox.calendar".equals(fn.getDescId())) {		
			if (foxService.getLoginData() != null) {
				return true;
			}
		}
		return false;
	}	
}
