/*
 * Lets the user pick one node from the configuration tree and returns its id through
 * getSelectedId. The checkbox tree is bound to foxService.getFoxConf(), takes its children from
 * both the foxNodes and config bean lists, and is filtered by
 * ObjectTreeFilterSelectedObjectDialog. Checking a node unchecks every other node, so the boxes
 * act as a single choice, and selectedId follows the last checked node or becomes null on uncheck.
 * OK is enabled only when the filter's checkIfEqual accepts the checked node. Without a
 * description filter (isDescId null), an extra Root check box lets the root itself be chosen.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.jface.treeviewer.provider.FoxNodesContentProvider;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;
import com.cydalia.jface.treeviewer.provider.GenericObservableMapCellLabelProvider;
import com.cydalia.jface.treeviewer.provider.ObjectTreeFilterSelectedObjectDialog;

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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Generic browse dialog
 */
public class SelectObjectDlg extends MyDialog {

	/**
	 * Boolean, not boolean: null marks the constructor without a description filter, which adds
	 * the Root check box and skips auto-expansion.
	 */
	private Boolean isDescId;
	private String nodeDescId = null;
	/**
	 * Id of the chosen node. Its starting value pre-checks that node, and OK starts disabled while
	 * it is null.
	 */
	private String selectedId = null;
	private CheckboxTreeViewer viewer;
	private ObjectTreeFilterSelectedObjectDialog treeFilter;
	private FoxService foxService;
	/**
	 * Created only when isDescId is null, so code that uses it checks for null first.
	 */
	private Button rootCheckBox;

	/**
	 * @param parentShell
	 * @param foxService
	 * @param isDescId
	 * @param nodeDescId
	 * @param selectedId
	 * @param headerText
	 */
	public SelectObjectDlg(Shell parentShell, FoxService foxService,
			boolean isDescId, String nodeDescId, String selectedId,
			String headerText) {
		super(parentShell, headerText, null, new Point(299, 397), true, false,
				false);
		this.isDescId = isDescId;
		this.nodeDescId = nodeDescId;
		this.selectedId = selectedId;
		this.foxService = foxService;
	}

	public SelectObjectDlg(Shell parentShell, FoxService foxService,
			String selectedId, String headerText) {
		super(parentShell, headerText, null, new Point(299, 397), true, false,
				false);
		// A null isDescId selects the variant with the Root check box; the filter receives these
		// nulls as well.
		this.isDescId = null;
		this.nodeDescId = null;
		this.selectedId = selectedId;
		this.foxService = foxService;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);		
		
