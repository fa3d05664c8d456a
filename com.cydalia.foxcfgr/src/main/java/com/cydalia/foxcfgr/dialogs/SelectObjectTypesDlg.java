/*
 * Lets the user check any number of node descriptions, grouped by category, and returns their ids
 * through getSelectedIds. The checkbox tree is bound to foxService.getFoxDescs() and narrowed by a
 * NodeDescFilter driven by the search field. Two collections track the choice: selection holds the
 * checked FoxNodeDesc objects, which are checked again after every filter refresh, and selectedIds
 * holds their ids for the caller. Checking a category applies the same state to every entry in it,
 * and after each check change a read-only field lists the names of the checked descriptions.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.foxcfgr.wizards.FoxDescriptionsContentProvider;
import com.cydalia.foxcfgr.wizards.FoxDescriptionsLabelProvider;
import com.cydalia.foxcfgr.wizards.NodeDescFilter;
import com.cydalia.i18n.Loc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Generic browse dialog
 */
public class SelectObjectTypesDlg extends MyDialog {

	private FoxService foxService;
	/**
	 * Ids of the checked descriptions. A list given by the caller is kept and changed in place,
	 * not copied.
	 */
	private List<String> selectedIds = null;
	private CheckboxTreeViewer viewer;
	private Text textFilter;
	private NodeDescFilter filter;
	
	/**
	 * Checked descriptions held apart from the viewer, so they can be checked again after each
	 * filter refresh.
	 */
	private List<Object> selection = new ArrayList<Object>();

	/**
	 * @param parentShell
	 * @param headerText
	 * @param foxService
	 * @param selectedIds
	 */

	public SelectObjectTypesDlg(Shell parentShell, String headerText,
			FoxService foxService, List<String> selectedIds) {
		super(parentShell, headerText, null, new Point(299, 397), true, false,
				false);
		this.foxService = foxService;
		// A null list is replaced by an empty one, so later add and remove calls always have a
		// list.
		if (!(selectedIds == null)) {
			this.selectedIds = selectedIds;
		} else {
			//Nothing is initially selected
			this.selectedIds = new LinkedList<String>();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite nodesFilterComposite = new Composite(container, SWT.NONE);
		nodesFilterComposite
				.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
						true));
		nodesFilterComposite.setLayout(new GridLayout(2, false));

