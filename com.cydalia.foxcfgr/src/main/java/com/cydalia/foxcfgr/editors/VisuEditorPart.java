/*
 * Edits a visualization node: a tree of its pages and references with a list of its categories on
 * the left, and on the right a tab folder with a style tab plus a category tab that appears only
 * while a category is selected. Model changes are sent as requests through foxService (add,
 * delete, move, rename, update property, add or delete style property), and the injected handlers
 * for nodeAdded, nodeDeleted, nodesMoved, nodeRenamed and updateProperty refresh viewers and
 * buttons afterwards. The categorySelection flag decides whether the tree or the category table is
 * the active selection source, and the selection getters and the check methods read it. The styles
 * list mirrors the styles combo item by item, so a combo index picks a style node. createControls
 * must run first, because every other method uses the widgets it builds.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.dialogs.AddNodeDlg;
import com.cydalia.foxcfgr.editors.visu.AddBaseObjectDlg;
import com.cydalia.foxcfgr.editors.visu.AddIncludeObjectTypesDlg;
import com.cydalia.foxcfgr.editors.visu.AddStylePropertyDlg;
import com.cydalia.foxcfgr.editors.visu.Style;
import com.cydalia.foxcfgr.editors.visu.StyleMap;
import com.cydalia.foxcfgr.editors.visu.StylePage;
import com.cydalia.foxcfgr.editors.visu.VisuNodeContainer;
import com.cydalia.foxcfgr.editors.visu.VisuTreeContentProvider;
import com.cydalia.foxcfgr.editors.visu.VisuTreeFilter;
import com.cydalia.foxcfgr.editors.visu.VisuTreeLabelProvider;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * foxService, getPartNode and setMPart are not declared here and come from AbstractEditor; the
 * part node is the root whose children hold pages, references, styles and categories.
 */
public class VisuEditorPart extends AbstractEditor {
	private TreeViewer objectTreeViewer;
	private TableViewer categoryTableViewer;
	/**
	 * Tree selection saved by up and down, so getNotifiedNodesMoved can put it back after the tree
	 * refreshes for the move.
	 */
	private IStructuredSelection lastSelection;
	/**
	 * True when the last selection came from the category table, false when it came from the
	 * object tree; selectionChange sets it, and getCurrentSelection, getCurrentSelectedNode and
	 * the check methods read it.
	 */
	private boolean categorySelection = false;

	private ImageButton addPageButton;
	private ImageButton removeButton;
	private ImageButton removeStyleButton;
	private ImageButton addStylePropertyButton;
	private ImageButton removeStylePropertyButton;
	private ImageButton upButton;
	private ImageButton downButton;
	private ImageButton removeCategoryButton;

	private ImageButton addCategoryButton;
	private ImageButton deleteIncludeTypeButton;

	private ImageButton addIncludeTypeButton;
	private ImageButton deleteBaseObjectButton;

	private ImageButton addBaseObjectButton;
	private Combo stylesCombo;
	private TableViewer stylePropertiesTableViewer;

	/**
	 * Wraps the part node and serves as the tree viewer input in bindUI.
	 */
	private VisuNodeContainer container;
	/**
	 * The fox.style children of the part node in child order, rebuilt by updateStyles; entry i is
	 * the node behind combo item i.
	 */
	private List<FoxNode> styles;
	private VisuTreeContentProvider contentProvider;

	private TabFolder tabFolder;
	private TabItem categoryTabItem;
	private Combo categoryTypesCombo;
	private TableViewer includeTableViewer;
	private TableViewer baseObjectsTableViewer;
	
