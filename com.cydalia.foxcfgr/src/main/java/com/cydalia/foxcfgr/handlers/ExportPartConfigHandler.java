/*
 * Exports only the selected nodes. Their ids are joined into one semicolon-separated string, a
 * save dialog picks a ZIP file, and a "partconf" export request carries the ids to the service.
 * The command is enabled only while a node is selected and login data exists.
 */
package com.cydalia.foxcfgr.handlers;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Export objects of selected part of the tree into external file (ZIP format)
 *
 */
public class ExportPartConfigHandler {

    @Execute
    public void execute(Shell shell, ESelectionService selectionService, FoxService foxService) {

        IStructuredSelection sel = foxService.getSelection();
        if (sel != null) {
            StringBuffer nodeIds = null;
            // Each selection element is cast to FoxNode, so the selection must hold only nodes.
            // Ids "a", "b" and "c" give "a;b;c": the separator is added before every id but the
            // first.
            for (Iterator iter = sel.iterator(); iter.hasNext(); ) {
                FoxNode n = (FoxNode)iter.next();
                if (nodeIds == null)
                    nodeIds = new StringBuffer();
                else
                    nodeIds.append(";");
                nodeIds.append(n.getId());
            }
            // A null buffer means the selection had no elements, so the user is told and no dialog
            // opens.
            if (nodeIds == null) {
                MessageDialog.openError(shell,"No ojects selected","You must select objects first to export data.");
                return;
            }
            Map<String,String> params = new HashMap<>();
            params.put("objs", nodeIds.toString());
            FileDialog fd = new FileDialog(shell, SWT.SAVE);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
            Date date = new Date();
            // The suggested name is the branding part-export name plus a timestamp of month
            // abbreviation, day, year, hour and minute.
            fd.setFileName(Branding.EXPORTPARTCONFIG_NAME+"_"+sdf.format(date)+".zip");
            String path = fd.open();
            System.out.println("Config filename to save:"+fd.getFileName()+" path:"+fd.getFilterPath()+", result:"+path);
            // A cancelled dialog returns null, so no export is sent.
            if (path != null) {
                File file = new File(path);
                foxService.sendExportCmd("partconf", params, file);
            }
        }
    }

    @CanExecute
    public boolean canExecute(FoxService foxService) {
        FoxNode fn = foxService.getSelectedFoxNode();
        if (fn != null && foxService.getLoginData() != null) {
            return true;
        } else
            return false;
    }

}
