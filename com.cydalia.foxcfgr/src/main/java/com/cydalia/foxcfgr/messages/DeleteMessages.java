/*
 * Deletes the messages selected in the part's table from the server after the user confirms. Both
 * methods read the TableViewer stored under "viewer" in the part's context. canExecute enables the
 * command only when that viewer exists and has a selection, and the login's core version parses to
 * at least 210.
 */
package com.cydalia.foxcfgr.messages;

import com.cydalia.access.FoxMessage;
import com.cydalia.access.FoxService;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;

public class DeleteMessages {
	@Execute
	public void execute(MPart part, FoxService foxService, Shell shell) {
		TableViewer viewer = (TableViewer) part.getContext().get("viewer");
		IStructuredSelection sel = viewer.getStructuredSelection();
		List<Integer> ids = new LinkedList<Integer>();
		// Each selected row is cast to FoxMessage, and only its id is sent.
		for(Object item:sel.toArray()){
            FoxMessage m = (FoxMessage) item;
            ids.add(m.getId());
        }
		if(MessageDialog.openQuestion(shell, "Delete Messages", "Shall we delete selected Messages from Server?")) {
			foxService.sendDeleteMessages(ids);
		}
	}
	@CanExecute
	public boolean canExecute(MPart part, FoxService foxService) {
		int coreVersion = 0;
		try {
			coreVersion = Integer.parseInt(foxService.getLoginData().getCoreVersion());
		}catch(Exception e) {coreVersion = 0;}
		
		TableViewer viewer = (TableViewer) part.getContext().get("viewer");
		if(viewer!=null && !viewer.getSelection().isEmpty() && coreVersion>=210){
			return true;
		}else{
			return false;
		}
	}
}