	/**
	 * Category node the category tab edits. selectionChange sets it when a fox.visu.category is
	 * selected, and the tab folder listener sets or clears it. addBaseObject, deleteBaseObject and
	 * addIncludeType act on this field rather than on the current selection.
	 */
	private FoxNode selectedCategory = null;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);

		// The container must exist before bindUI uses it as the tree input.
		container = new VisuNodeContainer(getPartNode());

		// Left part of the view (Tree)

		parent.setLayout(new GridLayout(1, false));

		// Horizontal sash: the left side holds the tree above the category list, and the right
		// side holds the tab folder.
		SashForm visuSashForm = new SashForm(parent, SWT.NONE);
		visuSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		SashForm visuContainerSashForm = new SashForm(visuSashForm, SWT.VERTICAL);

		Composite visuContainer = new Composite(visuContainerSashForm, SWT.NONE);
		visuContainer.setLayout(new GridLayout(5, false));

		Label visuLabel = new Label(visuContainer, SWT.NONE);
		visuLabel.setText(Loc.get("visu") + " : ");
		visuLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		upButton = new ImageButton(visuContainer, "Up", Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				up();
				super.mouseDown(e);
			}
		});

		downButton = new ImageButton(visuContainer, "Down", Loc.get("down"));
		downButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				down();
				super.mouseDown(e);
			}
		});

		removeButton = new ImageButton(visuContainer, "Delete", Loc.get("delete"));
		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelectedNodes();
				super.mouseDown(e);
			}
		});

		addPageButton = new ImageButton(visuContainer, "AddPage", Loc.get("add_page"));
		addPageButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addPage();
				super.mouseDown(e);
			}
		});

		objectTreeViewer = new TreeViewer(visuContainer, SWT.MULTI | SWT.BORDER);
		GridData objectTreeViewerGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		objectTreeViewer.getTree().setLayoutData(objectTreeViewerGridData);

		// Drops carry only text: a semicolon-separated list of node ids.
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };

		// validateDrop and performDrop accept everything; the work happens in drop, after the
		// default handling, where the ids are resolved and references are added.
		objectTreeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transferTypes,
				new ViewerDropAdapter(objectTreeViewer) {
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}
			@Override
			public boolean performDrop(Object data) {
				return true;
			}
			@Override
			public void drop(DropTargetEvent event) {
				super.drop(event);
				FoxNode[] nodes = null;
				if (event.data instanceof String) {
					String ids = (String) event.data;
					// Each id is looked up with getFoxNodeById. For example "a;b" gives a
					// two-element array. An id that does not resolve leaves a null slot, and
					// addNode skips it.
					final String[] idsArray = ids.split(";");
					nodes = new FoxNode[idsArray.length];
					int index = 0;
					for (final String id : idsArray) {
						nodes[index] = foxService.getFoxNodeById(id);
						index++;
					}
				}
				if (nodes != null) {
					// A drop on empty space adds references directly under the part node. A drop
					// on an item adds them under that item's node, and addNode ignores targets
					// that are neither a page nor the visu.
					if (event.item == null) {
						addNode(getPartNode(), nodes);
					} else {
						if (event.item instanceof TreeItem) {
							final TreeItem item = (TreeItem) event.item;
							if (item.getData() instanceof FoxNode) {
								final FoxNode pageNode = (FoxNode) item.getData();
								addNode(pageNode, nodes);
							}
						}
					}
				}
			}
		});

		// Listens on the raw Tree widget; a click makes the tree the active source, and
		// selectionChange then clears the category table selection.
		objectTreeViewer.getTree().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChange(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		// The same rename, jump and display-page actions are offered in both viewers; each getter
		// call builds a new Action instance.
		UIUtils.createMenu(objectTreeViewer, getRenameAction(), getJumpAction(), getSendDisplayPageEvent());

		objectTreeViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});

		// F2 renames the selected node, or for a reference its target.
		new KeyListener(objectTreeViewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
				rename();
			}
		};

		objectTreeViewer.getTree().setLinesVisible(true);

		// category list

		Composite categoryContainer = new Composite(visuContainerSashForm, SWT.NONE);
		categoryContainer.setLayout(new GridLayout(3, false));

		Label categoriesLabel = new Label(categoryContainer, SWT.NONE);
		categoriesLabel.setText(Loc.get("categories") + " : ");
		categoriesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		removeCategoryButton = new ImageButton(categoryContainer, "Delete", Loc.get("delete"));
		removeCategoryButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelectedNodes();
				super.mouseDown(e);
			}
		});

		addCategoryButton = new ImageButton(categoryContainer, "AddCategory", Loc.get("add_category"));
		addCategoryButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addCategory();
				super.mouseDown(e);
			}
		});

		categoryTableViewer = new TableViewer(categoryContainer, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		categoryTableViewer.getTable().setLinesVisible(true);
		categoryTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		categoryTableViewer.setContentProvider(new CategoryContentProvider());
		categoryTableViewer.setLabelProvider(new CategoryLabelProvider());
		// The input is the part node; CategoryContentProvider lists only its fox.visu.category
		// children.
		categoryTableViewer.setInput(getPartNode());
		
		// Listens for the viewer's selection event, unlike the tree, which uses the raw widget
		// event; both pass the source flag to selectionChange.
		categoryTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				selectionChange(true);
			}
		});
		
		UIUtils.createMenu(categoryTableViewer, getRenameAction(), getJumpAction(), getSendDisplayPageEvent());

		categoryTableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});

		new KeyListener(categoryTableViewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
				rename();
			}
		};

		// The tree gets 60 percent of the left column's height and the category list gets 40
		// percent.
		visuContainerSashForm.setWeights(new int[] { 6, 4 });

		
		// Right part of the view
		tabFolder = new TabFolder(visuSashForm, SWT.NONE);
		// Index 0 is the style tab. Choosing any other tab, which can only be the category tab,
		// takes the currently selected node as the category to edit.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(tabFolder.getSelectionIndex() == 0){
					selectedCategory = null;
				}
				else{
					selectedCategory = getCurrentSelectedNode();
				}
				super.widgetSelected(e);
			}
		});
		

		TabItem styleTabItem = new TabItem(tabFolder, SWT.NONE);
		styleTabItem.setText(Loc.get("style"));
		
		// The style tab offers a style chooser and a two-column key/value table of the properties
		// the chosen style has for the selected node.
		Composite styleContainer = new Composite(tabFolder, SWT.BORDER);
		styleTabItem.setControl(styleContainer);
		styleContainer.setLayout(new GridLayout(3, false));

		Label stylesLabel = new Label(styleContainer, SWT.NONE);
		stylesLabel.setText(Loc.get("styles") + " : ");
		stylesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		removeStyleButton = new ImageButton(styleContainer, "DeleteStyle", Loc.get("delete"));
		removeStyleButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeStyle();
				super.mouseDown(e);
			}
		});

		ImageButton addStyleButton = new ImageButton(styleContainer, "AddStyle", Loc.get("add_style"));
		addStyleButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addStyle();
				super.mouseDown(e);
			}
		});

		stylesCombo = new Combo(styleContainer, SWT.READ_ONLY);
		GridData stylesComboGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		stylesComboGridData.horizontalSpan = 3;
		stylesCombo.setLayoutData(stylesComboGridData);
		// Choosing another style reloads the properties shown for the current selection.
		stylesCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				refreshPropertiesTable();
			}
		});

		Label stylesPropertiesLabel = new Label(styleContainer, SWT.NONE);
		stylesPropertiesLabel.setText(Loc.get("style_properties") + " : ");
		stylesPropertiesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		removeStylePropertyButton = new ImageButton(styleContainer, "Delete", Loc.get("delete"));
		removeStylePropertyButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Any open cell edit is cancelled first, so it is discarded instead of being
				// applied to a property that is about to be deleted.
				stylePropertiesTableViewer.cancelEditing();
				removeStyleProperty();
				super.mouseDown(e);
			}
		});
		// Both property buttons start disabled; refreshPropertiesTable enables them once a style
		// and a selection exist.
		removeStylePropertyButton.setEnabled(false);

		addStylePropertyButton = new ImageButton(styleContainer, "cmd_Add", Loc.get("add_style_property"));
		addStylePropertyButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addStyleProperty();
				super.mouseDown(e);
			}
		});
		addStylePropertyButton.setEnabled(false);

		stylePropertiesTableViewer = new TableViewer(styleContainer, SWT.BORDER | SWT.FULL_SELECTION);
		Table stylePropertiesTable = stylePropertiesTableViewer.getTable();
		stylePropertiesTable.setHeaderVisible(true);
		stylePropertiesTable.setLinesVisible(true);
		stylePropertiesTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		stylePropertiesTableViewer.setContentProvider(new StylePropertyTableContentProvider());
		// One label provider instance serves the viewer and both columns; it picks the text by
		// column index.
		StylePropertyTableLabelProvider sptlp = new StylePropertyTableLabelProvider();
		stylePropertiesTableViewer.setLabelProvider(sptlp);

		
		// The category tab is built so that categoryTypesCombo and the include and base tables
		// exist. Its item is then disposed, which hides the tab until selectionChange rebuilds it
		// for a selected category.
		createCategoryTab();
		categoryTabItem.dispose();
		
		// KeyListener
		removeButton.setKeyListener(new KeyListener(getKeyListenerControls(), true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				deleteSelectedNodes();
			}
		});

		addPageButton.setKeyListener(new KeyListener(getKeyListenerControls(), true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				addPage();
			}
		});

		upButton.setKeyListener(new KeyListener(getKeyListenerControls(), false, KeyListener.STANDARD_UP) {
			@Override
			public void keyPressed() {
				up();
			}
		});

		downButton.setKeyListener(new KeyListener(getKeyListenerControls(), false, KeyListener.STANDARD_DOWN) {
			@Override
			public void keyPressed() {
				down();
			}
		});

		// Column 0 shows and edits the key and column 1 the value; these indexes must match
		// StylePropertyTableLabelProvider and the index passed to
		// StylePropertyTableEditingSupport.
		TableViewerColumn keyColumnViewer = new TableViewerColumn(stylePropertiesTableViewer, SWT.NONE);
		TableColumn keyColumn = keyColumnViewer.getColumn();
		keyColumn.setText(Loc.get("key"));
		keyColumn.setWidth(100);
		keyColumnViewer.setLabelProvider(sptlp);
		keyColumnViewer.setEditingSupport(new StylePropertyTableEditingSupport(stylePropertiesTableViewer, 0));

		TableViewerColumn valueColumnViewer = new TableViewerColumn(stylePropertiesTableViewer, SWT.NONE);
		TableColumn valueColumn = valueColumnViewer.getColumn();
		valueColumn.setText(Loc.get("value"));
		valueColumn.setWidth(100);
		valueColumnViewer.setLabelProvider(sptlp);
		valueColumnViewer.setEditingSupport(new StylePropertyTableEditingSupport(stylePropertiesTableViewer, 1));
		
		// Auto resize strategy
		UIUtils.autoResizeColumns(stylePropertiesTable, valueColumn, keyColumn);

		bindUI();

		// styles must be filled before the check methods and refreshPropertiesTable read it.
		updateStyles();

		// clean the tree from needless mappings or runtime mappings
		clean(null);
		// With nothing selected yet, these leave up, down, delete and remove-category disabled.
		checkUpDownButtons();
		checkDeleteButton();
		checkRemoveCategoryButton();
	}
	
	/**
	 * Central handler for both selection sources. It clears the other viewer's selection so that
	 * only one source is active. It then shows or hides the category tab depending on the new
	 * node, reloads the properties table and recomputes every button. If the new selection is
	 * empty or not a FoxNode, nothing after the deselect runs and the buttons keep their earlier
	 * state.
	 */
	private void selectionChange(boolean categorySelection) {
		this.categorySelection = categorySelection;
		if(categorySelection){
			objectTreeViewer.getTree().deselectAll();
		}
		else{
			categoryTableViewer.getTable().deselectAll();	
		}

		IStructuredSelection sel = getCurrentSelection();
		if (sel.getFirstElement() != null && sel.getFirstElement() instanceof FoxNode) {
			
			// categoryTabItem is null only before createCategoryTab has run.
			if(categoryTabItem != null){
				if(getCurrentSelectedNode().getDescId().equals("fox.visu.category")){
					selectedCategory = getCurrentSelectedNode();
					// The tab is rebuilt only when it is hidden; moving from one category to
					// another keeps the tab, and refreshPropertiesTable just reloads its inputs.
					if(categoryTabItem.isDisposed()){
						// The hidden composite of the previous category tab is released before a new one is built.
						categoryTypesCombo.getParent().dispose();
						createCategoryTab();
					}
				}
				else{
					// Any other kind of node hides the tab; selectedCategory keeps its last value.
					if(!categoryTabItem.isDisposed()){
						categoryTabItem.dispose();
					}
				}
			}
			
			
			refreshPropertiesTable();
			checkDeleteButton();
			checkDeleteBaseObjectButton();
			checkDeleteIncludeTypeButton();
			if (addPageButton != null) {
				// A page can be added only under the visu or under a page; a selected category or
				// reference disables the button.
				if (isPageCreateable(getCurrentSelectedNode())) {
					addPageButton.setEnabled(true);
				} else {
					addPageButton.setEnabled(false);
				}
			}
			checkUpDownButtons();
			checkRemoveCategoryButton();
		}
	}

	/**
	 * One row of the properties table; the editing support mutates key and value in place before
	 * sending them.
	 */
	private class StyleProperty {
		String key;
		String value;
	}

	/**
	 * Input wrapper for the properties table; a null list shows an empty table.
	 */
	private class StylePropertyContainer {
		List<StyleProperty> styleProperties;
	}

	private class StylePropertyTableContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof StylePropertyContainer) {
				StylePropertyContainer spc = (StylePropertyContainer) inputElement;
				if (spc.styleProperties == null) {
					return new StyleProperty[] {};
				}
				return spc.styleProperties.toArray();
			}
			return null;
		}

	}

	/**
	 * Column 0 shows the key and column 1 the value; any other column or element shows an empty
	 * string.
	 */
	private class StylePropertyTableLabelProvider extends CellLabelProvider {

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof StyleProperty) {
				final StyleProperty styleProperty = (StyleProperty) cell.getElement();
				if (cell.getColumnIndex() == 0) {
					cell.setText(styleProperty.key);
				} else if (cell.getColumnIndex() == 1) {
					cell.setText(styleProperty.value);
				} else {
					cell.setText("");
				}
			} else {
				cell.setText("");
			}
		}
	}

	/**
	 * index selects the column: 0 edits the key and 1 the value. Each column owns its own
	 * TextCellEditor on the table.
	 */
	private class StylePropertyTableEditingSupport extends EditingSupport {
		private int index;
		private TextCellEditor textCellEditor;

		public StylePropertyTableEditingSupport(TableViewer tableViewer, int index) {
			super(tableViewer);
			this.index = index;
			textCellEditor = new TextCellEditor(tableViewer.getTable());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return textCellEditor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return element instanceof StyleProperty;
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof StyleProperty) {
				final StyleProperty sp = (StyleProperty) element;
				if (index == 0) {
					return sp.key;
				}
				if (index == 1) {
					return sp.value;
				}
			}
			return "";
		}

		@Override
		protected void setValue(Object element, Object value) {
			if (element instanceof StyleProperty) {
				final FoxNode styleNode = styles.get(stylesCombo.getSelectionIndex());

				String keyPageId = null;
				String objectPageId = null;

				final FoxNode selectedNode = getCurrentSelectedNode();
				if (selectedNode.getDescId().equals("fox.ref.object")) {
					objectPageId = (String) selectedNode.getPropertyValues().get("refid");
				} else if (selectedNode.getDescId().equals("fox.visu.category")) {
					final FoxNode parent = selectedNode.getParent();
					keyPageId = parent.getId();
					objectPageId = selectedNode.getId();
				} else {
					objectPageId = selectedNode.getId();
				}

				final FoxNode keyPage = getKeyPage(getCurrentSelected());
				if (keyPage != null) {
					keyPageId = keyPage.getId();
				}

				// If the key page found is the selected node itself, both ids are equal and
				// keyPageId is cleared. The property is then stored without a key page, which is
				// how refreshPropertiesTable reads a node's own style.
				if ((objectPageId != null || keyPageId != null) && objectPageId.equals(keyPageId)) {
					keyPageId = null;
				}

				final StyleProperty sp = (StyleProperty) element;

				// The delete must name the old key, so it is sent while sp.key still holds it,
				// before the assignment below replaces it.
				if (index == 0) {
					foxService.sendDeleteStyleProperty(styleNode.getId(), keyPageId, objectPageId, sp.key);
				}
				if (index == 0) {
					sp.key = (String) value;
				}
				if (index == 1) {
					sp.value = (String) value;
				}
				// The full pair is re-added after either edit, so a value edit overwrites the
				// property under the same key.
				foxService.sendAddStyleProperty(styleNode.getId(), keyPageId, objectPageId, sp.key, sp.value);

			}
		}
	}
	
	/**
	 * Lists the direct fox.visu.category children of a fox.visu input in child order; any other
	 * input, or a visu with no children, gives an empty array.
	 */
	private class CategoryContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if(inputElement instanceof FoxNode){
				FoxNode visuNode = (FoxNode) inputElement;
				if(visuNode.getDescId().equals("fox.visu")){
					List<FoxNode> categoryNodes = new LinkedList<FoxNode>();
					if(visuNode.getFoxNodes() != null && visuNode.getFoxNodes().size() > 0){
						for(FoxNode node : visuNode.getFoxNodes()){
							if(node.getDescId().equals("fox.visu.category")){
								categoryNodes.add(node);
							}
						}
					}
					return categoryNodes.toArray();
				}
			}
			return new FoxNode[] {};
		}
	}
	
	/**
	 * A reference is shown with its target's name and icon when the target resolves, otherwise
	 * with its own name and icon.
	 */
	private class CategoryLabelProvider extends CellLabelProvider{

		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof FoxNode){
				
				FoxNode visuNode = (FoxNode) cell.getElement();
				if(visuNode.getDescId().equals("fox.ref.object") || visuNode.getDescId().equals("fox.ref.container")){
					FoxNode realFoxNode = foxService.getFoxNodeById((String) visuNode.getPropertyValues().get("refid"));
					if(realFoxNode != null){
						visuNode = realFoxNode;						
					}
				}
				
				cell.setText(visuNode.getName());
				FoxNodeDesc nd = foxService.getFoxNodeDescById(visuNode.getDescId());
				if(nd != null){
					cell.setImage(nd.getIcon());
				}
				
				// Deletability is checked on the original element, not on the resolved target, so
				// references and categories show black and other nodes show gray.
				if(isDeleteAble((FoxNode) cell.getElement())){
					cell.setForeground(ColorConstants.black);
				}
				else{
					cell.setForeground(ColorConstants.gray);
				}
				
			}
		}
	}
	
	
	/**
	 * Builds the category tab: a type combo, then an include-types table above a base-objects
	 * table. Each call creates a new composite, viewers and buttons and reassigns the fields, so
	 * everything must be looked up through the fields rather than cached. The layout calls at the
	 * end make a rebuilt tab render at once.
	 */
	private void createCategoryTab(){
		categoryTabItem = new TabItem(tabFolder, SWT.NONE);
		categoryTabItem.setText(Loc.get("category"));
		Composite categoryComposite = new Composite(tabFolder, SWT.BORDER);
		categoryTabItem.setControl(categoryComposite);
		categoryComposite.setLayout(new GridLayout(3, false));
		
		Label categoryTypeLabel = new Label(categoryComposite, SWT.NONE);
		categoryTypeLabel.setText(Loc.get("category_type") + " : ");
		categoryTypeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
		
		categoryTypesCombo = new Combo(categoryComposite, SWT.READ_ONLY);
		
		// The item index is the stored category type: selecting item i sends type as the string
		// form of i, and refreshPropertiesTable selects the item at the parsed type. For example
		// the security entry is index 5 and is stored as "5", so reordering these items changes
		// what stored types mean.
		categoryTypesCombo.setItems(new String [] {
				Loc.get("visu_list_view"),
				Loc.get("visu_graphical_view"),
				Loc.get("visu_list_graphical_view"),
				Loc.get("visu_graphical_list_view"),
				Loc.get("intercom"),
				Loc.get("security"),
				Loc.get("multimedia")			
		});
		categoryTypesCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		categoryTypesCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Acts on the current selection, which is the category that made this tab visible.
				IStructuredSelection structuredSel = getCurrentSelection();
				if (structuredSel.getFirstElement() != null
						&& structuredSel.getFirstElement() instanceof FoxNode) {
					final FoxNode selNode = (FoxNode) structuredSel.getFirstElement();
					if (selNode.getDescId().equals("fox.visu.category")) {
						// The new type is sent as a decimal string and then saved at once with
						// sendSave.
						foxService.sendUpdateProperty("type", categoryTypesCombo.getSelectionIndex()+"", selNode.getId());
						foxService.sendSave();
					}
				}
			}
		});
		
		SashForm tablesSashForm = new SashForm(categoryComposite, SWT.VERTICAL);
		tablesSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		Composite includeComposite = new Composite(tablesSashForm, SWT.NONE);
		includeComposite.setLayout(new GridLayout(3, false));
		
		Label includeTypeLabel = new Label(includeComposite, SWT.NONE);
		includeTypeLabel.setText("Include object-types : ");
		includeTypeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		deleteIncludeTypeButton = new ImageButton(includeComposite, "Delete", Loc.get("delete"));
		deleteIncludeTypeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteInlcudeType();
			}
		});
		
		addIncludeTypeButton = new ImageButton(includeComposite, "cmd_Add", Loc.get("add"));
		addIncludeTypeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addIncludeType();
			}
		});
		
		includeTableViewer = new TableViewer(includeComposite, SWT.BORDER | SWT.FULL_SELECTION);
		includeTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		includeTableViewer.getTable().setLinesVisible(true);
		includeTableViewer.setLabelProvider(new IncludeLabelProvider());
		includeTableViewer.setContentProvider(new IncludeContentProvider());
		
		// Enables the include-type delete button as soon as a row is selected.
		includeTableViewer.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkDeleteIncludeTypeButton();
			}
		});
		
		deleteIncludeTypeButton.setKeyListener(new KeyListener(includeTableViewer, false, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				deleteInlcudeType();
			}
		});
		
		Composite baseObjectsComposite = new Composite(tablesSashForm, SWT.NONE);
		baseObjectsComposite.setLayout(new GridLayout(3, false));
		
		Label baseObjectsLabel = new Label(baseObjectsComposite, SWT.NONE);
		baseObjectsLabel.setText("Base objects : ");
		baseObjectsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		deleteBaseObjectButton = new ImageButton(baseObjectsComposite, "Delete", Loc.get("delete"));
		deleteBaseObjectButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteBaseObject();
			}
		});
		
		addBaseObjectButton = new ImageButton(baseObjectsComposite, "cmd_Add", Loc.get("add"));
		addBaseObjectButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addBaseObject();
			}
		});
		
		baseObjectsTableViewer = new TableViewer(baseObjectsComposite, SWT.BORDER | SWT.FULL_SELECTION);
		baseObjectsTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		baseObjectsTableViewer.getTable().setLinesVisible(true);
		baseObjectsTableViewer.setLabelProvider(new BaseLabelProvider());
		baseObjectsTableViewer.setContentProvider(new BaseContentProvider());
		
		baseObjectsTableViewer.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkDeleteBaseObjectButton();
			}
		});
		
		deleteBaseObjectButton.setKeyListener(new KeyListener(baseObjectsTableViewer, false, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				deleteBaseObject();
			}
		});
		
		tablesSashForm.setWeights(new int[] { 1, 1 });
		
		tabFolder.pack(false);
		tabFolder.layout();
		tabFolder.getParent().layout();
	}
	
	/**
	 * Rows are descriptor ids or the keyword "all". "all" shows a localized label and no icon; an
	 * id with no descriptor shows <undefined> and no icon.
	 */
	private class IncludeLabelProvider extends LabelProvider{
		@Override
		public String getText(Object element) {
			if(element instanceof String){
				String elementString = (String) element;
				if(elementString.equals("all")){
					return Loc.get("all_included");
				}
				else{
					FoxNodeDesc fnd = foxService.getFoxNodeDescById(elementString);
					if(fnd == null){
						return "<undefined>";
					}
					else{
						return fnd.getName();
					}
				}
			}
			
			return "";
		}
		
		@Override
		public Image getImage(Object element) {
			if(element instanceof String){
				String elementString = (String) element;
				if(elementString.equals("all")){
					return null;
				}
				else{
					FoxNodeDesc fnd = foxService.getFoxNodeDescById(elementString);
					if(fnd == null){
						return null;
					}
					else{
						return fnd.getIcon();
					}
				}
			}
			
			return null;
		}
	}
	
	private class IncludeContentProvider implements IStructuredContentProvider{

		@Override
		public void dispose() {	
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {			
		}

		@Override
		public Object[] getElements(Object inputElement) {
			
			// Splits the comma-separated "list" property into descriptor ids. For example "all"
			// gives the single "all" row and "a,b" gives two rows. "," splits into no elements at
			// all, and that case also shows "all".
			if(inputElement != null && inputElement instanceof FoxNode){
				String include = (String) ((FoxNode) inputElement).getProperty("list");
				
				String[] includeStrings = include.split(",");
				if(includeStrings.length == 1 && includeStrings[0].equals("all")){
					return new String[]{"all"};
				}
				else if(includeStrings.length > 0){
					return includeStrings;
				}
				else{
					return new String[]{"all"};
				}
			}
			
			
			
			return null;
		}
		
	}
	

	private class BaseContentProvider implements IStructuredContentProvider{

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		@Override
		public Object[] getElements(Object inputElement) {
			
			// A missing or blank "base" property shows the single "all" row; otherwise each
			// comma-separated node id is a row. For example "  " gives ["all"] and "p1,p2" gives
			// two rows.
			if(inputElement != null && inputElement instanceof FoxNode){
				String include = (String) ((FoxNode) inputElement).getProperty("base");
				
				String[] includesStrings = null;
				if(include != null && !include.trim().equals("")){
					includesStrings = include.split(",");
				}
				if(includesStrings == null || includesStrings.length == 0){
					return new String[]{"all"};
				}
				else{
					return includesStrings;
				}
			}
			
			
			
			return null;
		}
		
	}
	
	/**
	 * An id that resolves to a fox.page shows the page's name. One that resolves to a
	 * fox.ref.container shows the referenced node's name. Anything else, or a reference whose
	 * target is missing, shows <undefined>.
	 */
	private class BaseLabelProvider extends LabelProvider{
		@Override
		public String getText(Object element) {
			if(element instanceof String){
				String elementString = (String) element;
				if(elementString.equals("all")){
					return Loc.get("all_selected");
				}
				else{
					FoxNode fn = foxService.getFoxNodeById(elementString);
					if(fn != null && (fn.getDescId().equals("fox.ref.container") || fn.getDescId().equals("fox.page"))){
						
						if(fn.getDescId().equals("fox.page")){
							return fn.getName();
						}
						else{
							String refid = (String) fn.getProperty("refid");
							if(refid == null){
								return "<undefined>";
							}
							else{
								FoxNode refNode = foxService.getFoxNodeById(refid);
								if(refNode == null){
									return "<undefined>";
								}
								else{
									return refNode.getName();
								}
							}
						}
					}
					else{
							return "<undefined>";
					}
				}
			}
			
			return "";
		}
		
		/**
		 * Mirrors getText: a page uses its own descriptor's icon, and a ref container uses the
		 * icon of its target's descriptor; every unresolved step returns no image.
		 */
		@Override
		public Image getImage(Object element) {
			if(element instanceof String){
				String elementString = (String) element;
				if(elementString.equals("all")){
					return null;
				}
				else{
					FoxNode fn = foxService.getFoxNodeById(elementString);
					if(fn != null && (fn.getDescId().equals("fox.ref.container") || fn.getDescId().equals("fox.page"))){
						
						if(fn.getDescId().equals("fox.page")){
							FoxNodeDesc desc = foxService.getFoxNodeDescById(fn.getDescId());
							if(desc == null){
								return null;
							}
							else{
								return desc.getIcon();
							}
						}
						else{
							String refid = (String) fn.getProperty("refid");
							if(refid == null){
								return null;
							}
							else{
								FoxNode refNode = foxService.getFoxNodeById(refid);
								if(refNode == null){
									return null;
								}
								else{
									FoxNodeDesc desc = foxService.getFoxNodeDescById(refNode.getDescId());
									if(desc == null){
										return null;
									}
									else{
										return desc.getIcon();
									}
								}
							}
						}
					}
					else{
							return null;
					}
				}
			}
			
			return null;
		}
		
	}
	

			
	/**
	 * Move selected TreeItem up
	 */
	private void up() {
		final IStructuredSelection sel = (IStructuredSelection) objectTreeViewer.getSelection();
		// Saved so getNotifiedNodesMoved can restore the selection after the move arrives.
		lastSelection = sel;
		if (sel.getFirstElement() != null) {
			List<FoxNode> selectedNodes = new LinkedList<FoxNode>();
			for (Object object : sel.toList()) {
				if(object instanceof FoxNode){
					selectedNodes.add((FoxNode) object);
				}
			}
			// For each selected node, the positions of movable siblings (pages and references) are
			// collected within the parent's full child list, so other children such as styles and
			// categories are stepped over. The node is then sent to the position of the previous
			// movable sibling. For example children [style, pageA, cat, pageB] give positions [1,
			// 3], and moving pageB (at 3) sends target index 1.
			for (FoxNode upNode : selectedNodes) {
				int currentPos = 0;
				List<Integer> childrenPositions = new LinkedList<Integer>();
				int upNodePos = -1;
				for (FoxNode children : upNode.getParent().getFoxNodes()) {
					if (isMoveAble(children)) {
						childrenPositions.add(currentPos);
						if (children.getId().equals(upNode.getId())) {
							upNodePos = currentPos;
						}
					}
					currentPos++;
				}
				if (upNodePos > -1 && childrenPositions.size() > 1) {
					// A node that is already the first movable sibling sends nothing; with fewer
					// than two movable siblings nothing is sent either.
					if (childrenPositions.get(0) != upNodePos) {
						int currentNodePos = childrenPositions.indexOf(upNodePos);
						foxService.sendMoveNodes(upNode.getParent().getId(), childrenPositions.get(currentNodePos - 1), upNode.getId());
					}
				}
			}
		}
	}

	/**
	 * Move selected TreeItem down
	 */
	private void down() {
		// Same logic as up, but the target is the next movable sibling. The selection is processed
		// last to first, the mirror of up's order, so the node nearest the bottom is sent first.
		final IStructuredSelection sel = (IStructuredSelection) objectTreeViewer.getSelection();
		lastSelection = sel;
		if (sel.getFirstElement() != null) {
			List<FoxNode> selectedNodes = new LinkedList<FoxNode>();
			for (Object object : sel.toList()) {
				if(object instanceof FoxNode){
					selectedNodes.add((FoxNode) object);
				}
			}
			List<FoxNode> selectedNodesReverse = new LinkedList<FoxNode>();
			for (int i = 0; i < selectedNodes.size(); i++) {
				selectedNodesReverse.add(selectedNodes.get(selectedNodes.size() - 1 - i));
			}

			for (FoxNode downNode : selectedNodesReverse) {
				int currentPos = 0;
				List<Integer> childrenPositions = new LinkedList<Integer>();
				int upNodePos = -1;
				for (FoxNode children : downNode.getParent().getFoxNodes()) {
					if (isMoveAble(children)) {
						childrenPositions.add(currentPos);
						if (children.getId().equals(downNode.getId())) {
							upNodePos = currentPos;
						}
					}
					currentPos++;
				}
				if (upNodePos > -1 && childrenPositions.size() > 1) {
					// With positions [1, 3], moving pageA (at 1) sends target index 3; a node that
					// is already the last movable sibling sends nothing.
					if (childrenPositions.get(childrenPositions.size() - 1) != upNodePos) {
						int currentNodePos = childrenPositions.indexOf(upNodePos);
						foxService.sendMoveNodes(downNode.getParent().getId(), childrenPositions.get(currentNodePos + 1), downNode.getId());
					}
				}
			}
		}
	}

	/**
	 * Controls that share the delete, add, up and down shortcuts registered in createControls.
	 */
	private Control[] getKeyListenerControls() {
		return new Control[] { objectTreeViewer.getTree(), stylesCombo, stylePropertiesTableViewer.getTable() };
	}

	/**
	 * Used by addStyleProperty to find every tree item of a kind for its "all pages" and "all
	 * objects" options.
	 */
	private List<TreeItem> getTreeItemsByDescId(final String nodeDescId){
		List<TreeItem> items = new LinkedList<TreeItem>();
		searchTreeItemByDescId(items, nodeDescId);
		return items;
	}
	
	private void searchTreeItemByDescId(List<TreeItem> items, String nodeDescId) {
		// not implemented, the list stays empty
		
	}

	/**
	 * Check if the delete Button should be enabled or disabled
	 */
	private void checkDeleteButton() {
		// The tree delete button is always off while the category table is the source. Otherwise
		// one deletable node in the tree selection is enough to enable it, and deleteSelectedNodes
		// skips the rest.
		if(categorySelection){
			removeButton.setEnabled(false);
		}
		else{
			boolean isDeleteAble = false;
			if (removeButton != null) {
				for (FoxNode node : getCurrentSelectedNodes()) {
					if (isDeleteAble(node)) {
						isDeleteAble = true;
						break;
					}
				}
				removeButton.setEnabled(isDeleteAble);
			}
		}
	}

	/**
	 * Check if the up/down Buttons should be enabled or disabled
	 */
	private void checkUpDownButtons() {
		// Only nodes directly under the visu can enable these buttons. They are compared with the
		// visu's children minus styles, which still includes categories. For example children
		// [style, page1, cat1] give [page1, cat1], and selecting page1 enables down only. With
		// several nodes selected, any node that can move enables the button.
		if(categorySelection){
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
		else{
			final IStructuredSelection sel = (IStructuredSelection) objectTreeViewer.getSelection();
			if (sel.getFirstElement() != null) {
				List<FoxNode> selectedNodes = new LinkedList<FoxNode>();
				for (Object object : sel.toList()) {
					if(object instanceof FoxNode){
						selectedNodes.add((FoxNode) object);
					}
				}
				
				if (selectedNodes.size() > 0) {
					
					boolean upEnabled = false;
					boolean downEnabled = false;
	
					List<FoxNode> nodesWithoutStyles = new LinkedList<FoxNode>();
					
					if (getPartNode().getFoxNodes() != null) {
						for (FoxNode visuChildren : getPartNode().getFoxNodes()) {
							if (!visuChildren.getDescId().equals("fox.style")) {
								nodesWithoutStyles.add(visuChildren);
							}
						}
					}
					
					for (FoxNode selNode : selectedNodes) {
						if (selNode.getParent() != null && selNode.getParent().getDescId().equals("fox.visu")) {
							if (nodesWithoutStyles.size() > 1) {
								if (!nodesWithoutStyles.get(0).getId().equals(selNode.getId())) {
									upEnabled = true;
								}
								if (!nodesWithoutStyles.get(nodesWithoutStyles.size() - 1).getId().equals(selNode.getId())) {
									downEnabled = true;
								}
							}
						}
					}
					
					upButton.setEnabled(upEnabled);
					downButton.setEnabled(downEnabled);
				} else {
					setUpDownEnabled(false);
				}
			} else {
				setUpDownEnabled(false);
			}
		}

	}
	
	/**
	 * Enabled only while the category table is the source and has at least one selected row.
	 */
	private void checkRemoveCategoryButton(){
		if(categorySelection){
			// is a category selected
			
			IStructuredSelection sel = getCurrentSelection();
			if(sel.getFirstElement() != null){
				removeCategoryButton.setEnabled(true);
			}
			else{
				removeCategoryButton.setEnabled(false);
			}
		}
		else{
			removeCategoryButton.setEnabled(false);
		}
	}

	private void setUpDownEnabled(boolean buttonState) {
		upButton.setEnabled(buttonState);
		downButton.setEnabled(buttonState);
	}

	/**
	 * Shared by both delete buttons and the Delete key; it acts on whichever source is active and
	 * skips nodes that isDeleteAble rejects. Both delete buttons are disabled once any request is
	 * sent, and the nodeDeleted handler refreshes afterwards.
	 */
	private void deleteSelectedNodes() {
		IStructuredSelection sel = getCurrentSelection();
		for (Object o : sel.toArray()) {
			if (o instanceof FoxNode) {
				FoxNode selectedNode = (FoxNode) o;
				if (isDeleteAble(selectedNode)) {
					foxService.sendDeleteNode(selectedNode.getId());
					removeButton.setEnabled(false);
					removeCategoryButton.setEnabled(false);
				}
			}
		}
	}
	
	private void checkDeleteIncludeTypeButton(){
		IStructuredSelection sel = (IStructuredSelection) includeTableViewer.getSelection();
		if(sel.getFirstElement() != null){
			deleteIncludeTypeButton.setEnabled(true);
		}
		else{
			deleteIncludeTypeButton.setEnabled(false);
		}
	}
	
	private void checkDeleteBaseObjectButton(){
		IStructuredSelection sel = (IStructuredSelection) baseObjectsTableViewer.getSelection();
		if(sel.getFirstElement() != null){
			deleteBaseObjectButton.setEnabled(true);
		}
		else{
			deleteBaseObjectButton.setEnabled(false);
		}
	}
	
	/**
	 * Rebuilds the "list" property without the selected ids, and only while the current selection
	 * is a category. For example "a,b,c" minus "b" sends "a,c". Removing every entry, or selecting
	 * the lone "all" row, leaves an empty list, and updateIncludeTypes turns that into "all".
	 */
	private void deleteInlcudeType(){
		
		IStructuredSelection sel = (IStructuredSelection) includeTableViewer.getSelection();
		if(sel.getFirstElement() != null){
			FoxNode node = getCurrentSelectedNode();
			if(node != null && node.getDescId().equals("fox.visu.category")){				
				
				List<String> deleteIncludeTypes = new LinkedList<String>();
				for (Object object : sel.toList()) {
					if(object instanceof String){
						deleteIncludeTypes.add((String) object);
					}
				}
				
				if(deleteIncludeTypes.size() > 0){
					List<String> includeTypes = new LinkedList<String>();
					String includeString = (String) node.getProperty("list");
					for(String includeType : includeString.split(",")){
						includeTypes.add(includeType);
					}
					
					for(String deleteIncludeType : deleteIncludeTypes){
						// List.remove drops only the first match, so an id that appears twice in
						// the property keeps one copy.
						includeTypes.remove(deleteIncludeType);
					}
					updateIncludeTypes(node, includeTypes);
					deleteIncludeTypeButton.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Uses selectedCategory rather than the current selection. For example base "p1,p2" minus p1
	 * sends "p2". Removing the last id sends an empty string, which BaseContentProvider shows as
	 * "all". Selecting the "all" row finds nothing to remove and sends the same value back.
	 */
	private void deleteBaseObject(){
		IStructuredSelection sel = (IStructuredSelection) baseObjectsTableViewer.getSelection();
		if(sel.getFirstElement() != null){
			FoxNode node = selectedCategory;
			if(node != null){		
				
				List<String> deleteBaseObjects = new LinkedList<String>();
				for (Object object : sel.toList()) {
					if(object instanceof String){
						deleteBaseObjects.add((String) object);
					}
				}
				
				if(deleteBaseObjects.size() > 0){
					List<String> baseObjects = new LinkedList<String>();
					String baseObjectString = (String) node.getProperty("base");
					if(baseObjectString != null){
						for(String baseObject : baseObjectString.split(",")){
							baseObjects.add(baseObject);
						}
					}								
					for(String deleteBaseObject : deleteBaseObjects){
						baseObjects.remove(deleteBaseObject);
					}
					
					updateBaseObjects(node, baseObjects);
					deleteBaseObjectButton.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Preselects the dialog with the nodes listed in "base" that still resolve; ids that no longer
	 * resolve are left out and so vanish from the property on OK. currentSelectedNodes stays null
	 * when "base" is unset. On OK the dialog's ids replace the whole property.
	 */
	private void addBaseObject(){
		String currentBaseObjectsString = (String) selectedCategory.getProperty("base");
		String[] currentBaseObjectsSplited = null;
		if(currentBaseObjectsString != null){
			currentBaseObjectsSplited = currentBaseObjectsString.split(",");
		}
		List<FoxNode> currentSelectedNodes = null;
		if(currentBaseObjectsSplited != null){
			currentSelectedNodes = new LinkedList<FoxNode>();
			for(String id : currentBaseObjectsSplited){
				if(id != null){
					FoxNode nodeById = foxService.getFoxNodeById(id);
					if(nodeById != null){
						currentSelectedNodes.add(nodeById);
					}
				}
			}
		}
		
		AddBaseObjectDlg baseObjectDlg = new AddBaseObjectDlg(Display.getCurrent().getActiveShell(), currentSelectedNodes, foxService, getPartNode());
		if(baseObjectDlg.open() == Dialog.OK){
			updateBaseObjects(selectedCategory, baseObjectDlg.getSelectedNodeIds());
		}
	}
		
	/**
	 * Joins the ids with commas, so ["a","b"] gives "a,b"; a null or empty list sends "all"
	 * instead.
	 */
	private void updateIncludeTypes(FoxNode categoryNode, List<String> includeTypes){
		if (includeTypes != null && includeTypes.size() != 0) {
			String fullIncludeProperty = "";
			int index = 0;
			for(String includeType : includeTypes){
				fullIncludeProperty += includeType;
				if(index+1 < includeTypes.size()){
					fullIncludeProperty += ",";
				}
				index++;
			}
			foxService.sendUpdateProperty("list", fullIncludeProperty, categoryNode.getId());
		}
		else{
			foxService.sendUpdateProperty("list", "all", categoryNode.getId());
		}
	}
	
	/**
	 * Joins the ids with commas; an empty list sends an empty string, which is shown as "all". A
	 * null category sends nothing.
	 */
	private void updateBaseObjects(FoxNode categoryNode, List<String> baseObjects){
		if(categoryNode != null){
			String fullBaseObjectProperty = "";
			int index = 0;
			for(String baseObject : baseObjects){
				fullBaseObjectProperty += baseObject;
				if(index+1 < baseObjects.size()){
					fullBaseObjectProperty += ",";
				}
				index++;
			}
			foxService.sendUpdateProperty("base", fullBaseObjectProperty, categoryNode.getId());
		}
	}
	
	/**
	 * Preselects the descriptors whose ids in "list" resolve; ids without a descriptor are left
	 * out. On OK the chosen descriptor ids replace the whole property, and an empty choice sends
	 * "all".
	 */
	private void addIncludeType(){	
		FoxNode node = selectedCategory;
		
		if(node != null && node.getDescId().equals("fox.visu.category")){		
			List<Object> objects = new LinkedList<Object>();
			Object property = node.getProperty("list");
			if(property != null && (property instanceof String)){
				String[] splited = ((String) property).split(",");
				if(splited != null && splited.length > 0){
					for(String splitString : splited){
						FoxNodeDesc desc = foxService.getFoxNodeDescById(splitString);
						if(desc != null){
							objects.add(desc);
						}
					}
				}
			}
		
			AddIncludeObjectTypesDlg includeObjectDlg = new AddIncludeObjectTypesDlg(Display.getCurrent().getActiveShell(), foxService, objects);
			
			if(includeObjectDlg.open() == Dialog.OK){
				List<FoxNodeDesc> descs = new LinkedList<FoxNodeDesc>();
				for(Object o : includeObjectDlg.getSelection()){			
					if(o instanceof FoxNodeDesc){
						descs.add((FoxNodeDesc) o);
					}			
				}
				
				String fullString = "";
				
				int i = 0;
				for(FoxNodeDesc desc : descs){
					if(i > 0){
						fullString += ",";
					}
					fullString += desc.getId();
					i++;
				}
				
				foxService.sendUpdateProperty("list", fullString.isEmpty() ? "all" : fullString, node.getId());
			}
		}		
	}
	

	/**
	 * add page to selected FoxNode or visu
	 */
	private void addPage() {
		// With nothing selected the page goes under the part node; isPageCreateable applies the
		// same fallback, so only a visu or a page ever receives a new page.
		final FoxNode currentSelectedNode = getCurrentSelectedNode();
		if (isPageCreateable(currentSelectedNode)) {
			final AddNodeDlg addPageDialog = new AddNodeDlg(addPageButton.getShell(), "Page");
			if (addPageDialog.open() == Dialog.OK) {
				foxService.sendAddNode("fox.page", (currentSelectedNode != null ? currentSelectedNode.getId() : getPartNode().getId()), addPageDialog.getName(),
						addPageDialog.getDesc());
			}
		}
	}
	
	/**
	 * add category to the visu
	 */
	private void addCategory() {
		final AddNodeDlg addCategoryDialog = new AddNodeDlg(addCategoryButton.getShell(), Loc.get("category"));
		
		if (addCategoryDialog.open() == Dialog.OK) {
			// Every new category carries an "id" property taken from getNextFreeCategoryId.
			foxService.sendAddNode("fox.visu.category", (getPartNode().getId()), addCategoryDialog.getName(), addCategoryDialog.getDesc(), getCategoryProperties());
		}
				
	}
	
	/**
	 * Returns Map for the new Category
	 */
	private Map<String, String> getCategoryProperties(){
		Map<String, String> categoryProperties = new HashMap<String, String>();
		
		int nextCategoryId = getNextFreeCategoryId();		
		categoryProperties.put("id", nextCategoryId + "");
		
		return categoryProperties;
	}
	
	
	/**
	 * Searches for all categories and returns the next id
	 * @return int next new categoryId
	 */
	private int getNextFreeCategoryId(){
		// Returns one more than the highest numeric "id" among category children, skipping missing
		// or non-numeric ids. For example ids "0", "3" and "x" give 4. Children without any
		// category leave highestId at -1 and give 0, and a visu with no children also gives 0.
		if(getPartNode().getFoxNodes() != null && getPartNode().getFoxNodes().size() > 0){		
			int highestId = -1;		
			for(FoxNode children : getPartNode().getFoxNodes()){			
				if(children.getDescId().equals("fox.visu.category")){			
					Object categoryIdObject = children.getProperty("id");			
					if(categoryIdObject != null && (categoryIdObject instanceof String)){		
						try{
							int id = Integer.parseInt((String) categoryIdObject);
							if(id > highestId){
								highestId = id;
							}
						}
						catch(Exception e){}
					}
				}			
			}	
			return highestId + 1;
		}
		else{
			return 0;
		}

	}

	/**
	 * remove actual selected style from the visu
	 */
	private void removeStyle() {
		// Deletes the style at the combo's index; the nodeDeleted handler then rebuilds the combo.
		if (styles.size() > 0) {
			final FoxNode styleNode = styles.get(stylesCombo.getSelectionIndex());
			foxService.sendDeleteNode(styleNode.getId());
		}
	}

	/**
	 * add new style to the visu
	 */
	private void addStyle() {
		// The dialog gets the current styles; the new style's "key" property is its name.
		final AddNodeDlg addStyleDialog = new AddNodeDlg(stylesCombo.getShell(), styles, "Style");
		if (addStyleDialog.open() == Dialog.OK) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("key", addStyleDialog.getName());
			foxService.sendAddNode("fox.style", getPartNode().getId(), addStyleDialog.getName(), addStyleDialog.getDesc(), properties);
		}
	}

	/**
	 * remove actual selected property
	 */
	private void removeStyleProperty() {
		// Sends one delete for the first selected row. The key page equality check compares with
		// the selected node's own id, before a fox.ref.object is swapped for its refid. A category
		// then sets its parent as key page regardless of that check.
		if (stylePropertiesTableViewer != null && getCurrentSelectedNode() != null) {
			if (styles.size() > 0) {
				final FoxNode selNode = getCurrentSelectedNode();
				if (selNode != null) {

					final IStructuredSelection sel = (IStructuredSelection) stylePropertiesTableViewer.getSelection();
					if (sel.getFirstElement() != null && sel.getFirstElement() instanceof StyleProperty) {
						final StyleProperty sp = (StyleProperty) sel.getFirstElement();

						final FoxNode styleNode = styles.get(stylesCombo.getSelectionIndex());

						String keyPageId = null;
						String objectIds = selNode.getId();

						final FoxNode keyPage = getKeyPage(getCurrentSelected());
						if (keyPage != null) {
							keyPageId = keyPage.getId();
						}

						if (objectIds.equals(keyPageId)) {
							keyPageId = null;
						}


						if (selNode.getDescId().equals("fox.ref.object")) {
							objectIds = (String) selNode.getPropertyValues().get("refid");

						} else if (selNode.getDescId().equals("fox.visu.category")) {

							final FoxNode parent = selNode.getParent();
							keyPageId = parent.getId();
							objectIds = selNode.getId();

						}

						foxService.sendDeleteStyleProperty(styleNode.getId(), keyPageId, objectIds, sp.key);
					}
				}
			}
		}
	}

	/**
	 * add new property
	 */
	private void addStyleProperty() {
		// Collects the selected items of the active source and offers the "all pages" option when
		// a page is selected and "all objects" when a reference object is selected. It then sends
		// one sendAddStyleProperty per node in the map, all for the style chosen in the combo.
		boolean checkBoxForAllPages = false;
		boolean checkBoxForAllObjects = false;

		Object[] selection;

		if(!categorySelection){
			 selection = objectTreeViewer.getTree().getSelection();
		}
		else{
			selection = categoryTableViewer.getTable().getSelection();
		}
		
		Map<FoxNode, Item> selectionMap = new HashMap<FoxNode, Item>();

		// The map is keyed by node, so each node is sent at most once, and it keeps the item for
		// the key-page lookup below.
		for (Object item : selection) {
			FoxNode selectedNode = (FoxNode) ((Item) item).getData();
			selectionMap.put(selectedNode, (Item) item);
			if (selectedNode.getDescId().equals("fox.page")) {
				checkBoxForAllPages = true;
			}
			if (selectedNode.getDescId().equals("fox.ref.object")) {
				checkBoxForAllObjects = true;
			}

		}

		final AddStylePropertyDlg addStylePropDlg = new AddStylePropertyDlg(addStylePropertyButton.getShell(), checkBoxForAllPages, checkBoxForAllObjects);
		if (addStylePropDlg.open() == Dialog.OK) {
			if (stylePropertiesTableViewer != null && getCurrentSelectedNode() != null) {
				if (styles.size() > 0) {

					List<FoxNode> deletedFoxNodes = new LinkedList<FoxNode>();
					// With "all pages" chosen, selected reference objects are dropped from the
					// map; with "all objects", selected pages are dropped. The nodes that
					// getTreeItemsByDescId returns for the chosen kind are added next.
					if (addStylePropDlg.propertiesForAllPages() || addStylePropDlg.propertiesForAllObjects()) {
						for (FoxNode selectedNode : selectionMap.keySet()) {
							if (selectedNode.getDescId().equals("fox.ref.object") && addStylePropDlg.propertiesForAllPages()) {
								deletedFoxNodes.add(selectedNode);
							} else if (selectedNode.getDescId().equals("fox.page") && addStylePropDlg.propertiesForAllObjects()) {
								deletedFoxNodes.add(selectedNode);
							}

						}
					}

					for (FoxNode delFoxNode : deletedFoxNodes) {
						selectionMap.remove(delFoxNode);
					}

					if (addStylePropDlg.propertiesForAllPages()) {
						List<TreeItem> items = getTreeItemsByDescId("fox.page");
						for (TreeItem item : items) {
							FoxNode selectedNode = (FoxNode) item.getData();
							selectionMap.put(selectedNode, item);
						}
					}

					if (addStylePropDlg.propertiesForAllObjects()) {
						List<TreeItem> items = getTreeItemsByDescId("fox.ref.object");
						for (TreeItem item : items) {
							FoxNode selectedNode = (FoxNode) item.getData();
							selectionMap.put(selectedNode, item);
						}
					}

					for (FoxNode selectedNode : selectionMap.keySet()) {

						final FoxNode styleNode = styles.get(stylesCombo.getSelectionIndex());

						String keyPageId = null;
						String objectPageId = null;

						// Same target rules as the editing support: a reference object uses its
						// refid, a category its own id with its parent as key page, and any other
						// node its own id.
						if (selectedNode.getDescId().equals("fox.ref.object")) {
							objectPageId = (String) selectedNode.getPropertyValues().get("refid");
						} else if (selectedNode.getDescId().equals("fox.visu.category")) {
							final FoxNode parent = selectedNode.getParent();
							keyPageId = parent.getId();
							objectPageId = selectedNode.getId();
						} else {
							objectPageId = selectedNode.getId();
						}

						final Item item = selectionMap.get(selectedNode);

						// Only tree items can have a key page; category table items keep the
						// parent chosen above.
						FoxNode keyPage = null;
						if (item instanceof TreeItem) {
							keyPage = getKeyPage((TreeItem) item);
							if (keyPage != null) {
								keyPageId = keyPage.getId();
							}
						}

						if ((objectPageId != null || keyPageId != null) && objectPageId.equals(keyPageId)) {
							keyPageId = null;
						}

						foxService.sendAddStyleProperty(styleNode.getId(), keyPageId, objectPageId, addStylePropDlg.getKey(), addStylePropDlg.getValue());

					}

				}
			}
		}
	}

	/**
	 * A reference is renamed through its target; a reference without a refid does nothing.
	 */
	private void rename() {
		IStructuredSelection thisSelection = getCurrentSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof FoxNode) {
				FoxNode fn = (FoxNode) sel;

				if (fn.getDescId().equals("fox.ref.container") || fn.getDescId().equals("fox.ref.object")) {
					final String refId = (String) fn.getProperty("refid");
					if (refId != null) {
						fn = foxService.getFoxNodeById(refId);
					} else {
						fn = null;
					}
				}

				if (fn != null) {
					final RenameDlg dlg = new RenameDlg(objectTreeViewer.getTree().getShell(), fn);
					if (dlg.open() == Dialog.OK) {
						foxService.sendRenameNode(fn.getId(), dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
	}

	/**
	 * Reveals the node, or a reference's target, in the main node tree through
	 * revealFoxNodeInTree; a reference without a refid does nothing.
	 */
	private void jump() {
		IStructuredSelection thisSelection = getCurrentSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof FoxNode) {
				FoxNode fn = (FoxNode) sel;

				if (fn.getDescId().equals("fox.ref.container") || fn.getDescId().equals("fox.ref.object")) {
					final String refId = (String) fn.getProperty("refid");
					if (refId != null) {
						fn = foxService.getFoxNodeById(refId);
					} else {
						fn = null;
					}
				}

				if (fn != null) {
					foxService.revealFoxNodeInTree(fn.getId());
				}

			}
		}
	}

	private Action getRenameAction() {
		Action renameAction = new Action() {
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

	private Action getJumpAction() {
		Action jumpAction = new Action() {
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
	 * Sends a delete for each node that isDeleteAble accepts.
	 */
	private void deleteNodes(List<FoxNode> nodes) {
		for (FoxNode node : nodes) {
			if (isDeleteAble(node)) {
				foxService.sendDeleteNode(node.getId());
			}
		}
	}

	/**
	 * With null, the whole part is scanned for references whose target no longer resolves. With an
	 * id, only references pointing at that id are collected. For example, after nodeDeleted for X,
	 * every reference with refid X is deleted.
	 */
	private void clean(String deleteNodeId) {
		List<FoxNode> nodes = new LinkedList<FoxNode>();

		if (deleteNodeId == null) {
			deleteNeedlessNodes(getPartNode(), nodes);
		} else {
			deleteNeedlessNodes(getPartNode(), deleteNodeId, nodes);
		}
		deleteNodes(nodes);
	}

	/**
	 * The entry is visible only when the selected node's descriptor has the container flag or the
	 * node is a ref container. Running it sends a "disppage" command to the part node with the
	 * selected node id and the key page id as "refid". No key page means nothing is sent. Run
	 * reads the tree directly, so while the category table is the source the tree selection is
	 * empty and nothing is sent.
	 */
	private Action getSendDisplayPageEvent() {
		Action action = new MyAction() {

			@Override
			public boolean isVisible() {
				FoxNode curSel = getCurrentSelectedNode();
				if (curSel != null) {
					FoxNodeDesc nd = foxService.getFoxNodeDescById(curSel.getDescId());
					// flag 4 marks key pages
					if ((nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0 || "fox.ref.container".equals(curSel.getDescId())) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				TreeItem curSelItem = getCurrentSelected();
				FoxNode keyPage = getKeyPage(curSelItem);
				if (curSelItem != null) {
					Object sel = curSelItem.getData();
					if (sel instanceof FoxNode) {
						FoxNode node = (FoxNode) sel;
						if (keyPage != null) {
							Map<String, String> subs = new HashMap<String, String>();
							subs.put("refid", keyPage.getId());
							foxService.sendCmd(new String[] { getPartNode().getId() }, "disppage", node.getId(), subs);
						}
					}
				}
			}
		};
		action.setText(Loc.get("send_display_page_event"));
		action.setImageDescriptor(ImageCreator.createIconDesc("ArrowSend.png"));
		return action;
	}

	/**
	 * A null parent means the part node.
	 */
	private boolean isPageCreateable(FoxNode parent) {
		if (parent == null) {
			parent = getPartNode();
		}
		if (!parent.getDescId().equals("fox.visu") && !parent.getDescId().equals("fox.page")) {
			return false;
		}
		return true;
	}

	/**
	 * find the next key page
	 * 
	 * @return page node
	 */
	public FoxNode getKeyPage(TreeItem item) {
		// Public entry point that starts the walk with no key page found yet.
		return internalGetKeyPage(item, null);
	}

	/**
	 * Walks up the tree items; a ref container is returned at once,
	 * otherwise the nearest key page found.
	 */
	private FoxNode internalGetKeyPage(TreeItem item, FoxNode nextFoundKeyPage) {
		// The starting item counts too. For example, for a chain of reference object, then page P
		// with the container flag, then root, P is remembered and the walk goes on to the root. A
		// ref container seen at any level is returned at once, even above a key page found lower
		// down.
		if (item != null) {
			FoxNode node = (FoxNode) item.getData();
			if (node != null) {
				if ("fox.ref.container".equals(node.getDescId())) {
					return node;	
				}
				if (nextFoundKeyPage == null) {
					final FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
					if ((nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0) {
						nextFoundKeyPage = node;
					}
				}
				return internalGetKeyPage(item.getParentItem(), nextFoundKeyPage);
			}
		}
		return nextFoundKeyPage;
	}

	/**
	 * update the combo of style list
	 */
	private void updateStyles() {
		// Keeps the chosen index if it is still in range and otherwise falls back to 0. For
		// example, with three styles and index 2 chosen, deleting one leaves two and selects the
		// first. A disposed combo skips everything.
		int currentSelectedIndex = 0;
		if (!stylesCombo.isDisposed()) {

			currentSelectedIndex = (stylesCombo.getSelectionIndex() == -1) ? 0 : stylesCombo.getSelectionIndex();
			if (currentSelectedIndex == -1) {
				currentSelectedIndex = 0;
			}

			// A new list is built so it stays aligned with the rebuilt combo items.
			styles = new LinkedList<FoxNode>();
			stylesCombo.removeAll();
			if (getPartNode().getFoxNodes() != null) {
				for (FoxNode children : getPartNode().getFoxNodes()) {
					if (children.getDescId().equals("fox.style")) {
						styles.add(children);
					}
				}
			}
			if (styles.size() > 0) {
				int index = 0;
				for (FoxNode styleNode : styles) {
					stylesCombo.add(styleNode.getName(), index);
					index++;
				}
				if (styles.size() > currentSelectedIndex) {
					stylesCombo.select(currentSelectedIndex);
				} else {
					stylesCombo.select(0);
				}
			}
			// With no styles the combo and the delete-style button are disabled.
			if (styles.size() == 0) {
				stylesCombo.setEnabled(false);
				removeStyleButton.setEnabled(false);
			} else {
				stylesCombo.setEnabled(true);
				removeStyleButton.setEnabled(true);
			}
		}
	}

	/**
	 * Binds the model with the UI controls
	 */
	@SuppressWarnings("unchecked")
	private void bindUI() {
		// Tree children come from each node's "foxNodes" bean list and labels from its observed
		// "name" property. The part node is expanded at start.
		IListProperty childrenProperty = new MultiListProperty(new IListProperty[] { BeanProperties.list("foxNodes") });
		contentProvider = new VisuTreeContentProvider(childrenProperty.listFactory(), null, foxService);
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(contentProvider.getKnownElements());
		IObservableMap[] maps = { nameMap };
		VisuTreeLabelProvider labelProvider = new VisuTreeLabelProvider(maps, foxService);
		objectTreeViewer.setContentProvider(contentProvider);
		objectTreeViewer.setLabelProvider(labelProvider);
		objectTreeViewer.addFilter(new VisuTreeFilter());
		objectTreeViewer.setInput(container);
		objectTreeViewer.setExpandedElements(new Object[] { getPartNode() });
	}

	/**
	 * Adds references to the passed nodes to the passed parent
	 */
	private void addNode(FoxNode parentNode, FoxNode[] nodes) {
		// Only pages and the visu accept references. Null nodes, references, visus, styles and
		// pages are skipped, as is a node already referenced directly under the parent. Nodes
		// whose descriptor has the container flag get a fox.ref.container named "RefC", and others
		// a fox.ref.object named "RefO"; both carry a refid pointing at the node.
		if (parentNode.getDescId().equals("fox.page") || parentNode.getDescId().equals("fox.visu")) {
			for (FoxNode node : nodes) {
				boolean isAlreadyAvailable = false;
				boolean isPossible = true;
				if (node == null || node.getDescId().equals("fox.ref.container") || node.getDescId().equals("fox.ref.object") || node.getDescId().equals("fox.visu")) {
					isPossible = false;
				}
				if (isPossible && parentNode.getFoxNodes() != null) {
					for (FoxNode children : parentNode.getFoxNodes()) {
						if (children.getDescId().equals("fox.ref.container") || children.getDescId().equals("fox.ref.object")) {
							String id = (String) children.getPropertyValues().get("refid");
							if (id.equals(node.getId())) {
								isAlreadyAvailable = true;
								break;
							}
						}
					}
				}
				if (isAlreadyAvailable || !isPossible || node.getDescId().equals("fox.style") || node.getDescId().equals("fox.page")) {
					continue;
				}
				FoxNodeDesc nodeDesc = foxService.getFoxNodeDescById(node.getDescId());
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("refid", node.getId());
				if ((nodeDesc.getFlags() & Common.FLAGNDESC_CONTAINER) > 0) {
					foxService.sendAddNode("fox.ref.container", parentNode.getId(), "RefC", "", properties);
				} else {
					foxService.sendAddNode("fox.ref.object", parentNode.getId(), "RefO", "", properties);
				}
			}
		}
	}

	/**
	 * checks if a node is deletable
	 * 
	 * @return true if the node is deletable
	 */
	private boolean isDeleteAble(FoxNode node) {
		// Pages, both kinds of reference and categories can be deleted; styles and every other
		// node cannot.
		if (node != null && (node.getDescId().equals("fox.ref.container") || node.getDescId().equals("fox.page") || node.getDescId().equals("fox.ref.object") || node.getDescId().equals("fox.visu.category"))) {
			return true;
		}
		return false;
	}
	
	private boolean isMoveAble(FoxNode node) {
		// Same as isDeleteAble minus categories, so up and down step over categories.
		if (node != null && (node.getDescId().equals("fox.ref.container") || node.getDescId().equals("fox.page") || node.getDescId().equals("fox.ref.object"))) {
			return true;
		}
		return false;
	}

	@Inject
	@Optional
	private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId) {
		// A deleted node may have been a style or a reference target, so the styles, references,
		// properties and categories are all refreshed.
		updateStyles();
		clean(nodeId);
		refreshPropertiesTable();
		categoryTableViewer.refresh();
		checkUpDownButtons();
	}

	@Inject
	@Optional
	private void getNotifiedNodesMoved(@UIEventTopic("nodesMoved") FoxNode movedNode) {
		if (lastSelection != null) {
			// The selection saved by up or down is restored before the refresh.
			objectTreeViewer.setSelection(lastSelection);
		}
		objectTreeViewer.refresh();
		checkUpDownButtons();
	}

	/**
	 * recursively collects the references whose target node no longer exists.
	 */
	private void deleteNeedlessNodes(FoxNode parentNode, List<FoxNode> nodes) {
		// Only non-reference children are descended into; references are treated as leaves.
		if (parentNode.getFoxNodes() != null) {
			for (FoxNode children : parentNode.getFoxNodes()) {
				if (children.getDescId().equals("fox.ref.object") || children.getDescId().equals("fox.ref.container")) {
					String refId = (String) children.getPropertyValues().get("refid");
					if (foxService.getFoxNodeById(refId) == null) {
						nodes.add(children);
					}
				} else {
					deleteNeedlessNodes(children, nodes);
				}
			}
		}
	}

	/**
	 * Same walk as the other overload, but it matches references whose refid equals the deleted id
	 * instead of ones that fail to resolve.
	 */
	private void deleteNeedlessNodes(FoxNode parentNode, String deletedNodeId, List<FoxNode> nodes) {
		if (parentNode.getFoxNodes() != null) {
			for (FoxNode children : parentNode.getFoxNodes()) {
				if (children.getDescId().equals("fox.ref.object") || children.getDescId().equals("fox.ref.container")) {
					String refId = (String) children.getPropertyValues().get("refid");
					if (refId.equals(deletedNodeId)) {
						nodes.add(children);
					}
				} else {
					deleteNeedlessNodes(children, deletedNodeId, nodes);
				}
			}
		}
	}

	@Inject
	@Optional
	private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") FoxNode newNode) {
		if (newNode != null) {
			// The style combo is rebuilt for a new style or any new direct child of the part; the
			// category table refreshes only for a new category.
			if (newNode.getDescId().equals("fox.style") || (newNode.getParent() != null && newNode.getParent().getId().equals(getPartNode().getId()))) {
				updateStyles();
			}
		}
		if (newNode != null && newNode.getDescId().equals("fox.visu.category")){
			categoryTableViewer.refresh();
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		// Only category renames need the category table redrawn; tree labels follow the observed
		// name.
		if (renamedNode.getDescId().equals("fox.visu.category")){
			categoryTableViewer.refresh();
		}
	}

	@Inject
	@Optional
	private void getNotifiedDescs(@UIEventTopic("updateProperty") FoxNode node) {
		// Style data lives in a style node's properties, so a change to the active style reloads
		// the table.
		FoxNode styleNode = getCurrentActiveStyle();

		if (styleNode != null && node.getId().equals(styleNode.getId())) {
			refreshPropertiesTable();
		}
		
		// For the category being edited, both tables refresh and the type combo follows the stored
		// type. The type may arrive as an Integer or a String; for example "3" selects the fourth
		// item.
		if(node.getDescId().equals("fox.visu.category") && selectedCategory != null && node.getId().equals(selectedCategory.getId()) ){
			includeTableViewer.refresh();
			baseObjectsTableViewer.refresh();
			
			checkIncludeTable();
			checkBaseObjectsTable();
			
			int type = 0;
			Object typeObject = selectedCategory.getProperty("type");
			if (typeObject != null) {
				if (typeObject instanceof Integer) {
					type = (Integer) typeObject;
				} else if (typeObject instanceof String) {
					type = Integer.parseInt((String) typeObject);
				}
			}
			
			if(categoryTypesCombo.getSelectionIndex() != type){
				categoryTypesCombo.select(type);
			}
		}
		
		
	}

	/**
	 * refresh the property table. use this method if you select a new tab or create a new property or remove a property etc.
	 */
	private void refreshPropertiesTable() {
		// Always starts by clearing the table to an empty container, so any path that finds no
		// style leaves it empty.
		FoxNode styleNode = getCurrentActiveStyle();

		stylePropertiesTableViewer.setInput(new StylePropertyContainer());

		FoxNode currentSelectedNode = getCurrentSelectedNode();
		if (currentSelectedNode != null) {
			
			// For a category this also loads the category tab: its type combo, its include table
			// and its base-objects table.
			if(currentSelectedNode.getDescId().equals("fox.visu.category")){
				int type = 0;
				Object typeObject = currentSelectedNode.getProperty("type");
				if (typeObject != null) {
					if (typeObject instanceof Integer) {
						type = (Integer) typeObject;
					} else if (typeObject instanceof String) {
						type = Integer.parseInt((String) typeObject);
					}
				}
				categoryTypesCombo.select(type);
				includeTableViewer.setInput(currentSelectedNode);
				baseObjectsTableViewer.setInput(currentSelectedNode);
				checkIncludeTable();
				checkBaseObjectsTable();
			}
			else{
				tabFolder.layout();
			}

			if (styleNode != null) {
				final String jsonData = (String) styleNode.getPropertyValues().get("data");
				// The active style's "data" property is JSON holding style pages keyed by id.
				StyleMap styleMap = StyleMap.createStyleMapFromJson(jsonData);
				TreeItem item = getCurrentSelected();

				FoxNode keyPage;
				// A category's key page is its parent. For other nodes, the key page found above
				// the tree item is used, or none if that page is the node itself.
				if(currentSelectedNode.getDescId().equals("fox.visu.category")){
					keyPage = currentSelectedNode.getParent();
				}
				else{
					keyPage = getKeyPage(item);
					if (keyPage != null && currentSelectedNode.getId().equals(keyPage.getId())) {
						keyPage = null;
					}
				}

				
				String currentSelectedId = currentSelectedNode.getId();
				if (currentSelectedNode.getDescId().equals("fox.ref.object")) {
					currentSelectedId = (String) currentSelectedNode.getPropertyValues().get("refid");
				}
				
				StylePage sp = null;
				Style style = null;
				
				// With a key page the object's style inside that page is read; without one, the
				// node's own page style. For example a reference object with refid T under key
				// page P reads getStylePage(P).getStyle(T).
				if (keyPage != null) {
					sp = styleMap.getStylePage(keyPage.getId());
					
					if (sp != null) {
						style = sp.getStyle(currentSelectedId);
					}
				} else {
					sp = styleMap.getStylePage(currentSelectedId);
					if (sp != null) {
						style = sp.getStyle();
					}
				}

				if (style != null) {
					StylePropertyContainer spc = new StylePropertyContainer();
					spc.styleProperties = new LinkedList<StyleProperty>();
					
					for (String key : style.getKeys()) {
						StyleProperty styleProperty = new StyleProperty();

						styleProperty.key = key;
						styleProperty.value = style.getProperty(key);
						spc.styleProperties.add(styleProperty);
					}

					stylePropertiesTableViewer.setInput(spc);
					if(style.getKeys().size() > 0){
						removeStylePropertyButton.setEnabled(true);
					}
					else{
						removeStylePropertyButton.setEnabled(false);
					}
				} else {
					removeStylePropertyButton.setEnabled(false);
				}
			}
		}
		// Adding a property needs only an existing style; this runs whether or not a node is
		// selected.
		if(styles.size() > 0){
			addStylePropertyButton.setEnabled(true);
		}
		else{
			addStylePropertyButton.setEnabled(false);
		}
	}
	
	private void checkIncludeTable(){
		Table includeTable = includeTableViewer.getTable();
		checkTableOfAll(includeTable);
	}
	
	private void checkBaseObjectsTable(){
		Table baseObjectsTable = baseObjectsTableViewer.getTable();
		checkTableOfAll(baseObjectsTable);
	}
	
	/**
	 * A table holding only the "all" row, or no rows, is disabled; any real entry enables it. For
	 * example ["all"] is disabled and ["a"] is enabled.
	 */
	private void checkTableOfAll(Table table){
		if(table.getItemCount() == 0){
			table.setEnabled(false);
		}
		else if(table.getItemCount() == 1){
			TableItem tableItem = table.getItem(0);
			if(tableItem.getData() instanceof String && ((String) tableItem.getData()).equals("all")){
				table.setEnabled(false);
			}
			else{
				table.setEnabled(true);	
			}
		}
		else{
			table.setEnabled(true);
		}
	}

	/**
	 * Returns the last entry of the tree widget's selection array, or null when nothing is
	 * selected.
	 */
	private TreeItem getCurrentSelected() {
		if (objectTreeViewer.getTree().getSelection().length > 0) {
			return objectTreeViewer.getTree().getSelection()[objectTreeViewer.getTree().getSelection().length - 1];
		} else {
			return null;
		}
	}

	private TableItem getCurrentSelectedCategory() {
		if (categoryTableViewer.getTable().getSelection().length > 0) {
			return categoryTableViewer.getTable().getSelection()[categoryTableViewer.getTable().getSelection().length - 1];
		} else {
			return null;
		}
	}
	
	/**
	 * Reads whichever source categorySelection marks as active; returns null when that source has
	 * no selection.
	 */
	private FoxNode getCurrentSelectedNode(){
		if(categorySelection){
			TableItem curSelItem = getCurrentSelectedCategory();
			if (curSelItem == null) {
				return null;
			} else {
				return (FoxNode) curSelItem.getData();
			}
		}
		else{
			final TreeItem curSelItem = getCurrentSelected();
			if (curSelItem == null) {
				return null;
			} else {
				return (FoxNode) curSelItem.getData();
			}
		}
	}
	
	
	/**
	 * Always reads the tree, whatever categorySelection says; used only for the tree delete
	 * button.
	 */
	private List<FoxNode> getCurrentSelectedNodes() {
		List<FoxNode> selectedNodes = new LinkedList<FoxNode>();
		final IStructuredSelection sel = (IStructuredSelection) objectTreeViewer.getSelection();
		if (sel.getFirstElement() != null) {
			for (Object object : sel.toList()) {
				if(object instanceof FoxNode){
					selectedNodes.add((FoxNode) object);
				}
			}
		}
		return selectedNodes;
	}

	private IStructuredSelection getCurrentSelection() {
		if(categorySelection){
			return (IStructuredSelection) categoryTableViewer.getSelection();
		}
		else{
			return (IStructuredSelection) objectTreeViewer.getSelection();
		}
	}

	/**
	 * Relies on updateStyles having selected an item whenever styles is non-empty.
	 */
	private FoxNode getCurrentActiveStyle() {
		if (styles.size() > 0) {
			return styles.get(stylesCombo.getSelectionIndex());
		}
		return null;
	}

	@Override
	@PreDestroy
	public void dispose() {
	}

	@Override
	@Focus
	public void setFocus() {
		// Focus goes to the tree, so the shortcuts registered on it work at once.
		objectTreeViewer.getTree().setFocus();
	}
}
