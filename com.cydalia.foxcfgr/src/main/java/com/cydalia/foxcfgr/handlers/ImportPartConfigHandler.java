/*
 * Imports a partial configuration .zip beneath the currently selected node. The chosen file is
 * read into memory and sent as a "partconf" import. The import carries the bare file name and,
 * when a node is selected, that node's id as "parent". The command is enabled only while login
 * data is present.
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportPartConfigHandler {

		@Execute
		public void execute(Shell shell, ESelectionService selectionService, FoxService foxService) {

			// Stays null when the service reports no selected node; the parameter map then carries
			// only the name.
			String parentId = null;
			FoxNode fn = foxService.getSelectedFoxNode();
			if (fn != null) {
				parentId = fn.getId();			
			}
			
			FileDialog dialog = new FileDialog(shell);
			String[] filterExt = {"*.zip"};		
			dialog.setFilterExtensions(filterExt);
						
			String selectedFile = dialog.open();
	        if (selectedFile != null) {
	            System.out.println("Partial Config filename:" + dialog.getFileName() + " path:" + dialog.getFilterPath());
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
	    			params.put("name", dialog.getFileName());
	    			// The key is left out, rather than filled with a placeholder, when no node is
	    			// selected.
	    			if (parentId != null) {
	    				params.put("parent",  parentId);    					
	    			}
	    		    foxService.sendImportCmd("partconf", params, os.toByteArray());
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
