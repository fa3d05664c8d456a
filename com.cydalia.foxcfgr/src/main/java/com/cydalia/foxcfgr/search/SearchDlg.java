/*
 * Dialog that collects search criteria over the FoxNode configuration tree and publishes the
 * matching nodes. A nested picker dialog can narrow the search to one subtree. A text field
 * matches against node name, description and id, with a checkbox for each. A filterable,
 * data-bound checkbox tree picks node description types. Listeners copy each choice into shared
 * fields (searchInNode, searchText, the three flags and selection). The search button then calls
 * getSearchResult, which walks the chosen subtree recursively and sends the matches through the
 * service's event broker.
 */
package com.cydalia.foxcfgr.search;

import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.foxcfgr.wizards.NodeDescFilter;
import com.cydalia.i18n.Loc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchDlg extends MyDialog {

	private Text containingText;
	private Text textSearchIn;
	private FoxService foxService;
	/**
	 * Descriptions the user has ticked, kept apart from the viewer because refreshing after a
	 * filter change drops check marks. The key and cancel handlers re-apply them from here, and
	 * the search uses this list.
	 */
	private List<Object> selection = new ArrayList<Object>();
	/**
	 * Latest content of the containing field, copied on every modification; it stays null until
	 * the user first types.
	 */
	private String searchText;
	private CheckboxTreeViewer viewer;
	private Text textFilter;
	private NodeDescFilter filter;
	/**
	 * Root of the subtree to search, or null to search the whole configuration.
	 */
	private FoxNode searchInNode;
	/**
	 * Which node fields the text must match. All start true so they agree with the initial
	 * checkbox states.
	 */
	private boolean nameCheck = true, descriptionCheck = true, idCheck = true;

	public SearchDlg(Shell parentShell, FoxService fs) {
		super(parentShell, Loc.get("search_objects"), "cmd_Search.gif", new Point(500, 500),true,true, true);
		foxService = fs;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1,false));
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, true));	

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Three columns: label, field, and a third column that only the search-in button fills;
		// the other rows span fields across it.
		composite.setLayout(new GridLayout(3, false));
		
		Label lblSearchIn = new Label(composite, SWT.NONE);
		lblSearchIn.setText(Loc.get("search_in") + " : ");
		lblSearchIn.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		// Read only; it shows the name of the subtree picked with the button, or stays empty when
		// the whole tree is searched.
		textSearchIn = new Text(composite, SWT.BORDER);
		textSearchIn.setEditable(false);
		textSearchIn.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Button btnSearchIn = new Button(composite, SWT.NONE);
		btnSearchIn.setText( "...");
		btnSearchIn.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		
		btnSearchIn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nested picker whose result is written straight into the outer searchInNode field
				// when OK is pressed.
				MyDialog searchInDialog = new MyDialog(getShell(), Loc.get("search_in"), "cmd_Search.gif", 
						new Point(300, 400), true, true,true) {
					private Button allCheckBox;
					private TreeViewer objectTree;

					@Override
					protected Control createDialogArea(Composite parent) {
						parent.setLayout(new GridLayout(1,false));
						Composite container = (Composite) super.createDialogArea(parent);

						container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
						container.setLayout(new GridLayout(1, true));
						allCheckBox = new Button(container, SWT.CHECK);
						allCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
						allCheckBox.setText(Loc.get("all"));

						objectTree = new TreeViewer(container, SWT.BORDER);
						objectTree.getTree().setLinesVisible(true);
						objectTree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
						objectTree.setLabelProvider(new ObjectTreeLabelProvider());
						objectTree.setContentProvider(new ObjectTreeContentProvider());
						// The tree starts at the configuration root, but its content provider
						// lists only nodes that have children of their own, so leaf nodes can
						// never be picked.
						objectTree.setInput(foxService.getFoxConf().getRoot());
						
						allCheckBox.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// While all is ticked the tree is disabled, and okPressed ignores
								// its selection.
								objectTree.getTree().setEnabled(!allCheckBox.getSelection());
								super.widgetSelected(e);
							}
						});
						// With no pickable nodes only the whole-tree option remains, so it is
						// forced on and locked, and any earlier subtree choice is cleared.
						if (objectTree.getTree().getItemCount() == 0) {
							allCheckBox.setSelection(true);
							allCheckBox.setEnabled(false);
							objectTree.getTree().setEnabled(false);
							searchInNode = null; 
						} else {
							// Restores the earlier choice: no stored node means the all option is
							// ticked. Otherwise the tree stays enabled for a new pick, though the
							// stored node is not reselected.
							if (searchInNode == null){
								allCheckBox.setSelection(true);
								objectTree.getTree().setEnabled(false);
							} else {
								allCheckBox.setSelection(false);
							}
						}
						return container;
					}
					
					

					@Override
					protected void okPressed() {
						if (allCheckBox.getSelection()) {
							searchInNode = null;
						} else {
							// Only the first selected node is used, and an empty selection falls
							// back to the whole tree.
							IStructuredSelection sel = (IStructuredSelection)objectTree.getSelection(); 
							if (sel.getFirstElement() == null)
								searchInNode = null;
							else
								searchInNode = (FoxNode)sel.getFirstElement();
						}
						super.okPressed();
					}

					// Text is the node name. The icon comes from the description found by the
					// node's description id, and nodes without such a description or icon show
					// none.
					class ObjectTreeLabelProvider extends LabelProvider {
						 
						public String getText(Object element) {
							if (element instanceof FoxNode) {
								FoxNode node = (FoxNode)element;
								return node.getName();
							}
							
							return ""; //$NON-NLS-1$
						}
		
						public Image getImage(Object element) {
							
							if (element instanceof FoxNode) {
								FoxNode node = (FoxNode)element;								
								if  (node != null) {
									FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
									if ((desc != null) && (desc.getIcon() != null)) {
										return desc.getIcon();
									}
								}
							}
							return null;
		
						}
					}
					
					class ObjectTreeContentProvider implements ITreeContentProvider {
		
						@Override
						public void dispose() {}
		
						@Override
						public void inputChanged(Viewer viewer, Object oldInput,
								Object newInput) {
						}
		
						@Override
						public Object[] getElements(Object inputElement) {
							// Top-level items are the root's children that have children
							// themselves; the root itself is not shown.
							FoxNode root = (FoxNode)inputElement;
							List<FoxNode> rootNodes = new LinkedList<FoxNode>();
							for (FoxNode rootChildren : root.getFoxNodes()) {
								if ((rootChildren.getFoxNodes() != null) && (rootChildren.getFoxNodes().size() > 0)) {
									rootNodes.add(rootChildren);
								}
							}
							return rootNodes.toArray();
						}
		
						@Override
						public Object[] getChildren(Object parentElement) {
							List<FoxNode> childrenNodes = new LinkedList<FoxNode>();
							if (parentElement instanceof FoxNode) {
								FoxNode node = (FoxNode)parentElement;
								if ((node.getFoxNodes() != null) && (node.getFoxNodes().size() > 0)) {
									for (FoxNode children : node.getFoxNodes()) {
										if ((children.getFoxNodes() != null) && (children.getFoxNodes().size() > 0)) {
											childrenNodes.add(children);
										}
									}
								}
							}
							return childrenNodes.toArray();
						}
		
						@Override
						public Object getParent(Object element) {
							return null;
						}
		
						@Override
						public boolean hasChildren(Object element) {
							// Answers true exactly when getChildren would return at least one
							// node, so expand arrows agree with the filtered children.
							if (element instanceof FoxNode) {
								FoxNode node = (FoxNode)element;
								if ((node.getFoxNodes() != null) && (node.getFoxNodes().size() > 0)) {
									for (FoxNode children : node.getFoxNodes()) {
										if ((children.getFoxNodes() != null) && (children.getFoxNodes().size() > 0)) {
											return true;
										}
									}
								}
							}
							return false;
						}
		
					}

				};
				// Only OK updates the field; cancelling keeps the earlier subtree choice and text.
				if (searchInDialog.open() == IDialogConstants.OK_ID) {
					if (searchInNode == null)
						textSearchIn.setText("");
					else
						textSearchIn.setText(searchInNode.getName());
				}
				super.widgetSelected(e);
			}
		});
		
		Label lblContainingText = new Label(composite, SWT.NONE);
		lblContainingText.setText(Loc.get("containing") + " : ");
		lblContainingText.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		containingText = new Text(composite, SWT.BORDER);
		containingText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				Text t = (Text) e.getSource();
				searchText = t.getText();
			}
		});
		// Spans the remaining two columns, since no button follows this field.
		containingText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		
		Label lblContainingIn = new Label(composite, SWT.NONE);
		lblContainingIn.setText(Loc.get("containing_in") + " : ");
		lblContainingIn.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		// Nested three-column grid that places the three field checkboxes side by side across the
		// last two columns of the outer grid.
		Composite containingInContainer = new Composite(composite, SWT.NONE);
		containingInContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		containingInContainer.setLayout(new GridLayout(3, false));
		
		Button nameCheckBox = new Button(containingInContainer, SWT.CHECK);
		nameCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		nameCheckBox.setText(Loc.get("name"));
		nameCheckBox.setSelection(nameCheck);
		// Each checkbox copies its state into the matching flag that getSearchResult passes to the
		// recursive search.
		nameCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				nameCheck = nameCheckBox.getSelection();
				super.widgetSelected(e);
			}
		});
		Button descriptionCheckBox = new Button(containingInContainer, SWT.CHECK);
		descriptionCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		descriptionCheckBox.setText(Loc.get("description"));
		descriptionCheckBox.setSelection(descriptionCheck);
		descriptionCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				descriptionCheck = descriptionCheckBox.getSelection();
				super.widgetSelected(e);
			}
		});
		Button idCheckBox = new Button(containingInContainer, SWT.CHECK);
		idCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		idCheckBox.setText(Loc.get("id"));
		idCheckBox.setSelection(idCheck);
		idCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				idCheck = idCheckBox.getSelection();
				super.widgetSelected(e);
			}
		});

		Composite nodesFilterComposite = new Composite(container, SWT.NONE);
		nodesFilterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		nodesFilterComposite.setLayout(new GridLayout(2, false));
		
		
		// One filter instance is shared: the key and cancel handlers change its text, and the
		// viewer applies it once addFilter runs near the end of this method.
		filter = new NodeDescFilter();

		textFilter = new Text(nodesFilterComposite, SWT.BORDER | SWT.SEARCH | SWT.CANCEL);
		textFilter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		textFilter.addKeyListener(new KeyAdapter() {

			// Re-filters on every key release. Non-empty text expands everything so the matches
			// are visible, while empty text returns to the folded view.
			public void keyReleased(KeyEvent ke) {
				filter.setSearchText(textFilter.getText(), null, null);
				viewer.refresh();
				if ((textFilter.getText() != null) && (!textFilter.getText().isEmpty()))
					viewer.expandAll();
				else {
					// expanding once creates the items of categories the filter had hidden
					viewer.expandAll();
					viewer.collapseAll();
				}
				
				// re-apply check marks lost by the refresh
				if (selection != null) {
					for (Object object : selection) {
						viewer.setChecked(object, true);
					}
					UIUtils.updateCheckTreeViewer(viewer);
				}
			}

		});

		textFilter.addSelectionListener(new SelectionAdapter() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// Only the cancel icon of the search field is handled. It clears the filter and
				// restores check marks just as emptied text does in the key handler, but without
				// the null check on selection.
				if (e.detail == SWT.ICON_CANCEL) {
					filter.setSearchText(null, null, null);
					viewer.refresh();
					// expanding once creates the items of categories the filter had hidden
					viewer.expandAll();
					viewer.collapseAll();
					// re-apply check marks lost by the refresh
					for (Object object : selection) {
						viewer.setChecked(object, true);
					}
					UIUtils.updateCheckTreeViewer(viewer);
				}
			}
		});
		
		// Created after the listeners above, which only read the viewer field when events fire.
		viewer = new CheckboxTreeViewer(nodesFilterComposite, SWT.BORDER | SWT.CHECK);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		viewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Ticking a category cascades through setChecked to every description it holds and
				// records them. A single description only adds to or removes from the selection
				// list.
				boolean checked = event.getChecked();
				Object element = event.getElement();
				if (element instanceof FoxDescCategory) {
					setChecked(element, checked);
				} else if (element instanceof FoxNodeDesc) {
					if (checked){
						selection.add(element);
					} else {
						selection.remove(element);
					}
				}
				UIUtils.updateCheckTreeViewer(viewer);
			}
		});
		
		Label objectTypesLabel = new Label(nodesFilterComposite, SWT.NONE);
		objectTypesLabel.setText(Loc.get("object_types") + " : ");
		objectTypesLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Text objectTypesText = new Text(nodesFilterComposite, SWT.BORDER);
		objectTypesText.setEditable(false);
		objectTypesText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		// Rebuilds the read-only type list from the checked description elements on every change,
		// skipping categories. For example, ticked types A and B give "A, B".
		viewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				StringBuffer sb = new StringBuffer();
				boolean start = true;
				for (Object object : viewer.getCheckedElements()) {
					if (object instanceof FoxNodeDesc) {
						FoxNodeDesc fnd = (FoxNodeDesc)object;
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
		// The filter and the binding must be in place before expanding then collapsing, which
		// builds the tree items while leaving the tree folded.
		viewer.addFilter(filter);
		bindUI();
		viewer.expandAll();
		viewer.collapseAll();
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Keeps the OK id for the search button. The result is built from fields, not widgets.
		Button button = createButton(parent, IDialogConstants.OK_ID, Loc.get("search"),true);
		
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IEventBroker broker = foxService.getBroker();
				// IEventBroker.send delivers synchronously under the searchResult topic; with no
				// broker nothing is published.
				if (broker != null) 
					broker.send("searchResult", getSearchResult());
			}
		});
		
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
    private void bindUI() {

        // Children of each element come from its foxDescs bean property, wrapped as a single-entry
        // multi-list property.
        IListProperty childrenProperty = new MultiListProperty(
                new IListProperty[] {
                	BeanProperties.list("foxDescs") 
                });

        // Uses the content and label providers from the wizards package, not the ones in this
        // package, with no structure advisor.
        ObservableListTreeContentProvider contentProvider = new com.cydalia.foxcfgr.wizards.FoxDescriptionsContentProvider(
                childrenProperty.listFactory(), null);
        
        viewer.setContentProvider(contentProvider);

        // Labels observe the name property of every element the content provider knows, so a
        // renamed element is redrawn.
        ObservableMapLabelProvider labelProvider = new com.cydalia.foxcfgr.wizards.FoxDescriptionsLabelProvider(
                BeanProperties.value("name").observeDetail(
                        contentProvider.getKnownElements()));
        viewer.setLabelProvider(labelProvider);
		// The input is the service's description list, whose elements become the top-level
		// entries.
		viewer.setInput(foxService.getFoxDescs());

    }

    /**
     * A null searchInNode searches from the configuration root. The text is lowercased once here,
     * to be compared with the lowercased node fields.
     */
    public List<FoxNode> getSearchResult()
    {
    	FoxNode root;
    	if (searchInNode == null)
    		root = foxService.getFoxConf().getRoot();
    	else
    		root = searchInNode;
    	
    	List<FoxNode> result = new ArrayList<FoxNode>();
    	recursiveSearch(result, root, selection, (searchText != null ? searchText.toLowerCase() : null), nameCheck, descriptionCheck, idCheck);
    	
    	return result;    	
    }
    
	/**
	 * For a description, sets its box and keeps the selection list free of duplicates. For a
	 * category, sets its own box and recurses into every object it holds, so nested categories
	 * cascade too.
	 */
	private void setChecked(Object obj, boolean checked) {
		if (obj instanceof FoxNodeDesc) {
			viewer.setChecked(obj, checked);
			if (checked) {
				if (!selection.contains(obj))
					selection.add(obj);
			}
			else
				selection.remove(obj);
		} else if (obj instanceof FoxDescCategory) {
			FoxDescCategory dc = (FoxDescCategory)obj;
			viewer.setChecked(obj, checked);
			for (Object o : dc.getObjects()) {	
				setChecked(o,checked);
			}
		}		
	}

	/**
	 * Pre-order walk: it decides whether fn is accepted, then visits every child with the same
	 * criteria, so parents appear in the result before their descendants.
	 */
	private void recursiveSearch(List<FoxNode> result, FoxNode fn, List<Object> sel, String containText, boolean containName, boolean containDesc, boolean containId) {
	
		boolean accept = true;
		// Rejects only when no enabled field contains the text, and a null field never matches.
		// For example, with text "pump" and only name enabled, a node named "Main Pump" is
		// accepted, but one whose description alone contains pump is rejected. Null or empty text
		// accepts every node.
		if ((containText != null) && (!containText.isEmpty())) {
			System.out.println("CONTAIN TEXT = " + containText + " .. " + containId);
			String lcName = (fn.getName() != null ? fn.getName().toLowerCase() : null);
			String lcDesc = (fn.getDesc() != null ? fn.getDesc().toLowerCase() : null);
			String nodeId = (fn.getId() != null ? fn.getId().toLowerCase() : null);
			if (((!containName) || (lcName == null) || (!lcName.contains(containText))) &&
					((!containDesc) || (lcDesc == null) || (!lcDesc.contains(containText))) &&
					((!containId) || (nodeId == null) || (!nodeId.contains(containText))))
					accept = false;
		}
		
		// The type rule applies only after the text rule passed and only when types are ticked.
		// The node's description id must equal the id of one selected description.
		if (accept && (sel != null) && (!sel.isEmpty())) {
			accept = false;
			for (Object obj : sel) {
				if (obj instanceof FoxNodeDesc) {
					FoxNodeDesc nd = (FoxNodeDesc)obj;
					if (fn.getDescId().equals(nd.getId())) {
						accept = true;
						break;
					}
				}
			}
		}

		if (accept) {
			// A node named root is never reported, though its children are still searched.
			if (!"root".equals(fn.getName()))
				result.add(fn);
		}

		if (fn.getFoxNodes() != null) {
			for (FoxNode child : fn.getFoxNodes()) {
				recursiveSearch(result, child, sel, containText, containName, containDesc, containId); 
			}
		}
		
	}
	
}
