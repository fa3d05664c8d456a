/*
 * Shows the FoxService configuration as a checkbox tree and collects the ids of checked nodes
 * whose descriptor id equals nodeDescId. The constructor stores the preselected ids.
 * createDialogArea builds the tree, binds it to the configuration through bindUI, checks the
 * preselected nodes and greys nodes the filter rejects. A check listener rebuilds selectedIds on
 * every change. OK is enabled only while selectedIds is non-empty, first in
 * createButtonsForButtonBar and afterwards by the listener, and callers read the result through
 * getSelectedIds.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.jface.treeviewer.provider.FoxNodesContentProvider;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;
import com.cydalia.jface.treeviewer.provider.GenericObservableMapCellLabelProvider;
import com.cydalia.jface.treeviewer.provider.ObjectTreeFilterSelectedObjectDialog;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SelectObjectsDlg extends MyDialog {
	
	private FoxService foxService;
	private String nodeDescId=null;
	/**
	 * Starts as the caller's list, or as an empty list for null. The check listener swaps in a new
	 * list rather than editing this one, so the caller's list stays as it was passed.
	 */
	private List<String> selectedIds =null;
	/**
	 * Set to true in the constructor and not changed in this class, so the auto-expand branch in
	 * createDialogArea always runs.
	 */
	private Boolean isDescId;
	private CheckboxTreeViewer viewer;
	private ObjectTreeFilterSelectedObjectDialog treeFilter;

	public SelectObjectsDlg(Shell parentShell, String dialogTitle,
			FoxService foxService,String nodeDescId, List<String> selectedIds) {
		super(parentShell, dialogTitle, null,
				new Point(299, 397), true, false, false);
		this.foxService=foxService;
		this.nodeDescId=nodeDescId;
		if(selectedIds!=null)this.selectedIds=selectedIds;
		else this.selectedIds= new LinkedList<String>();
		isDescId=true;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container=(Composite) super.createDialogArea(parent);
		viewer = new CheckboxTreeViewer(container, SWT.BORDER );
		Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		treeFilter=new ObjectTreeFilterSelectedObjectDialog(isDescId, foxService, nodeDescId);
		viewer.addFilter(treeFilter);
		
		if(isDescId!=null)
			viewer.setAutoExpandLevel(5);
		
		viewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object[] checkedObjects=viewer.getCheckedElements();
				selectedIds= new LinkedList<String>();//reset , so, if all false , we will have empty	
				FoxNode node;
				if(checkedObjects!=null){
					for(Object object: checkedObjects )
						if(object!=null && object instanceof FoxNode && ((FoxNode)object).getDescId().equals(nodeDescId)){
							node=(FoxNode)object;				
							selectedIds.add(node.getId());
						}
				}
				
				UIUtils.updateCheckTreeViewer(viewer);
				
				// Example: checking two matching nodes gives size 2 and enables OK, and unchecking
				// both leaves an empty list and disables it.
				if(selectedIds.size()>0)
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				else
					getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		});
		
		// Content provider and input must be set before setChecked, which works on elements the
		// viewer already knows.
		bindUI();
		
		// Null ids and ids that foxService cannot resolve are skipped without error, but they stay
		// in selectedIds until the first check change.
		for(String selectedId : selectedIds){
			if(selectedId!=null){
				FoxNode selectedNode=foxService.getFoxNodeById(selectedId);
				if(selectedNode!=null)
					viewer.setChecked(selectedNode, true);
			}
		}
		
		// Only top-level items and, through checkIfCorrect, their direct children are greyed, and
		// deeper levels are left as they are.
		for(TreeItem item :viewer.getTree().getItems() ){
			if(!treeFilter.checkIfEqual((FoxNode) item.getData())){
				item.setForeground(ColorConstants.lightGray);
				item.setGrayed(true);
			}
			checkIfCorrect(item);
		}

		return container;
	}
	
	/**
	 * Greys and marks as grayed each direct child of item that the filter's checkIfEqual rejects,
	 * and leaves an item without children alone.
	 */
	private void checkIfCorrect(TreeItem item) {
		
		if(item.getItems()!=null && item.getItems().length>0){
			for(TreeItem child : item.getItems()){
				if(!treeFilter.checkIfEqual((FoxNode) child.getData())){
					child.setForeground(ColorConstants.lightGray);
					child.setGrayed(true);
				}
			}
		}else return;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
		
		// OK starts disabled when nothing was preselected, because the check listener only runs on
		// later user changes.
		if(selectedIds.size()==0)getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	private void bindUI() {
		// Each element's children come from both its foxNodes and its config bean lists, combined
		// in that order by MultiListProperty.
		IListProperty foxNodesProperty = BeanProperties.list("foxNodes");
		IListProperty configProperty = BeanProperties.list("config");
		IListProperty multiListProperty = new MultiListProperty(new IListProperty[] { foxNodesProperty,	configProperty });

		ObservableListTreeContentProvider contentProvider = new FoxNodesContentProvider(multiListProperty.listFactory(), null);
		viewer.setContentProvider(contentProvider);
		// Labels observe the name property of every element the content provider has seen, so a
		// rename refreshes the tree.
		GenericObservableMapCellLabelProvider labelProvider = new FoxNodesLabelProvider(BeanProperties.value("name").observeDetail(contentProvider.getKnownElements()
						)
						, foxService);
		viewer.setLabelProvider(labelProvider);
		
		// At last set up the Observable list as input on the viewer
		viewer.setInput(foxService.getFoxConf());
	}

	public List<String> getSelectedIds() {
		return selectedIds;
	}


}
