/*
 * Imports an .ifc building file beneath the currently selected node, or beneath "root" when
 * nothing is selected. The file is read into memory, printed as text to standard output and sent
 * as an "ifc" import. The import carries the target node id, a fixed ISO-8859-1 encoding name and
 * a building name taken from the file name. The command is enabled only while login data is
 * present.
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

public class ImportIfcHandler {

	@Execute
	public void execute(Shell shell, ESelectionService selectionService, FoxService foxService) {
		
		FoxNode fn = foxService.getSelectedFoxNode();
		// Target used when the service reports no selected node.
		String selectedNodeId = "root";
		if (fn != null) {
			selectedNodeId = fn.getId();			
		}
		
		FileDialog dialog = new FileDialog(shell);
		String[] filterExt = {"*.ifc"};		
		dialog.setFilterExtensions(filterExt);
		
		String selectedFile = dialog.open();
        if (selectedFile != null) {        	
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
    			// Decoded with the platform default charset only for the console print; the upload
    			// below uses the raw file bytes.
    			String content = new String( os.toByteArray());
    			System.out.println("content:" + (content) + "\n");
    			
    			// Sent only as a label in the parameters; no bytes are converted to this encoding
    			// here.
    			String encoding = "ISO-8859-1";
    			
    			final Map<String, String> params = new HashMap<>();
    			params.put("nodeid", selectedNodeId);
    			params.put("encoding", encoding);    				
    			String buildingName = file.getName();
    			// Drops a trailing ".ifc", so "office.ifc" gives the building name "office"; other
    			// names are sent unchanged.
    			if (buildingName.endsWith(".ifc")) {
    				buildingName = buildingName.substring(0, buildingName.length() - 4);    					
    			}
    			params.put("buildingname", buildingName);
    		    foxService.sendImportCmd("ifc", params, os.toByteArray());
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
