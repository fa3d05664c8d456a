/*
 * Shows the member nodes of the editor's group node in a table with name, description and path
 * columns, and writes membership changes back through foxService on save. createTableModel fills
 * groupNodes from the node's outgoing "grp" connections, and the same list is the viewer input.
 * Drops add nodes and the delete key removes them, both only in memory and both marking the part
 * dirty. save then deletes or adds "grp" connections until they match the list. Rename and jump
 * act on the first selected row, and nodeRenamed events redraw matching rows.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class GroupEditorPart extends AbstractEditor {
	private TableViewer viewer;
	
	/**
	 * Working copy of the membership that drop and delete edit and writeGroupData compares against
	 * the stored connections; the viewer shows this same list, so every change is followed by
	 * setInput.
	 */
	private List<FoxNode> groupNodes=new ArrayList<>();
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		
		Composite composite = new Composite(sashForm, SWT.NONE);
		TableColumnLayout tcl_composite = new TableColumnLayout();
		composite.setLayout(tcl_composite);
		
		// MULTI lets the delete key remove several members at once, since its handler walks the
		// whole selection.
		viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumn.getColumn();
		tcl_composite.setColumnData(tblclmnName, new ColumnPixelData(182, true, true));
		tblclmnName.setText(Loc.get("name"));
		
		TableViewerColumn tableViewerColumnDescription = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnDescription = tableViewerColumnDescription.getColumn();
		tcl_composite.setColumnData(tblclmnDescription, new ColumnPixelData(210, true, true));
		tblclmnDescription.setText(Loc.get("description"));
		
		// The sash holds a single child composite, so it gets exactly one weight.
		sashForm.setWeights(new int[] {1});
		
		Transfer[] transferTypes=new Transfer[]{TextTransfer.getInstance()};
		// Only text transfers are accepted; DropListener reads the text as a list of node ids.
		viewer.addDropSupport(DND.DROP_COPY|DND.DROP_MOVE, transferTypes, new DropListener(viewer));
		
		TableViewerColumn tableViewerColumnPath = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnPath = tableViewerColumnPath.getColumn();
		tcl_composite.setColumnData(tblclmnPath, new ColumnPixelData(300, true, true));
		tblclmnPath.setText(Loc.get("path"));
		
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());
		
		UIUtils.createMenu(viewer, getRenameAction(),getJumpAction());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		new KeyListener(viewer,true,SWT.F2){

			@Override
			public void keyPressed() {
				rename();				
			}
			
		};
		
		// Removes every selected row from groupNodes; stored connections stay untouched until save
		// runs writeGroupData.
		new KeyListener(viewer,true,KeyListener.STANDARD_DELETE){

			@Override
			public void keyPressed() {
				IStructuredSelection selection=(IStructuredSelection) viewer.getSelection();
				selection.getFirstElement();
				for (Object o: selection.toList()){
					groupNodes.remove(o);
				}
				viewer.setInput(groupNodes);
				dirty.setDirty(true);
			}	
		};
		createTableModel();
	}
	
	/**
	 * Asks for a new name and description for the first selected node and sends them to the
	 * service. The table row is redrawn only if a nodeRenamed event for that id reaches
	 * getNotifiedNodeRenamed.
	 */
	private void rename(){
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection!=null){
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof FoxNode){
				FoxNode node=(FoxNode)sel;
				if (node!=null) {
					RenameDlg dlg=new RenameDlg(viewer.getTable().getShell(),node);
					if (dlg.open()==IDialogConstants.OK_ID){
						foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
	}
	
	/**
	 * Asks the service to reveal the first selected node in the tree; an empty selection gives a
	 * null first element and does nothing.
	 */
	private void jump(){
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection!=null){
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof FoxNode)
				foxService.revealFoxNodeInTree(((FoxNode)sel).getId());
		}
	}
	
	private Action getRenameAction(){
		Action renameAction=new Action(){
			@Override
			public void run() {
				super.run();
				rename();
			}	
		};
		renameAction.setText(Loc.get("rename"));
		renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));
		return renameAction;
	}
	
	private Action getJumpAction(){
		Action jumpAction=new Action(){
			@Override
			public void run() {
				super.run();

				jump();
			}	
		};
		jumpAction.setText(Loc.get("jump_to_object"));
		jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));
		return jumpAction;
	}
	
	
	/**
	 * Column 0 gives the node name and its descriptor icon, column 1 the description, column 2 the
	 * slash-joined path. Any non-FoxNode element falls back to toString.
	 */
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex==0 && element instanceof FoxNode){
				// The icon belongs to the node's descriptor, looked up through its descriptor id
				// rather than stored on the node.
				FoxNodeDesc nd=foxService.getFoxNodeDescById(((FoxNode)element).getDescId());
				return nd.getIcon();
			} 
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex==0){
				if (element instanceof FoxNode)
					return ((FoxNode)element).getName();
				
			}else if (columnIndex==1) {
				if (element instanceof FoxNode)
					return ((FoxNode)element).getDesc();
			}
			else if (columnIndex==2){
				if (element instanceof FoxNode){
					return getPath((FoxNode)element);
				}
			}
			return element.toString();
		}

		private String getPath(FoxNode node){
			return createPath(node.getParent(),node.getName());
		}
		/**
		 * Walks up the parent chain and prepends each ancestor's name, skipping any ancestor named
		 * "root". For a node "valve" under "pumps" under "root", getPath yields "pumps/valve".
		 */
		private String createPath(FoxNode parent, String currentPath){
			if (parent==null)
				return currentPath;
			if (!"root".equals(parent.getName())){
				currentPath=parent.getName()+"/"+currentPath;
			}
			return createPath(parent.getParent(),currentPath);
		}
	}
	
	private static class ContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// The input must be a List; both createTableModel and the edit handlers pass
			// groupNodes.
			return ((List)inputElement).toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	@Override
	@PreDestroy
	public void dispose() {
	}

	@Override
	@Focus
	public void setFocus() {
	}
	
	private class DropListener extends ViewerDropAdapter{
		protected DropListener(Viewer viewer) {
			super(viewer);
		}
		@Override
		public void drop(DropTargetEvent event) {
			super.drop(event);
			if (event.data!=null && event.data instanceof String){
				// The dropped text is a semicolon-separated id list: "a;b" leads to two lookups.
				// Unknown ids and nodes already in the list are skipped, so members never repeat,
				// and the part is marked dirty even when nothing was added.
				String[] ids=((String)event.data).split(";");
				if (ids!=null){
					for (String id: ids){
						FoxNode n = foxService.getFoxNodeById(id);
						if (n!=null && !groupNodes.contains(n)){
							groupNodes.add(n);
						}
					}
					dirty.setDirty(true);
					viewer.setInput(groupNodes);
				}
			}
		}
		@Override
		public boolean performDrop(Object data) {
			// Every drop is accepted at any target; the real work happens in drop.
			return true;
		}
		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			return true;
		}
	}
		
	/**
	 * Only the outgoing side of each "grp" pair is read; the target of each connection becomes a
	 * member, and targets the service cannot resolve are left out.
	 */
	private void createTableModel(){
		groupNodes.clear();
		List<FoxConnection> conns=getPartNode().getOutConns();
		if (conns!=null){
			for (FoxConnection fc: conns){
				if ("grp".equals(fc.getSourceOutKey())){
					FoxNode n=foxService.getFoxNodeById(fc.getTargetId());
					if (n!=null){
						groupNodes.add(n);
					}
				}
			}
		}
		viewer.setInput(groupNodes);
	}
	
	@Persist
	public void save(MDirtyable dirty){
			writeGroupData();
		dirty.setDirty(false);
	}
	
	// Group membership is kept as a pair of "grp" connections, one in each direction
	private void writeGroupData(){
		// Runs in two passes against these lists, read before any request is sent. First it
		// deletes connections whose far end is no longer a member, then it adds whichever
		// direction is missing for each member. With members {A, B}, outgoing connections to A and
		// C, and incoming from A: it deletes the outgoing C and adds both directions for B.
		List<FoxConnection> outConns=getPartNode().getOutConns("grp");
		List<FoxConnection> inConns=getPartNode().getInConns("grp");
		if (!(outConns==null&&inConns==null)){
			List<FoxConnection> connsToDelete=new ArrayList<>();
			for (FoxConnection fc: outConns){
				// An empty member list deletes every "grp" connection in both directions.
				if (groupNodes==null || groupNodes.isEmpty()){
					connsToDelete.add(fc);
				} else {
					boolean toDelete=true;
					for (FoxNode n: groupNodes) {
						if (n.getId().equals(fc.getTargetId())) {
							toDelete=false;
							break;
						}
					}
					if (toDelete)
						connsToDelete.add(fc);
				}
			}
			for (FoxConnection fc: inConns){
				if (groupNodes==null || groupNodes.isEmpty()){
					connsToDelete.add(fc);
				} else {
					boolean toDelete=true;
					for (FoxNode n: groupNodes) {
						if (n.getId().equals(fc.getSourceId())) {
							toDelete=false;
							break;
						}
					}
					if (toDelete)
						connsToDelete.add(fc);
				}
			}
			// All deletions go out as one batch request, and only if there is at least one.
			if (!connsToDelete.isEmpty()){
				foxService.sendDeleteConnections(connsToDelete.toArray(new FoxConnection[0]));
			}
			
			if (groupNodes!=null) {
				for (FoxNode n: groupNodes){
					boolean toConnectOut=true;
					boolean toConnectIn=true;
					String id=n.getId();
					for (FoxConnection fc:outConns) {
						if (id.equals(fc.getTargetId())){
							toConnectOut=false;
							break;
						}
					}
					for (FoxConnection fc:inConns) {
						if (id.equals(fc.getSourceId())){
							toConnectIn=false;
							break;
						}
					}
					if (toConnectOut){
						// Outgoing half of the pair, from this part's node to the member.
						foxService.sendAddConnection(getPartNode().getId(), "grp", n.getId(),"grp");
					}
					if (toConnectIn){
						// Incoming half of the pair, from the member back to this part's node.
						foxService.sendAddConnection(n.getId(), "grp", getPartNode().getId(),"grp");
					}
				}
				
			}
		}
	}
	
	@Inject @Optional
	public void  getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		for (FoxNode groupNode: groupNodes) {
			if (groupNode.getId().equals(renamedNode.getId())) {
				viewer.refresh(groupNode);
			}
		}
	}
	
}
