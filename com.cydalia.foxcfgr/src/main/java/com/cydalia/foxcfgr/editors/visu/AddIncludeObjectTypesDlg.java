/*
 * Shows the descriptions from the FoxService in a checkbox tree that a search field narrows, and
 * keeps a list of the checked FoxNodeDesc leaves. The caller passes that list in and reads it back
 * through getSelection. Checking a category cascades the same state to everything below it through
 * setChecked. Each check change also rebuilds the read-only text listing the checked names.
 * createDialogArea must bind the content before it restores the check marks, because marks can
 * only be set on elements the tree has loaded.
 */
package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.wizards.FoxDescriptionsContentProvider;
import com.cydalia.foxcfgr.wizards.FoxDescriptionsLabelProvider;
import com.cydalia.foxcfgr.wizards.NodeDescFilter;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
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
import org.eclipse.swt.widgets.Tree;

public class AddIncludeObjectTypesDlg extends MyDialog  {

	private CheckboxTreeViewer viewer;
	private Text selectedTypesText;
	private FoxService foxService;
	/**
	 * The constructor replaces this with the caller's list, so every add and remove here changes
	 * the caller's list directly.
	 */
	private List<Object> selection = new LinkedList<>();

	public AddIncludeObjectTypesDlg(Shell parentShell, FoxService foxService, List<Object> selection) {
		super(parentShell, Loc.get("add_include_object_types"), "cmd_Add", new Point(350,400), true, true, true);
		this.foxService = foxService;
		this.selection = selection;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Set dialogs layout
		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));
		
		// Add search field
		final NodeDescFilter filter = new NodeDescFilter();
		final Text textFilter = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.CANCEL);
		textFilter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		// Runs on each key release, so the filter and the tree follow every keystroke rather than
		// only Enter.
		textFilter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				filter.setSearchText(textFilter.getText(), null, null);
				viewer.refresh();
				// An empty search puts the tree back in its collapsed start state, while any other
				// text expands everything so every match is visible.
				if (textFilter.getText() == null || textFilter.getText().isEmpty()) {
					// expanding once creates the items of categories the filter had hidden
					viewer.expandAll();
					viewer.collapseAll();
				} else {
					viewer.expandAll();
				}
				// re-apply check marks lost by the refresh
				for (Object sel : selection) {
					viewer.setChecked(sel, true);
				}
			}
		});
		
		// Reset search field if clear icon is clicked
		textFilter.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// Only a click on the clear icon reacts here; a default selection with any other
				// detail, such as Enter, is ignored.
				if (e.detail == SWT.ICON_CANCEL) {
					filter.setSearchText(null, null, null);
					viewer.refresh();
					// expanding once creates the items of categories the filter had hidden
					viewer.expandAll();
					viewer.collapseAll();
					// re-apply check marks lost by the refresh
					for (Object sel : selection) {
						viewer.setChecked(sel, true);
					}
				}
			}
		});
		
		// Create tree view for fox object descriptions
		viewer = new CheckboxTreeViewer(container, SWT.BORDER | SWT.CHECK);
		Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		viewer.addCheckStateListener(new ICheckStateListener(){
            public void checkStateChanged(CheckStateChangedEvent event){
                boolean checked = event.getChecked();
                Object element = event.getElement();
                // A category has no entry in selection itself; only the leaves reached by the
                // cascade are added or removed.
                if (element instanceof FoxDescCategory){
                	// set children checked
                	setChecked(element, checked);
                } else if (element instanceof FoxNodeDesc) {
    				if (checked) {
    					selection.add(element);
    				} else {
    					selection.remove(element);
    				}
                }
            }
        });
		
		Label selectedTypesLabel = new Label(container, SWT.NONE);
		selectedTypesLabel.setText(Loc.get("selected_types") + " : ");
		selectedTypesLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		selectedTypesText = new Text(container, SWT.BORDER);
		selectedTypesText.setEditable(false);
		selectedTypesText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// Builds the text from the viewer's check state rather than from selection, so it also
		// counts leaves checked by a category cascade.
		viewer.addCheckStateListener(new ICheckStateListener(){
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				setSelectedTypesText();
			}
		});
		
		// Give search field focus
		textFilter.setFocus();
		
		// Added before bindUI so the first content the tree loads is already filtered; while no
		// search text is set, the filter has no text to match.
		viewer.addFilter(filter);
		
		// Must come before the check loop, because setChecked only marks elements for which the
		// viewer already has items.
		bindUI();
		
		// Expand and collapse tree
		viewer.expandAll();
		viewer.collapseAll();
		
		// Set selection
		for (Object sel : selection) {
			viewer.setChecked(sel, true);
		}
		
		setSelectedTypesText();
		
		return container;
	}
	
	/**
	 * Joins the names of checked FoxNodeDesc elements with ", " and skips categories. index counts
	 * only leaves, so no separator comes first: with category C and leaves A and B checked, the
	 * text is "A, B".
	 */
	private void setSelectedTypesText() {
		String selText = "";
		int index = 0;
		for (Object object : viewer.getCheckedElements()) {
			if (object instanceof FoxNodeDesc) {
				FoxNodeDesc fnd = (FoxNodeDesc) object;
				if (index > 0) selText += ", ";
				selText += fnd.getName();
				index++;
			}
		}
		selectedTypesText.setText(selText);
	}
	
	/**
	 * For a leaf, sets the mark and adds it to selection only if it is not already there, so
	 * re-checking a category creates no duplicates. For a category, marks it and recurses into
	 * getObjects, which also covers nested categories. Any other type is ignored.
	 */
	private void setChecked(Object obj, boolean state){
		if (obj instanceof FoxNodeDesc) { 
			viewer.setChecked(obj, state);
			if (state) {
				if (!selection.contains(obj)) selection.add(obj);
			} else {
				selection.remove(obj);
			}
		}
		else if (obj instanceof FoxDescCategory) {
			FoxDescCategory dc = (FoxDescCategory)obj; 
			viewer.setChecked(obj, state);
			for (Object o : dc.getObjects()) {
				setChecked(o, state);
			}
			return;
		} else {
			return;
		}
	}
	
	/**
	 * Children come from each element's "foxDescs" bean list and labels from the "name" property
	 * of every element the content provider knows. The root input is foxService.getFoxDescs().
	 */
	private void bindUI() {
		IListProperty childrenProperty = new MultiListProperty(new IListProperty[] {
			BeanProperties.list("foxDescs") });

		ObservableListTreeContentProvider contentProvider = new FoxDescriptionsContentProvider(childrenProperty.listFactory(), null);
		viewer.setContentProvider(contentProvider);

		ObservableMapLabelProvider labelProvider = new FoxDescriptionsLabelProvider(BeanProperties.value("name")
			.observeDetail(contentProvider.getKnownElements()));
		viewer.setLabelProvider(labelProvider);

		viewer.setInput(foxService.getFoxDescs());
	}

	/**
	 * Returns the same list the caller passed in, as changed by the check listeners.
	 */
	public List<Object> getSelection() {
		return selection;
	}

}