		// NodeFilter
		filter = new NodeDescFilter();
		textFilter = new Text(nodesFilterComposite, SWT.BORDER | SWT.SEARCH
				| SWT.ICON_CANCEL);		
		textFilter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		textFilter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				// Filters again on every key release; the other two arguments are passed as null.
				filter.setSearchText(textFilter.getText(), null, null);
				viewer.refresh();
				// With search text the whole tree is expanded to show matches; with empty text the
				// tree goes back to collapsed.
				if (textFilter.getText() != null
						&& !textFilter.getText().isEmpty()) {
					viewer.expandAll();
				} else {
					// expanding once creates the items of categories the filter had hidden
					viewer.expandAll();
					viewer.collapseAll();
				}
				// Checks every remembered description again after the refresh, before the viewer
				// update.
				if (selection != null) {
					for (Object object : selection) {
						viewer.setChecked(object, true);
					}
					UIUtils.updateCheckTreeViewer(viewer);
				}
			}
		});
		textFilter.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Clicking the cancel icon clears the filter and restores the collapsed tree with
				// its checks, the same result as deleting the text.
				if (e.detail == SWT.ICON_CANCEL) {
					filter.setSearchText(null, null, null);
					viewer.refresh();
					// expanding once creates the items of categories the filter had hidden
					viewer.expandAll();
					viewer.collapseAll();
					for (Object object : selection) {
						viewer.setChecked(object, true);
					}
					UIUtils.updateCheckTreeViewer(viewer);
				}
			}
		});
		// Node tree
		viewer = new CheckboxTreeViewer(nodesFilterComposite,
				SWT.BORDER | SWT.CHECK);
		viewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true,
						true, 2, 1));

		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				boolean checked = event.getChecked();
				Object element = event.getElement();
				// A category click goes to setChecked, which applies it to every entry in the
				// category.
				if (element instanceof FoxDescCategory) {					
					setChecked(element, checked);
				} else if (element instanceof FoxNodeDesc) {
					// A single description is added to or removed from both collections.
					if(checked){
						selection.add((FoxNodeDesc) element);
						selectedIds.add(((FoxNodeDesc) element).getId());
					}else{
						selection.remove((FoxNodeDesc) element);
						selectedIds.remove(((FoxNodeDesc) element).getId());
					}
					
				}
				UIUtils.updateCheckTreeViewer(viewer);				
			}
		});

		Label objectTypesLabel = new Label(nodesFilterComposite, SWT.NONE);
		objectTypesLabel.setText(Loc.get("object_types") + " : ");
		objectTypesLabel
				.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Text objectTypesText = new Text(nodesFilterComposite,
				SWT.BORDER);
		objectTypesText.setEditable(false);
		objectTypesText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false));

		// Second listener rebuilds the read-only summary from the viewer's checked elements and
		// skips categories; for example, checked A and B give "A, B".
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				StringBuffer sb = new StringBuffer();
				boolean start = true;
				for (Object object : viewer.getCheckedElements()) {
					if (object instanceof FoxNodeDesc) {
						FoxNodeDesc fnd = (FoxNodeDesc) object;
						if (start) {
							start = false;
						} else {
							sb.append(", ");
						}
						sb.append(fnd.getName());
					}
				}
				objectTypesText.setText(sb.toString());
			}
		});

		textFilter.setFocus();
		// Filter is added before bindUI, so the first content load is already filtered.
		viewer.addFilter(filter);

		bindUI();

		// Same expand-then-collapse step as in the search listeners, done after the input is bound
		// and before the saved ids are checked.
		viewer.expandAll();
		viewer.collapseAll();

		// Each id is resolved to its FoxNodeDesc through foxService to fill selection.
		if(selectedIds!=null) {
			for(String id : selectedIds) {
				FoxNodeDesc nd = foxService.getFoxNodeDescById(id);
				selection.add(nd);
			}
		}
		
		if (selection != null) {
			for (Object object : selection) {
				viewer.setChecked(object, true);
			}

			UIUtils.updateCheckTreeViewer(viewer);
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// OK is always enabled, so an empty choice can be confirmed.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	private void bindUI() {

		// Children come only from the foxDescs bean list.
		IListProperty childrenProperty = new MultiListProperty(
				new IListProperty[] { BeanProperties.list("foxDescs") });

		ObservableListTreeContentProvider contentProvider = new FoxDescriptionsContentProvider(
				childrenProperty.listFactory(), null);
		viewer.setContentProvider(contentProvider);

		ObservableMapLabelProvider labelProvider = new FoxDescriptionsLabelProvider(
				BeanProperties.value("name").observeDetail(
						contentProvider.getKnownElements()));
		viewer.setLabelProvider(labelProvider);

		viewer.setInput(foxService.getFoxDescs());
	}

	/**
	 * The same list passed to the constructor when one was given; read it after the dialog closes.
	 */
	public List<String> getSelectedIds() {
		return selectedIds;
	}

	/**
	 * Recursive. A FoxNodeDesc is checked or unchecked in the viewer; when checked it is added to
	 * both collections only if missing, and when unchecked it is removed from both. A
	 * FoxDescCategory checks itself and passes the state to each object it holds, including nested
	 * categories. Any other object is ignored.
	 */
	private void setChecked(Object obj, boolean state) {
		if (obj instanceof FoxNodeDesc) {			
			viewer.setChecked(obj, state);
			if(state){
				if (!selection.contains(obj)) {
					selection.add((FoxNodeDesc)obj);
				}
				if (!selectedIds.contains(((FoxNodeDesc) obj).getId())) {
					selectedIds.add(((FoxNodeDesc) obj).getId());
				}
			}else{
				selection.remove((FoxNodeDesc)obj);
				selectedIds.remove(((FoxNodeDesc) obj).getId());
			}				
		} else if (obj instanceof FoxDescCategory) {
			FoxDescCategory dc = (FoxDescCategory) obj;
			viewer.setChecked(obj, state);
			for (Object o : dc.getObjects()) {
				setChecked(o, state);
			}			
		}
	}
}
