/*
 * An e4 command handler that takes the selection from the table viewer stored under "viewer" in
 * the part's context and passes the ids of qualifying messages to the service; canExecute applies
 * the same filter, so the command is enabled only when at least one selected message would be
 * sent.
 */
package com.cydalia.foxcfgr.messages;

import com.cydalia.access.FoxMessage;
import com.cydalia.access.FoxService;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * Confirms the selected messages that need acknowledgement and are not yet confirmed.
 */
public class ConfirmMessages {
	@Execute
	public void execute(Shell shell, FoxService foxService, MPart part) {
		TableViewer viewer = (TableViewer) part.getContext().get("viewer");
		IStructuredSelection sel = viewer.getStructuredSelection();
		List<Integer> ids = new LinkedList<Integer>();
		for(Object item:sel.toArray()){
            // Every selected item must be a FoxMessage, or the cast throws ClassCastException.
            FoxMessage m = (FoxMessage) item;
            // A confirmed timestamp of 0 means unconfirmed; confirmed and non-ack messages are
            // skipped.
            if(m.isNeedAck() && m.getConfirmedTs()==0){
            	ids.add(((FoxMessage) item).getId());
            }
        }
		// Only the filtered ids go out: selecting three messages, one already confirmed, sends two
		// ids.
		foxService.sendConfirmMessages(ids);
	}
	@CanExecute
	public boolean canExecute(MPart part) {
		TableViewer viewer = (TableViewer) part.getContext().get("viewer");
		if(viewer!=null && !viewer.getSelection().isEmpty()){
			IStructuredSelection sel = viewer.getStructuredSelection();
	        for(Object item:sel.toArray()){
	            FoxMessage m = (FoxMessage) item;
	            // One qualifying message among the selection is enough to enable the command.
	            if(m.isNeedAck() && m.getConfirmedTs()==0) return true;
	        }
	        return false;
		}else{
			return false;
		}
	}
}