		// add check box with root for not filtered Dialog
		if (this.isDescId == null) {
						
			rootCheckBox = new Button(container, SWT.CHECK);
			rootCheckBox.setText("Root");
			rootCheckBox.setImage(ImageCreator.createIcon("icon_OpenFolder.gif"));
			rootCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));			
			// Root starts selected when "root" is given as selectedId.
			if("root".equals(selectedId)){
				rootCheckBox.setSelection(true);
			}
			rootCheckBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {								
					// OK follows the check box. setChecked then clears every tree check except the
					// root node's, and stores the root's id or clears selectedId.
					getButton(IDialogConstants.OK_ID).setEnabled(rootCheckBox.getSelection());
					setChecked(foxService.getFoxConf().getRoot(), rootCheckBox.getSelection());					
					super.widgetSelected(e);
				}
			});
		}
		
		// add viewer
		viewer = new CheckboxTreeViewer(container, SWT.BORDER);
		Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 1));

		// Filter decides which nodes are shown and, through checkIfEqual, which nodes may be
		// confirmed.
		treeFilter = new ObjectTreeFilterSelectedObjectDialog(isDescId,
				foxService, nodeDescId);
		viewer.addFilter(treeFilter);

		if(isDescId!=null) {
			// Tree opens expanded up to five levels when a description filter is given.
			viewer.setAutoExpandLevel(5);
		}
		
		viewer.addCheckStateListener(new ICheckStateListener() {			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				boolean checked = event.getChecked();				
				if ((event.getElement() instanceof FoxNode)) {					
					FoxNode node = (FoxNode) event.getElement();
					// OK is enabled only for nodes the filter accepts; setChecked then makes this
					// node the only checked one.
					getButton(IDialogConstants.OK_ID).setEnabled(treeFilter.checkIfEqual(node));
					setChecked(node, checked);
				}
			}
		});

		// Runs before the pre-check below, because viewer.setChecked can only reach elements once
		// the input is loaded.
		bindUI();

		// An id that matches no node is ignored, so nothing starts checked.
		if (selectedId != null) {
			FoxNode selectedNode = foxService.getFoxNodeById(selectedId);
			if (selectedNode != null) {
				viewer.setChecked(selectedNode, true);
			}			
		}
		
		/** Colors differently the wrong elements in Tree */
		for (TreeItem item : viewer.getTree().getItems()) {
			// Top-level items rejected by checkIfEqual are drawn light gray and grayed, and
			// checkIfCorrect does the same for their descendants.
			if(!treeFilter.checkIfEqual((FoxNode) item.getData())){
				item.setForeground(ColorConstants.lightGray);
				item.setGrayed(true);
			}
			checkIfCorrect(item);
		}

		return container;
	}
	/**
	 * Recurses over existing TreeItems only, so it reaches just the items the viewer has already
	 * created.
	 */
	private void checkIfCorrect(TreeItem parentItem){
		if(parentItem.getItems()!=null && parentItem.getItems().length>0) {
			for (TreeItem item : parentItem.getItems()) {
				if(!treeFilter.checkIfEqual((FoxNode) item.getData())){
					item.setForeground(ColorConstants.lightGray);
					item.setGrayed(true);
				}	
				checkIfCorrect(item);
			}
			
		}
	}
	/**
	 * Clears all other checks in the tree and unsets the Root box when another node is chosen. It
	 * then stores the node's id, or on uncheck clears selectedId and disables OK.
	 */
	private void setChecked(Object obj, boolean state) {		
		if (obj instanceof FoxNode) {			
			setUnchecked(foxService.getFoxConf().getRoot(), (FoxNode) obj);
			FoxNode fn=(FoxNode)obj;
			if(!fn.equals(foxService.getFoxConf().getRoot()) &&rootCheckBox!=null){
				rootCheckBox.setSelection(false);
			}
			if (state) {				
				selectedId = fn.getId();
			} else {				
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				selectedId = null;
			}
		}
	}
	
	private void setUnchecked(FoxNode node, FoxNode selNode) {
	  // Compares by reference, so only the selNode instance itself keeps its check; the recursion
	  // walks every foxNodes child list.
	  if(node != null && selNode!=node){
		  viewer.setChecked(node, false);
	  }
	  if(node.getFoxNodes()!=null){
		  for(FoxNode n : node.getFoxNodes()){
			  setUnchecked(n, selNode);
		  }
	  }
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// OK starts disabled when nothing is pre-selected.
		if (selectedId == null) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}

	private void bindUI() {

		// A node's tree children are its foxNodes list followed by its config list.
		IListProperty childrenProperty = new MultiListProperty(
				new IListProperty[] { BeanProperties.list("foxNodes"),
						BeanProperties.list("config") });

		ObservableListTreeContentProvider contentProvider = new FoxNodesContentProvider(
				childrenProperty.listFactory(), null);
		viewer.setContentProvider(contentProvider);

		GenericObservableMapCellLabelProvider labelProvider = new FoxNodesLabelProvider(
				BeanProperties.value("name").observeDetail(
						contentProvider.getKnownElements()),
				foxService);
		viewer.setLabelProvider(labelProvider);
		// Root input is the whole configuration object.
		viewer.setInput(foxService.getFoxConf());
	}

	/**
	 * Read after the dialog closes; null when nothing is checked.
	 */
	public String getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}
}
