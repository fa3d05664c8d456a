/*
 * Imports an .esf file into the KNX IP gateway node that is currently selected in the service.
 * execute shows an error dialog unless the selection's descriptor id is "fox.knx.ip.gateway".
 * Otherwise it reads the chosen file, prints its path and text to standard output, and sends the
 * bytes as a "knx" import. The import carries the gateway id and an ISO-8859-1 encoding label.
 * canExecute applies the same descriptor check and also requires login data.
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

public class ImportKNXHandler {

	@Execute
	public void execute(Shell shell, ESelectionService selectionService, FoxService foxService) {
		
		String gwNodeId = null;
		FoxNode fn = foxService.getSelectedFoxNode();
		// gwNodeId is set only for a gateway node; any other selection leaves it null and triggers
		// the error below.
		if ("fox.knx.ip.gateway".equals(fn.getDescId())) {
			gwNodeId = fn.getId();			
		}
		if (gwNodeId == null) {
			MessageDialog.openError(shell, "No KNX gateway selected", "You must select a KNX gatway first to import KNX data.");
			return;
		}
		
		FileDialog dialog = new FileDialog(shell);
		String[] filterExt = {"*.esf"};		
		dialog.setFilterExtensions(filterExt);
		
		String selectedFile = dialog.open();
        if (selectedFile != null) {
            System.out.println("Filename:" + dialog.getFileName() + " path:" + dialog.getFilterPath());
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
    				    				
    			// Decoded with the platform default charset only for the console print; the upload
    			// sends the unchanged bytes.
    			String content = new String( os.toByteArray());
    			System.out.println("content:" + (content) + "\n");
    			
    			// Sent to the server only as a label; no conversion happens in this method.
    			String encoding = "ISO-8859-1";
    			
    			final Map<String, String> params = new HashMap<>();
    			params.put("gwnodeid", gwNodeId);
    			params.put("encoding", encoding);    				
    		    foxService.sendImportCmd("knx", params, os.toByteArray());
    		}        	
        } 
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		final FoxNode fn = foxService.getSelectedFoxNode();
		// Same descriptor test as in execute; because equals is called on the constant, a null
		// descriptor id gives false.
		if ("fox.knx.ip.gateway".equals(fn.getDescId())) {		
			if (foxService.getLoginData() != null) {
				return true;
			}
		}
		return false;
	}	
}
