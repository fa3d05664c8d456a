/*
 * Provides in-place editing for one column of the VPN client table, chosen by columnIndex at
 * construction. Columns 0 and 1 use text editors, whose values reach setValue and are sent to the
 * FoxService as a rename or an "ipaddress" property. Column 2 opens SubDomainDlg and applies the
 * forwarding domain inside the dialog callback. The static helpers getSubDomain and getDomain
 * split a client's fwDomain at its first dot, and SubDomainDlg uses them too.
 */
package com.cydalia.foxcfgr.editors.vpnserver;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;

public class VpnServerEditingSupport extends EditingSupport {

	private FoxService foxService;
	private TableViewer viewer;
	private int columnIndex;
	/**
	 * Base domains offered in SubDomainDlg, passed to it unchanged.
	 */
	String[] domains;

	public VpnServerEditingSupport(TableViewer viewer, int columnIndex, FoxService foxService, String[] domains) {
		super(viewer);
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		this.foxService = foxService;
		this.domains = domains;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if(element instanceof ClientInfo){
			final ClientInfo ci = (ClientInfo)element;
			switch(columnIndex){
				case 0:
					return new TextCellEditor(viewer.getTable());
				case 1:
					return new TextCellEditor(viewer.getTable());
				case 2: {
					DialogCellEditor editor = new DialogCellEditor(viewer.getTable()) {
						
						@Override
						protected Object openDialogBox(Control cellEditorWindow) {
							// Prefills the dialog from the client's current fwDomain, split at the
							// first dot.
							String domain = getDomain(ci);
							String sub = getSubDomain(ci);
							System.out.println("domain:"+domain+", sub:"+sub);
						    SubDomainDlg dlg = new SubDomainDlg(cellEditorWindow.getShell(),
						    									foxService,
						    									domain,
						    									sub,
						    									domains,
						    									ci);
						    // The result is stored in the ClientInfo even without a node id. It is
						    // sent as the "fwdomain" property and the viewer is refreshed only
						    // when nodeId is set.
						    if (dlg.open() == Window.OK)
						    {
						    	ci.setFwDomain(dlg.getFwDomain());
						    	String nodeId = ci.getNodeId();
						    	if (nodeId != null) {
							    	foxService.sendUpdateProperty("fwdomain", dlg.getFwDomain(), nodeId);
							    	viewer.refresh();
						    	}
						    }
							// Returning null tells DialogCellEditor that there is no new value, so
							// setValue is not called for this column; all changes were already
							// made above.
							return null;
						}
					};
					return editor;
				}
			}
		}
		return null;
	}

	
	@Override
	protected boolean canEdit(Object element) {
		switch(columnIndex){
		case 0:
		case 1:
		case 2:
		case 3:
			return true;
		default:
				return false;
		}
	}

	/**
	 * First dot-separated label of fwDomain, e.g. "pc1.office.lan" gives "pc1". A name without
	 * dots is returned whole, and a null fwDomain gives null.
	 */
	public static String getSubDomain(ClientInfo ci) {
		String[] domainSplit = ci.getFwDomain() != null?ci.getFwDomain().split("\\."):null;
		String subDomain = null;
		if (domainSplit != null) {
			subDomain = domainSplit[0];
		}
        return subDomain;
	}
	
	/**
	 * Everything after the first label, each part prefixed with a dot: "pc1.office.lan" gives
	 * ".office.lan", a name without dots gives "", and a null fwDomain gives null.
	 */
	public static String getDomain(ClientInfo ci) {
		String[] domainSplit = ci.getFwDomain() != null?ci.getFwDomain().split("\\."):null;
		String domain = null;
		if (domainSplit != null) {
			StringBuffer sb = new StringBuffer();
			int pos = 1;
			while (pos < domainSplit.length) {
				sb.append(".");
				sb.append(domainSplit[pos++]);
			}
			domain = sb.toString();
		}
        return domain;
	}
	
	@Override
	protected Object getValue(Object element) {
		if( element instanceof ClientInfo){
			ClientInfo ci = (ClientInfo)element;
			switch(columnIndex){
			case 0:
				return ci.getName();
			case 1:
				// A null IP becomes "" so that the text editor always receives a string.
				return ci.getIpVirtual()==null?"":ci.getIpVirtual();
			case 2:
				return getSubDomain(ci);
			case 3:
				return getDomain(ci);
			}
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if( element instanceof ClientInfo){
			ClientInfo ci = (ClientInfo)element;
			switch(columnIndex){
			case 0:
				// Without a node id there is nothing to rename, so the new name is not applied at
				// all.
				if (ci.getNodeId()!= null) {
					ci.setName((String)value);
					FoxNode n = foxService.getFoxNodeById(ci.getNodeId());
					// The node's description is passed along when the node is known to the
					// FoxService, otherwise null.
					foxService.sendRenameNode(ci.getNodeId(), (String)value, n!=null?n.getDesc():null);
					viewer.update(ci, null);
				}
				break;
			case 1:
				if (ci.getNodeId()!= null) {
					String ip = (String)value;
					// Only the property update is sent; ci itself is not changed here.
					foxService.sendUpdateProperty("ipaddress",ip , ci.getNodeId());
				}
				break;
			}
		}
	}

}
