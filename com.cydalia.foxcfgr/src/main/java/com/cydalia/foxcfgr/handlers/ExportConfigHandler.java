/*
 * Exports the whole configuration to a ZIP file chosen in a save dialog, by sending a "conf"
 * export request to the service. An optional name parameter from a context menu item presets the
 * file name and is forwarded with the request. The command is enabled only after login data
 * exists.
 */
package com.cydalia.foxcfgr.handlers;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Export all objects of the tree into external file (ZIP format)
 *
 */
public class ExportConfigHandler {

    @Execute
    public void execute(Shell shell, ESelectionService selectionService, FoxService foxService, ParameterizedCommand paramCmd) {
        System.out.println("PARAMETER="+paramCmd.getParameterMap());
        String fileName = null;
        // Parameter defined with context menu item: name
        if (paramCmd != null && paramCmd.getParameterMap() != null) {
            fileName = (String) paramCmd.getParameterMap().get("com.cydalia.foxcfgr.commandparameter.name");
        }
        FileDialog fd = new FileDialog(shell, SWT.SAVE);
        // With a name parameter such as "plant", the suggested file is "plant.zip". Otherwise it
        // is the branding export name joined with the current month abbreviation, day, year, hour
        // and minute.
        if (fileName != null)
            fd.setFileName(fileName+".zip");
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
            Date date = new Date();
            fd.setFileName(Branding.EXPORTCONFIG_NAME+"_"+sdf.format(date)+".zip");
        }

        String path = fd.open();
        System.out.println("Config filename to save:"+fd.getFileName()+" path:"+fd.getFilterPath()+", result:"+path);
        // open returns null when the dialog is cancelled, so nothing is sent.
        if (path != null) {
            File file = new File(path);

            Map<String,String> params = new HashMap<>();
            // The name entry is added only when the parameter was given; otherwise the request
            // carries an empty map.
            if (fileName != null)
                params.put("name", fileName);

            foxService.sendExportCmd("conf", params, file);
        }
    }

    @CanExecute
    public boolean canExecute(FoxService foxService) {
        if (foxService.getLoginData() != null)
            return true;
        else
            return false;
    }

}
