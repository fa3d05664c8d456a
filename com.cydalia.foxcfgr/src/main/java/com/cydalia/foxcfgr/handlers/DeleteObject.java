/*
 * After the user confirms, deletes the selected nodes. It collects the ids of the FoxNode elements
 * in the service's selection and sends them in one delete request. The command is enabled only
 * while the service reports a selected node.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Delete objects node in the node editor
 *
 */
public class DeleteObject {

    @Execute
    public void execute(Shell shell, FoxService foxService) {
        if (MessageDialog.openQuestion(shell, Loc.get("delete_object"), Loc.get("delete_object_text"))) {

            if (foxService.getSelection() != null) {
                List<String> nodeIds = null;
                // Elements that are not FoxNode are skipped. The id list is created only on the
                // first node, so if it is still null afterward there is nothing to delete and no
                // request is sent.
                for (Iterator<Object> iter = foxService.getSelection().iterator();iter.hasNext(); ) {
                    Object o = iter.next();
                    if (o instanceof FoxNode) {
                        if (nodeIds == null)
                            nodeIds = new LinkedList<String>();
                        nodeIds.add(((FoxNode)o).getId());
                    }
                }
                if (nodeIds != null)
                    foxService.sendDeleteNodes(nodeIds.toArray(new String[0]));
            }
        }
    }

    @CanExecute
    public boolean canExecute(FoxService foxService) {
        if (foxService.getSelectedFoxNode() != null) {
            return true;
        } else
            return false;
    }

}
