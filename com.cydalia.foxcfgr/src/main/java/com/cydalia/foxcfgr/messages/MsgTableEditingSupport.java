/*
 * Provides checkbox editing for the messages table. A row can be ticked only in column 4, and only
 * while its message needs acknowledgement and is unconfirmed. Ticking sends a confirmation request
 * for that message to the server.
 */
package com.cydalia.foxcfgr.messages;

import com.cydalia.access.FoxMessage;
import com.cydalia.access.FoxService;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

public class MsgTableEditingSupport extends EditingSupport {
	private int column;
	private TableViewer viewer;
	private FoxService foxService;
	
	public MsgTableEditingSupport(TableViewer viewer, int column, FoxService foxService) {
		super(viewer);
		this.viewer = viewer;
		this.column = column;
		this.foxService = foxService;
	}
	
	@Override
	protected CellEditor getCellEditor(Object element) {
		return new CheckboxCellEditor(viewer.getTable());
	}
	
	@Override
	protected boolean canEdit(Object element) {
		// The column index is fixed at construction, and only column 4 can ever be edited.
		if(column == 4){
			FoxMessage m = (FoxMessage)element;
			if(m.isNeedAck() && m.getConfirmedTs()==0) return true;
			else return false;
		}
		return false;
	}

	@Override
	protected Object getValue(Object element) {
		FoxMessage m = (FoxMessage)element;
		// The box shows unticked only while the message still awaits acknowledgement; confirmed
		// messages and messages that need no acknowledgement show ticked.
		if(m.isNeedAck() && m.getConfirmedTs()==0){
			return false;
		}
		else{
			return true;
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		FoxMessage m = (FoxMessage)element;
		List<Integer> confirmMsg = new LinkedList<Integer>();
		confirmMsg.add(m.getId());
		foxService.sendConfirmMessages(confirmMsg);
	}

}
