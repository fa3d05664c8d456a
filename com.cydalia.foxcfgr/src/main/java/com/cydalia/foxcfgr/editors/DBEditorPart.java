/*
 * Builds and drives a three-tab Eclipse e4 editor for a database logging node: which node types
 * and single nodes are logged with which input and output events, price tables linked to logged
 * events, and read-only storage diagnostics. Logging choices live in dbLoggerData, read from the
 * node's "config" property at startup and written back as JSON on save. Price tables and
 * diagnostics come from node outputs ("pricetable", "diag") reloaded on updateVals events, and
 * price edits are sent to the node at once as commands. createControls must run first, since every
 * viewer and listener reads the model fields it fills.
 */
package com.cydalia.foxcfgr.editors;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.editors.charts.StructViewerFilter;
import com.cydalia.foxcfgr.editors.database.DatabaseConfigStruct;
import com.cydalia.foxcfgr.editors.db.DBLoggerCategory;
import com.cydalia.foxcfgr.editors.db.DBLoggerData;
import com.cydalia.foxcfgr.editors.db.DBLoggerDataContainer;
import com.cydalia.foxcfgr.editors.db.DBLoggerEntry;
import com.cydalia.foxcfgr.editors.db.DBLoggerInputsOutputsContentProvider;
import com.cydalia.foxcfgr.editors.db.DBLoggerInputsOutputsLabelProvider;
import com.cydalia.foxcfgr.editors.db.DBLoggerNodeContentProvider;
import com.cydalia.foxcfgr.editors.db.DBLoggerNodeLabelProvider;
import com.cydalia.foxcfgr.editors.db.DBLoggerTypesContentProvider;
import com.cydalia.foxcfgr.editors.db.DBLoggerTypesFilter;
import com.cydalia.foxcfgr.editors.db.DBLoggerTypesLabelProvider;
import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.PTAddPriceDefDlg;
import com.cydalia.foxcfgr.editors.db.PTAddPriceListDlg;
import com.cydalia.foxcfgr.editors.db.PTAddPriceTableDlg;
import com.cydalia.foxcfgr.editors.db.PTContainer;
import com.cydalia.foxcfgr.editors.db.PTInDayTimeRange;
import com.cydalia.foxcfgr.editors.db.PTInWeekTimeDef;
import com.cydalia.foxcfgr.editors.db.PTPriceDef;
import com.cydalia.foxcfgr.editors.db.PTPriceList;
import com.cydalia.foxcfgr.editors.db.PTPriceTable;
import com.cydalia.foxcfgr.editors.db.Struct;
import com.cydalia.foxcfgr.editors.db.StructCore;
import com.cydalia.foxcfgr.editors.db.StructObj;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.viewers.ViewerFilter;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.slf4j.LoggerFactory;

public class DBEditorPart extends AbstractEditor {
	/**
	 * Per-instance logger; it only writes informational messages marking when pages are built and
	 * when data is read or created.
	 */
	Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
			
	// model
	private DBLoggerData dbLoggerData;
	/**
	 * Entry whose inputs and outputs currently fill the two check trees; set only by
	 * changeSelection. It is null while no type or node is selected, and then both trees have no
	 * input, so their check listeners have nothing to fire on.
	 */
	private DBLoggerEntry selectedEntry;
	/**
	 * Price tables last received from the node's "pricetable" output; emptied and refilled on each
	 * such update, and tables are never added to or removed from it locally. The assignment
	 * editor, the label providers and the parent lookups all search it.
	 */
	private PTContainer ptContainer;
	/**
	 * Database structure parsed from the "diag" output; replaced by a new object on each diag
	 * update and used as input by both the statistics tree and the price assignment tree.
	 */
	private DatabaseConfigStruct dbcs;
	// ui populated with data
	private CheckboxTreeViewer nodeTypesViewer;
	
	/**
	 * Table of single logged nodes (object entries), filled from dbLoggerData.getNodes() and
	 * extended by drag and drop.
	 */
	private TableViewer nodesViewer;
	/**
	 * Search field of the settings page; this is the control setFocus targets, not the diagnostic
	 * page's local search field of the same name.
	 */
	private Text searchTextField; 
	
	/**
	 * Check trees listing the selected entry's input and output events grouped by category; an
	 * event shows checked when selectedEntry holds it.
	 */
	private CheckboxTreeViewer inputsTableViewer;
	private CheckboxTreeViewer outputsTableViewer;
	
	/**
	 * Shared icon for core rows in both the statistics tree and the assignment tree, loaded once
	 * for the class.
	 */
	private static Image imgController = FoxService.getImage("fox.controller.png");
	
	/**
	 * Tree of cores, objects, events and nested structures taken from dbcs, filtered by the
	 * diagnostic page's search field.
	 */
	private TreeViewer statisticsTreeViewer;
	/**
	 * Read-only fields filled by setDiagnosticValues; each keeps its previous text while its value
	 * in dbcs is -1 or lower.
	 */
	private Text dbSizeText;
	private Text availableSpaceText;
	private Text spaceUsedInPercentText;
	private Text totalStorageSpaceText;
	
	/**
	 * The assignment tree links each event with a supported unit to a price table;
	 * priceTableViewer lists the tables and priceListViewer shows the selected table's price lists
	 * with their definitions below them.
	 */
	private TreeViewer priceAssignmentTreeViewer;
	private TableViewer priceTableViewer;
	private TreeViewer priceListViewer;
	/**
	 * Unit and currency of the selected price table; disabled until a table is selected, and
	 * changing either one resends that table to the node.
	 */
	private Combo unitCombo;
	private Combo currencyCombo;
	
	/**
	 * Buttons whose enabled state follows the selections in priceTableViewer and priceListViewer;
	 * see priceTableSelectionChange and the price list selection listener.
	 */
	private ImageButton deletePriceDefButton;
	private ImageButton addPriceListButton;
	private ImageButton addPriceDefButton;
	private ImageButton editPriceListButton;
	private ImageButton copyPriceListButton;
	private ImageButton deletePriceTableButton;
	private ImageButton exportPriceTableButton;
	
	/**
	 * Display names for the unit combo; index i here pairs with UNITS[i], so both arrays must keep
	 * the same length and order. Combo index 0 shows "kWh" and stores "W".
	 */
	private static final String[] UNITS_NAMES = new String[] {"kWh", "m³"};
	/**
	 * Unit strings as stored in a price table's unitDB and carried by events; an event is offered
	 * for price assignment only when its unit equals one of these exactly.
	 */
	private static final String[] UNITS = new String[] {"W", "m3/s"};
	/**
	 * Currency list behind the currency combo, in the same order as its items: EUR, USD and CHF at
	 * positions 0 to 2, then the other currencies the JVM knows. priceTableSelectionChange relies
	 * on this order to find the combo index of a table's currency code.
	 */
	private List<Currency> currencies;

	
	/**
	 * Id of the price table selected in priceTableViewer, or -1 for none; kept so
	 * readPriceModelFromJson can select the same table again after the list is rebuilt from a new
	 * update.
	 */
	private int lastSelectedTableId = -1;
	
	@PostConstruct
	/**
	 * Create the needed controls for this editor.
	 * @param parent
	 * @param part
	 */
	public void createControls(Composite parent, MPart part) {
		// Order matters here: the part node must be set before its properties and outputs are
		// read, dbLoggerData must be read before the settings page builds its viewers, dbcs must
		// exist before the diagnostic and assignment trees take it as input, and ptContainer must
		// exist before the assignment tree's label provider searches it.
		setMPart(part);
		// read the data from the json
		readDataFromJson();
		readEventConfigStructFromJson((String) getPartNode().getOutput("diag"));
		
		ptContainer = new PTContainer();
		
		parent.setLayout(new GridLayout());

		// create tab folders
		final TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Tabs are added below in the order settings, price tables, diagnostics, so selection
		// index 1 is the price tables tab, and entering it sends "readp" to this node. Nothing
		// waits for a reply: the price table list is filled only when an updateVals event for
		// "pricetable" arrives.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if (tabFolder.getSelectionIndex() == 1) {
					foxService.sendCmd(getPartNode().getId(), "readp");
				}
				super.widgetSelected(e);
			}
		});
		//create tabs
		createSettingsPage(tabFolder);
		createPriceTablesPage(tabFolder);
		createDiagnosticPage(tabFolder);
	}

	/**
	 * Create the settings page for this editor.
	 * @param tabFolder
	 */
	private void createSettingsPage(TabFolder tabFolder) {
		logger.info("Create settings page");
		TabItem logSettingsTabItem = new TabItem(tabFolder, SWT.NONE);
		logSettingsTabItem.setText(Loc.get("log_settings"));

		// Left side holds types and nodes, right side the event settings group; the weights are
		// set to 1:1 at the end of this method.
		final SashForm sashForm = new SashForm(tabFolder, SWT.NONE);
		logSettingsTabItem.setControl(sashForm);
		
		//create first container for the types and objects (left part)
		final Composite objsAndTypesContainer = new Composite(sashForm, SWT.NONE);
		objsAndTypesContainer.setLayout(new GridLayout());
		
		// types label
		Label typesLabel = new Label(objsAndTypesContainer, SWT.NONE);
		typesLabel.setText(Loc.get("types") + " : ");
		typesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		// create a filter for the types viewer
		final DBLoggerTypesFilter filter = new DBLoggerTypesFilter(foxService);
		// create search field
		searchTextField = new Text(objsAndTypesContainer, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		searchTextField.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		searchTextField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Each keystroke pushes the text into the types filter and refreshes; a non-empty
				// search expands everything so matches inside nested categories become visible,
				// while clearing the text collapses the tree to its top level again.
				filter.setSearchText(searchTextField.getText(), null, null);
				nodeTypesViewer.refresh();
				
				if (searchTextField.getText() != null && !searchTextField.getText().equals("")) {
					nodeTypesViewer.expandAll();
				} else {
					nodeTypesViewer.collapseAll();
				}
			}
		});
		
		// create tree with the node types
		nodeTypesViewer = new CheckboxTreeViewer(objsAndTypesContainer, SWT.BORDER | SWT.CHECK);
		nodeTypesViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		nodeTypesViewer.addFilter(filter);
		nodeTypesViewer.setUseHashlookup(true);
		// Check state is computed from the model on each refresh rather than kept in the widget: a
		// type entry is checked when dbLoggerData lists it, a category is checked when any entry
		// below it is listed and grayed when only some are.
		nodeTypesViewer.setCheckStateProvider(new ICheckStateProvider() {

			@Override
			public boolean isGrayed(Object element) {
				if (element instanceof DBLoggerCategory) {
					return isCategoryGrayed((DBLoggerCategory) element);
				} else {
					return false;
				}
			}

			@Override
			public boolean isChecked(Object element) {
				if (element instanceof DBLoggerCategory) {
					// Example: a category holding three types of which one is listed shows checked
					// and grayed; with all three listed it is checked and not grayed; with none
					// listed it is unchecked.
					return isCategoryChecked((DBLoggerCategory) element);
				} else if (element instanceof DBLoggerEntry) {
					if (dbLoggerData != null && dbLoggerData.getNodeTypes() != null &&
							dbLoggerData.getNodeTypes().contains(element)) {
						return true;
					}
				}
				return false;
			}
		});
		// Check changes update dbLoggerData first; the refresh afterwards asks the check state
		// provider again so parent categories pick up their new checked or grayed state.
		nodeTypesViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object element = event.getElement();
				if (element instanceof DBLoggerCategory) {
					// Checking a category adds or removes every type entry beneath it, including
					// those in nested categories.
					selectFromCategory((DBLoggerCategory) element, event.getChecked());
				} else if (element instanceof DBLoggerEntry) {
					DBLoggerEntry type = (DBLoggerEntry) element;
					if (event.getChecked()) {
						// Adding only when absent keeps the same type from being listed twice.
						if (dbLoggerData != null && dbLoggerData.getNodeTypes() != null &&
								!dbLoggerData.getNodeTypes().contains(type)) {
							dbLoggerData.addType(type);
						}
					} else {
						dbLoggerData.removeType(type.getId());
					}
				}
				// refresh on the tree viewer
				nodeTypesViewer.refresh();
				
				// Type choices reach the node only through save, so each change marks the part
				// dirty.
				setDirty(true);
			}
		});
		nodeTypesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				TreeSelection sel = (TreeSelection) event.getSelection();
				// Selecting a category or clearing the selection empties the input and output
				// trees; only a type entry fills them.
				if (sel.getFirstElement() == null || !(sel.getFirstElement() instanceof DBLoggerEntry)) {
					changeSelection(null);
				} else {
					DBLoggerEntry entry = (DBLoggerEntry) sel.getFirstElement();
					changeSelection(entry);
				}
			}
		});
		// create content provider and label provider
		nodeTypesViewer.setContentProvider(new DBLoggerTypesContentProvider());
		nodeTypesViewer.setLabelProvider(new DBLoggerTypesLabelProvider(foxService));
		// set the data
		DBLoggerDataContainer container = getDataConainer();
		nodeTypesViewer.setInput(container);
		nodeTypesViewer.expandAll();
		// spread all checked elements 
		if (dbLoggerData != null && dbLoggerData.getNodeTypes() != null) {
			nodeTypesViewer.setCheckedElements(dbLoggerData.getNodeTypes().toArray());
		}
		nodeTypesViewer.collapseAll();
		
		nodeTypesViewer.refresh();
		
		final Composite objsHeader = new Composite(objsAndTypesContainer, SWT.NONE);
		objsHeader.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		GridLayout objsHeaderGL = new GridLayout(2, false);
		objsHeaderGL.marginHeight = 0;
		objsHeaderGL.marginWidth = 0;
		objsHeader.setLayout(objsHeaderGL);
		// node label
		Label objsLabel = new Label(objsHeader, SWT.NONE);
		objsLabel.setText(Loc.get("objects") + " : ");
		objsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		// remove node button
		final ImageButton removeButton = new ImageButton(objsHeader, "Delete", Loc.get("delete"));
		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				removeNode();
				super.mouseDown(e);
			}
		});
		// Stays disabled until a row in nodesViewer is selected; the selection listener below
		// switches it.
		removeButton.setEnabled(false);
		
		// Multi-selection lets removeNode delete several nodes at once.
		nodesViewer = new TableViewer(objsAndTypesContainer, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		nodesViewer.getTable().setLinesVisible(true);
		nodesViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		nodesViewer.setContentProvider(new DBLoggerNodeContentProvider());
		DBLoggerNodeLabelProvider nodesLabelProvider = new DBLoggerNodeLabelProvider(foxService);
		nodesViewer.setLabelProvider(nodesLabelProvider);
		
		TableViewerColumn nameColumn = new TableViewerColumn(nodesViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);
		nameColumn.setLabelProvider(nodesLabelProvider);
		nodesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel.getFirstElement() == null) {
					changeSelection(null);
					removeButton.setEnabled(false);
				} else {
					// Every element in this table is a DBLoggerEntry, so the first selected
					// element is cast directly; its events then fill the right-hand trees.
					DBLoggerEntry entry = (DBLoggerEntry) sel.getFirstElement();
					changeSelection(entry);

					removeButton.setEnabled(true);
				}
			}
		});
		// The key listener is built over the nodes table with KeyListener.STANDARD_DELETE and
		// calls removeNode, the same action as the button.
		removeButton.setKeyListener(new KeyListener(new Control[] {nodesViewer.getTable()}, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				removeNode();
			}
		});
		
		// Drops carry plain text; the dragged data is read as node ids separated by semicolons.
		final Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};
		// validateDrop accepts any target and performDrop does nothing, so all handling happens in
		// drop itself.
		nodesViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(nodesViewer) {
			@Override
			public void drop(DropTargetEvent event) {
				super.drop(event);
				FoxNode[] nodes = null;
				if (event.data instanceof String) {
					String ids = (String) event.data;
					// Example: "n1;n2;zz" yields three lookups; an id the service does not know
					// gives a null slot, which the loop below skips.
					String[] idsArray = ids.split(";");
					nodes = new FoxNode[idsArray.length];
					int index = 0;
					for (String id : idsArray) {
						nodes[index] = foxService.getFoxNodeById(id);			
						index++;
					}
				}
				if (nodes != null && nodes.length > 0) {
					for (FoxNode node : nodes) {
						if (node == null) {
							continue;
						}
						// Dropped nodes become object entries (true) keyed by node id, preset with
						// the node description's input and output events whose flags include bit
						// value 32, the same rule getDataConainer uses for new type entries.
						DBLoggerEntry entry = new DBLoggerEntry(true, node.getId());
						//add events which are automatically saved.
						
						FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
						if (desc != null) {
							if (desc.getInDescs() != null) {
								for (FoxEventDesc ed : desc.getInDescs()) {
									if ((ed.getFlags() & 32) > 0) {
										entry.addInEvent(ed);
									}
								}
							}
							if (desc.getOutDescs() != null) {
								for (FoxEventDesc ed : desc.getOutDescs()) {
									if ((ed.getFlags() & 32) > 0) {
										entry.addOutEvent(ed);
									}
								}
							}
						}
						dbLoggerData.addNode(entry);
					}
					// The viewer is reset with the full node list so new rows appear; the part
					// turns dirty because nodes are saved only through save.
					nodesViewer.setInput(dbLoggerData.getNodes());
					setDirty(true);
				}
			}
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}
			@Override
			public boolean performDrop(Object data) {			
				return true;
			}
		});
		
		// Shows the nodes read from the saved config when the page opens.
		nodesViewer.setInput(dbLoggerData.getNodes());
		
		// create second container to set the inputs/outputs from the objects
		final Group settingsGroup = new Group(sashForm, SWT.NONE);
		settingsGroup.setText(Loc.get("settings"));
		settingsGroup.setLayout(new GridLayout());
		
		// label
		Label inputLabel = new Label(settingsGroup, SWT.NONE);
		inputLabel.setText(Loc.get("inputs")+ " : ");
		inputLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// input table
		inputsTableViewer = new CheckboxTreeViewer(new Tree(settingsGroup, SWT.BORDER | SWT.CHECK));
		inputsTableViewer.getTree().setLinesVisible(true);
		inputsTableViewer.getTree().setHeaderVisible(true);
		inputsTableViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		inputsTableViewer.setContentProvider(new DBLoggerInputsOutputsContentProvider());
		inputsTableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// A single event check adds or removes that event among the selected entry's
				// inputs.
				if (event.getElement() instanceof FoxEventDesc) {
					if (event.getChecked()) {
						selectedEntry.addInEvent((FoxEventDesc) event.getElement());
					} else {
						selectedEntry.removeInEvent((FoxEventDesc) event.getElement());
					}
				} else if (event.getElement() instanceof DBLoggerCategory) {
					// Checking a category applies to each event directly inside it, updating both
					// the entry and the viewer's check mark for that event.
					DBLoggerCategory cat = (DBLoggerCategory) event.getElement();
					for (Object o : cat.getObjects()) {
						if (o instanceof FoxEventDesc) {
							FoxEventDesc desc = (FoxEventDesc) o;
							if (event.getChecked()) {
								selectedEntry.addInEvent(desc);
								inputsTableViewer.setChecked(desc, true);
							} else {
								selectedEntry.removeInEvent(desc);
								inputsTableViewer.setChecked(desc, false);
							}
						}
					}
				}
				UIUtils.updateCheckTreeViewer(inputsTableViewer);
				// Event choices are saved with the config, so every change marks the part dirty.
				setDirty(true);
			}
		});

		CellLabelProvider inputLP = new DBLoggerInputsOutputsLabelProvider(foxService);
		inputsTableViewer.setLabelProvider(inputLP);
		addInputsOutputsColumns(inputsTableViewer, inputLP);
		UIUtils.updateCheckTreeViewer(inputsTableViewer);
		
		// label for outputs
		Label outputsLabel = new Label(settingsGroup, SWT.NONE);
		outputsLabel.setText(Loc.get("outputs")+ " : ");
		outputsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		//outputs table
		outputsTableViewer = new CheckboxTreeViewer(new Tree(settingsGroup, SWT.BORDER | SWT.CHECK));
		outputsTableViewer.getTree().setLinesVisible(true);
		outputsTableViewer.getTree().setHeaderVisible(true);
		outputsTableViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		outputsTableViewer.setContentProvider(new DBLoggerInputsOutputsContentProvider());
		outputsTableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Same as the inputs listener, but writes the selected entry's output events.
				if (event.getElement() instanceof FoxEventDesc) {
					if (event.getChecked()) {
						selectedEntry.addOutEvent((FoxEventDesc) event.getElement());
					} else {
						selectedEntry.removeOutEvent((FoxEventDesc) event.getElement());
					}
				} else if (event.getElement() instanceof DBLoggerCategory) {
					DBLoggerCategory cat = (DBLoggerCategory) event.getElement();
					for (Object o : cat.getObjects()) {
						if (o instanceof FoxEventDesc) {
							FoxEventDesc desc = (FoxEventDesc) o;
							if (event.getChecked()) {
								selectedEntry.addOutEvent(desc);
								outputsTableViewer.setChecked(desc, true);
							} else {
								selectedEntry.removeOutEvent(desc);
								outputsTableViewer.setChecked(desc, false);
							}
						}
					}
				}
				UIUtils.updateCheckTreeViewer(outputsTableViewer);
				setDirty(true);
			}
		});
		
		CellLabelProvider outputLP = new DBLoggerInputsOutputsLabelProvider(foxService);
		outputsTableViewer.setLabelProvider(outputLP);
		addInputsOutputsColumns(outputsTableViewer, outputLP);
		UIUtils.updateCheckTreeViewer(outputsTableViewer);
		// set the weight for the two sash form parts
		sashForm.setWeights(new int[] {1, 1});
	}
	
	/**
	 * Select all entries of the given data logger category.
	 * @param category the category with the entries
	 * @param select state if the entries should be selected or not
	 */
	private void selectFromCategory(DBLoggerCategory category, boolean select) {
		// Walks the category depth first, calling itself for nested categories, so a check on a
		// top category reaches types at any depth; removal goes by type id. A null category or
		// null object list ends that branch quietly.
		if (category == null || category.getObjects() == null) {
			return;
		}
		// go through all elements and select them
		for (Object object : category.getObjects()) {
			if (object instanceof DBLoggerCategory) {
				selectFromCategory((DBLoggerCategory) object, select);
			} else if (object instanceof DBLoggerEntry) {
				DBLoggerEntry entry = (DBLoggerEntry) object;
				if (select) {
					if (dbLoggerData != null && dbLoggerData.getNodeTypes() != null &&
							!dbLoggerData.getNodeTypes().contains(entry)) {
						dbLoggerData.addType(entry);
					}
				} else {
					dbLoggerData.removeType(entry.getId());
				}
			}
		}
	}
	
	/**
	 * Returns if the category as grayed.
	 * @param category
	 * @return
	 */
	private boolean isCategoryGrayed(DBLoggerCategory category) {
		// check if category is checked and if all entries of the category are checked.
		if (isCategoryChecked(category)) {
			// Grayed means partly selected: the category has at least one listed entry
			// (isCategoryChecked) and at least one unlisted one. The whole subtree is collected,
			// so entries in nested categories count too.
			List<DBLoggerEntry> entries = getAllEntriesFromCategory(category);
			for (DBLoggerEntry entry : entries) {
				if (!(dbLoggerData != null && dbLoggerData.getNodeTypes() != null &&
						dbLoggerData.getNodeTypes().contains(entry))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns if the category is checked.
	 * @param category
	 * @return
	 */
	private boolean isCategoryChecked(DBLoggerCategory category) {
		// Returns true at the first listed entry found anywhere in the subtree; an empty category
		// is never checked.
		List<DBLoggerEntry> entries = getAllEntriesFromCategory(category);
		for (DBLoggerEntry entry : entries) {
			if (dbLoggerData != null && dbLoggerData.getNodeTypes() != null &&
					dbLoggerData.getNodeTypes().contains(entry)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns all entries of a category and the sub categories.
	 * @param category the category with the entries
	 * @return the list of the entries of the category and the sub categories.
	 */
	private List<DBLoggerEntry> getAllEntriesFromCategory(DBLoggerCategory category) {
		// Filled in depth-first order by fillEntriesFromCategory.
		List<DBLoggerEntry> allEntriesFromCategory = new LinkedList<DBLoggerEntry>();
		fillEntriesFromCategory(category, allEntriesFromCategory);
		return allEntriesFromCategory;
	}
	
	/**
	 * Fills the given list of entries with the entries of the category and its subcategories.
	 * @param category the category
	 * @param entries the list of entries
	 */
	private void fillEntriesFromCategory(DBLoggerCategory category, List<DBLoggerEntry> entries) {
		// Null categories, null object lists and null members are skipped, so a partly filled tree
		// still yields the entries it has.
		if (category == null || category.getObjects() == null) {
			return;
		}
		// go through all elements and collect the entries
		for (Object object : category.getObjects()) {
			if (object != null) {
				if (object instanceof DBLoggerCategory) {
					fillEntriesFromCategory((DBLoggerCategory) object, entries);
				} else if (object instanceof DBLoggerEntry) {
					entries.add((DBLoggerEntry) object);
				}
			}
		}
	}
	
	/**
	 * Create the diagnostic page of this editor.
	 * @param tabFolder
	 */
	private void createDiagnosticPage(TabFolder tabFolder) {
		logger.info("Create diagnostic page");
		TabItem diagnosticsTabItem = new TabItem(tabFolder, SWT.NONE);
		diagnosticsTabItem.setText(Loc.get("diagnostics"));
		// create a main container which include all data
		final Composite container = new Composite(tabFolder, SWT.NONE);
		container.setLayout(new GridLayout());
		diagnosticsTabItem.setControl(container);
		
		// create composite which includes all values from the database
		Composite statisticContainer = new Composite(container, SWT.NONE);
		statisticContainer.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// Two-column grid pairing each label with its read-only value field.
		statisticContainer.setLayout(new GridLayout(2, false));
		// database size
		Label dbSizeLabel = new Label(statisticContainer, SWT.NONE);
		dbSizeLabel.setText(Loc.get("db_size") + " : ");
		dbSizeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		dbSizeText = new Text(statisticContainer, SWT.READ_ONLY | SWT.BORDER);
		dbSizeText.setText("");
		dbSizeText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// space available for database size
		Label availableSpaceLabel = new Label(statisticContainer, SWT.NONE);
		availableSpaceLabel.setText(Loc.get("available_space_for_db") + " : ");
		availableSpaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		availableSpaceText = new Text(statisticContainer, SWT.READ_ONLY | SWT.BORDER);
		availableSpaceText.setText("");
		availableSpaceText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// used space of the database in percent
		Label spaceUsedInPercentLabel = new Label(statisticContainer, SWT.NONE);
		spaceUsedInPercentLabel.setText(Loc.get("space_used_in_percent") + " : ");
		spaceUsedInPercentLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		spaceUsedInPercentText = new Text(statisticContainer, SWT.READ_ONLY | SWT.BORDER);
		spaceUsedInPercentText.setText("");
		spaceUsedInPercentText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// total storage space of the database
		Label totalStorageSpaceLabel = new Label(statisticContainer, SWT.NONE);
		totalStorageSpaceLabel.setText(Loc.get("total_storage_space_for_raw_data") + " : ");
		totalStorageSpaceLabel.setToolTipText(Loc.get("total_storage_space_for_raw_data_info"));
		totalStorageSpaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		totalStorageSpaceText = new Text(statisticContainer, SWT.READ_ONLY | SWT.BORDER);
		totalStorageSpaceText.setText("");
		totalStorageSpaceText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		
		// create the header for the statistics.
		Composite tableHeader = new Composite(container, SWT.NONE);
		tableHeader.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		GridLayout tableHeaderGL = new GridLayout(2, false);
		tableHeaderGL.marginWidth = 0;
		tableHeaderGL.marginHeight = 0;
		tableHeader.setLayout(tableHeaderGL);
		// statistics label
		Label statisticsLabel = new Label(tableHeader, SWT.NONE);
		statisticsLabel.setText(Loc.get("db_statistics") + " : ");
		statisticsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		// refresh button which refreshes the statistics
		ImageButton refreshButton = new ImageButton(tableHeader, "Refresh", Loc.get("refresh"));
		refreshButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Refresh sends "diag" to the node; the fields and tree change later, when
				// getNotifiedValues receives the matching updateVals event.
				foxService.sendCmd(getPartNode().getId(), "diag");
				super.mouseDown(e);
			}
		});
		
		// create a search text field
		final Text searchTextField = new Text(container, SWT.BORDER);
		// This local field shadows the class field of the same name and filters only the
		// statistics tree.
		searchTextField.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
		// create a viewer filter for the given data
		final StructViewerFilter filter = new StructViewerFilter();
		searchTextField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The refresh reapplies the filter and expandAll makes matching descendants
				// visible.
				filter.setSearchText(searchTextField.getText());
				statisticsTreeViewer.refresh();
				statisticsTreeViewer.expandAll();
			}
		});
		
		// statistics presented in a tree
		statisticsTreeViewer = new TreeViewer(container);
		statisticsTreeViewer.getTree().setHeaderVisible(true);
		statisticsTreeViewer.getTree().setLinesVisible(true);
		statisticsTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		// add filter property
		statisticsTreeViewer.setFilters(new ViewerFilter[] {filter});
		// create viewer columns
		// name
		TreeViewerColumn nameColumn = new TreeViewerColumn(statisticsTreeViewer, SWT.NONE);
		// Column order defines the indexes used by the label provider below: 0 name, 1 id, 2
		// object type, 3 rows, 4 first entry, 5 last entry.
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(250);
		// id
		TreeViewerColumn idColumn = new TreeViewerColumn(statisticsTreeViewer, SWT.NONE);
		idColumn.getColumn().setText(Loc.get("id"));
		idColumn.getColumn().setWidth(100);
		// object type
		TreeViewerColumn typeColumn = new TreeViewerColumn(statisticsTreeViewer, SWT.NONE);
		typeColumn.getColumn().setText(Loc.get("object_type"));
		typeColumn.getColumn().setWidth(150);
		// rows
		TreeViewerColumn rowsColumn = new TreeViewerColumn(statisticsTreeViewer, SWT.NONE);
		rowsColumn.getColumn().setText(Loc.get("rows"));
		rowsColumn.getColumn().setWidth(80);
		// first entry
		TreeViewerColumn firstEntryColumn = new TreeViewerColumn(statisticsTreeViewer, SWT.NONE);
		firstEntryColumn.getColumn().setText(Loc.get("first_entry"));
		firstEntryColumn.getColumn().setWidth(80);
		// last entry
		TreeViewerColumn lastEntryColumn = new TreeViewerColumn(statisticsTreeViewer, SWT.NONE);
		lastEntryColumn.getColumn().setText(Loc.get("last_entry"));
		lastEntryColumn.getColumn().setWidth(80);	
		
		// set the content and label provider
		statisticsTreeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Top level rows are the cores of the database structure; any other input yields
				// no elements.
				if (inputElement instanceof DatabaseConfigStruct) {
					DatabaseConfigStruct ecs = (DatabaseConfigStruct) inputElement;
					return ecs.getCores().toArray();
				}
				return null;
			}
			public Object[] getChildren(Object parentElement) {
				// Children of an object come in a fixed order: its input events, then its output
				// events, then its nested structures.
				if (parentElement instanceof StructObj) {
					List<Object> eventDescsAndStructures = new LinkedList<Object>();
					StructObj obj = (StructObj) parentElement;
					if (obj.getInEvents() != null) {
						for (EventDesc inDesc : obj.getInEvents()) {
							eventDescsAndStructures.add(inDesc);
						}
					}
					if (obj.getOutEvents() != null) {
						for (EventDesc outDesc : obj.getOutEvents()) {
							eventDescsAndStructures.add(outDesc);
						}
					}
					if (obj.getStructs() != null) {
						for (Struct s : obj.getStructs()) {
							eventDescsAndStructures.add(s);
						}
					}
					return eventDescsAndStructures.toArray();
				} else if (parentElement instanceof Struct) {
					// Plain structures list only their nested structures.
					Struct s = (Struct) parentElement;
					if (s.getStructs() != null) {
						return s.getStructs().toArray();
					}
				}
				return null;
			}
			@Override
			public Object getParent(Object element) {
				return null;
			}
			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof StructObj) {
					StructObj obj = (StructObj) element;
					// Must agree with getChildren: an object has children when it has any
					// structures, output events or input events.
					if ((obj.getStructs() != null && obj.getStructs().size() > 0) ||
							(obj.getOutEvents() != null && obj.getOutEvents().size() > 0) ||
							(obj.getInEvents() != null && obj.getInEvents().size() > 0)) {
						return true;
					}
				} else if (element instanceof Struct) {
					Struct s = (Struct) element;
					if (s.getStructs() != null && !s.getStructs().isEmpty()) {
						return true;
					}
				}
				return false;
			}
		});
		// set the label provider
		statisticsTreeViewer.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				// Object rows show the name with its node description's icon, then id and type;
				// the rows and date columns stay empty.
				if (cell.getElement() instanceof StructObj) {
					StructObj obj = (StructObj) cell.getElement();		
					if (cell.getColumnIndex() == 0) {
						cell.setText(obj.getName());
						FoxNodeDesc fnd = foxService.getFoxNodeDescById(obj.getType());
						if (fnd != null) {
							cell.setImage(fnd.getIcon());
						} else {
							cell.setImage(null);
						}
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(obj.getId());
						cell.setImage(null);
					} else if (cell.getColumnIndex() == 2) {
						cell.setText(obj.getType());
						cell.setImage(null);
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				} else if (cell.getElement() instanceof EventDesc) {
					EventDesc ed = (EventDesc) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						String unitText = "";
						String fullName = null;
						// The long name is looked up in the parent object's node description,
						// among its output or input descriptions according to the event's
						// direction, matching by key; the labelled break leaves both loops at the
						// first match.
						FoxNodeDesc fnd = foxService.getFoxNodeDescById(ed.getParent().getType());
						outer: if (fnd != null) {
							if (ed.isDirOut() && fnd.getOutDescs() != null) {
								for (FoxEventDesc fod : fnd.getOutDescs()) {
									if (fod.getKey().equals(ed.getKey())) {
										fullName = fod.getName();
										break outer;
									}
								}
							} else if (!ed.isDirOut() && fnd.getInDescs() != null) {
								for (FoxEventDesc fid : fnd.getInDescs()) {
									if (fid.getKey().equals(ed.getKey())) {
										fullName = fid.getName();
										break outer;
									}
								}
							}
						}
						if (ed.getUnit() != null && !ed.getUnit().trim().equals("")) {
							unitText = " (" + ed.getUnit() + ")";
						}
						if (fullName != null && !fullName.trim().equals("")) {
							fullName = " [" + fullName + "]";
						} else {
							fullName = "";
						}
						// Example: key "p", description name "Power" and unit "W" give "p [Power]
						// (W)"; without a name or unit the bracketed parts are left out.
						cell.setText(ed.getKey() + fullName + unitText);
						cell.setImage(FoxService.getImageByTypeAndInOut(ed.getType(), ed.isDirOut(), cell.getControl().getDisplay()));
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(ed.getEid() + "");
						cell.setImage(null);
					} else if (cell.getColumnIndex() == 3) {
						cell.setText(ed.getRows() + "");
						cell.setImage(null);
					} else if (cell.getColumnIndex() == 4) {
						// A timestamp of 0 means no entry and shows as empty; any other value is
						// formatted as day.month.year. The last entry column below follows the
						// same rule.
						if (ed.getFrom() == 0) {
							cell.setText("");
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
							cell.setText(sdf.format(ed.getFrom()));
						}
						cell.setImage(null);
					} else if (cell.getColumnIndex() == 5) {
						if (ed.getTo() == 0) {
							cell.setText("");
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
							cell.setText(sdf.format(ed.getTo()));
						}
						cell.setImage(null);
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				} else if (cell.getElement() instanceof StructCore)  {
					StructCore core = (StructCore) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						String name = core.getName();
						// The core the user is logged into gets the localized "this core" suffix;
						// other cores get their id and host in parentheses. Example: a core named
						// "Main" with id "c2" on host "h1" reads "Main (c2) (h1)"; with no name it
						// reads "c2 (h1)".
						if (core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId())) {
							if (name != null && !name.isEmpty()) {
								name += " " + Loc.get("this_core");
							} else {
								name = Loc.get("this_core");
							}
						} else {
							if (name != null && !name.isEmpty()) {
								name += " (" + core.getId() + ")";
							} else {
								name = core.getId();
							}
							name += " (" + core.getHost() + ")";
						}
						cell.setText(name);
						cell.setImage(imgController);
					}
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			}
		});
		// set the values of the diagnostics
		setDiagnosticValues();
	}

	/**
	 * Builds the price tables tab with two sub tabs: an assignment tree linking events to price
	 * tables, and a settings sash with the list of tables on the left and the selected table's
	 * price lists and definitions on the right. Local price state is replaced whenever the next
	 * pricetable update is read.
	 */
	private void createPriceTablesPage(TabFolder tabFolder) {
		logger.info("Create price tables page");
		
		// create the tab item and put everything into a new folder
		TabItem priceTableTabItem = new TabItem(tabFolder, SWT.NONE);
		priceTableTabItem.setText(Loc.get("price_tables"));
		// create new tab folder for subpages
		TabFolder priceTableTabFolder = new TabFolder(tabFolder, SWT.NONE);
		priceTableTabItem.setControl(priceTableTabFolder);
	
		TabItem assignmentTabItem = new TabItem(priceTableTabFolder, SWT.NONE);
		assignmentTabItem.setText(Loc.get("assignment"));
		Composite priceAssignmentContainer = new Composite(priceTableTabFolder, SWT.NONE);
		priceAssignmentContainer.setLayout(new GridLayout(1, false));
		assignmentTabItem.setControl(priceAssignmentContainer);
		// create tree viewer for the assignment
		priceAssignmentTreeViewer = new TreeViewer(priceAssignmentContainer, SWT.FULL_SELECTION);
		priceAssignmentTreeViewer.getTree().setHeaderVisible(true);
		priceAssignmentTreeViewer.getTree().setLinesVisible(true);
		priceAssignmentTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// create the columns for the viewer
		// name
		TreeViewerColumn nameColumn = new TreeViewerColumn(priceAssignmentTreeViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(250);
		// id
		TreeViewerColumn idColumn = new TreeViewerColumn(priceAssignmentTreeViewer, SWT.NONE);
		idColumn.getColumn().setText(Loc.get("id"));
		idColumn.getColumn().setWidth(100);
		// object type
		TreeViewerColumn typeColumn = new TreeViewerColumn(priceAssignmentTreeViewer, SWT.NONE);
		typeColumn.getColumn().setText(Loc.get("object_type"));
		typeColumn.getColumn().setWidth(150);
		// price table
		TreeViewerColumn priceTableColumn = new TreeViewerColumn(priceAssignmentTreeViewer, SWT.NONE);
		// Column index 3 is the only editable column; it shows and changes the price table of an
		// event.
		priceTableColumn.getColumn().setText(Loc.get("price_table"));
		priceTableColumn.getColumn().setWidth(150);
		// define the column cell editing support
		priceTableColumn.setEditingSupport(new EditingSupport(priceAssignmentTreeViewer) {
			// Tables offered by the most recent cell editor, in combo order; combo index k, for k
			// of 1 or more, stands for lastPriceTables.get(k - 1), and index 0 means no table.
			private List<PTPriceTable> lastPriceTables;
			
			@Override
			protected void setValue(Object element, Object value) {
				if (element instanceof EventDesc) {
					EventDesc eventDesc = (EventDesc) element;
					Integer valueAsInt = (Integer) value;
					// Index 0 ("none") sends "unassignpt" with the event id; any other index sends
					// "assignpt" with the chosen table id as argument and the event id as the
					// "eid" sub value. ptContainer is not changed here; the column changes once
					// the node reports new price tables.
					if (valueAsInt == 0) {
						// the element should be removed from the assignment
						foxService.sendCmd(new String[] {getPartNode().getId()}, "unassignpt", eventDesc.getEid() + "");
					} else if (lastPriceTables != null) {
						// the assignment should be set to the price table
						Map<String, String> subVals = new HashMap<String, String>();
						subVals.put("eid", eventDesc.getEid() + "");
						foxService.sendCmd(new String[] {getPartNode().getId()}, "assignpt", 
								lastPriceTables.get(valueAsInt - 1).getId() + "", subVals);
					}
				}
			}
			
			@Override
			protected Object getValue(Object element) {
				// Returns the combo index of the event's current table: the first table whose eids
				// hold this event id, found at position i in lastPriceTables, gives i + 1. A table
				// not among lastPriceTables, such as one with another unit, or no table at all
				// gives 0.
				if (element instanceof EventDesc && lastPriceTables != null) {
					EventDesc ed = (EventDesc) element;
					PTPriceTable currentPriceTable = null;
					if (ptContainer.getPriceTables() != null) {
						for (PTPriceTable pt : ptContainer.getPriceTables()) {
							if (pt.getEids() != null) {
								for (Integer eid : pt.getEids()) {
									if (eid == ed.getEid()) {
										currentPriceTable = pt;
										break;
									}
								}
							}
							if (currentPriceTable != null) {
								break;
							}
						}
					}
					if (currentPriceTable == null) {
						return 0;
					} 
					int indexOfPriceTable = lastPriceTables.indexOf(currentPriceTable);
					if (indexOfPriceTable > -1) {
						return indexOfPriceTable + 1;
					} else {
						return 0;
					}
				}
				return 0;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (element instanceof EventDesc) {
					EventDesc ed = (EventDesc) element;
					// Rebuilt on every edit start; JFace asks for the cell editor before calling
					// getValue and setValue, so the indexes used there match the combo built here.
					// Only tables whose stored unit equals the event's unit are offered. Example:
					// tables A (W), B (m3/s), C (W) for a W event give the items none, A, C.
					lastPriceTables = new LinkedList<PTPriceTable>();
					if (ptContainer != null && ptContainer.getPriceTables() != null) {
						for (PTPriceTable priceTable : ptContainer.getPriceTables()) {
							if (priceTable.getUnitDB() != null && priceTable.getUnitDB().equals(ed.getUnit())) {
								lastPriceTables.add(priceTable);
							}
						}
					}
					String[] priceTableNames = new String[lastPriceTables.size() + 1];
					priceTableNames[0] = Loc.get("none");
					int index = 1;
					for (PTPriceTable pt : lastPriceTables) {
						priceTableNames[index] = pt.getName();
						index++;
					}
					// READ_ONLY limits the choice to the listed names.
					return new ComboBoxCellEditor(priceAssignmentTreeViewer.getTree(), priceTableNames, SWT.READ_ONLY);
				}
				return null;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof EventDesc) {
					return true;
				}
				return false;
			}
		});
		
		priceAssignmentTreeViewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof DatabaseConfigStruct) {
					DatabaseConfigStruct ecs = (DatabaseConfigStruct) inputElement;
					// Cores with nothing assignable beneath them are left out of the top level.
					List<StructCore> cores = new LinkedList<StructCore>();
					for (StructCore core : ecs.getCores()) {
						if (haveChildren(core)) {
							cores.add(core);
						}
					}
					return cores.toArray();
				}
				return null;
			}
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof StructObj) {
					List<Object> eventDescsAndStructures = new LinkedList<Object>();
					StructObj obj = (StructObj) parentElement;
					if (obj.getInEvents() != null) {
						for (EventDesc inDesc : obj.getInEvents()) {
							// Only events whose unit is in UNITS are listed, and structures only
							// when something assignable lies below them, matching hasChildren so
							// no empty branch appears.
							if (eventDescHaveUnits(inDesc)) {
								eventDescsAndStructures.add(inDesc);
							}
						}
					}
					if (obj.getOutEvents() != null) {
						for (EventDesc outDesc : obj.getOutEvents()) {
							if (eventDescHaveUnits(outDesc)) {
								eventDescsAndStructures.add(outDesc);
							}
						}
					}
					if (obj.getStructs() != null) {
						for (Struct s : obj.getStructs()) {
							if (haveChildren(s)) {
								eventDescsAndStructures.add(s);
							}
						}
					}
					return eventDescsAndStructures.toArray();
				} else if (parentElement instanceof Struct) {
					Struct s = (Struct) parentElement;
					List<Struct> children = new LinkedList<Struct>();
					if (s.getStructs() != null) {
						for (Struct child : s.getStructs()) {
							if (haveChildren(child)) {
								children.add(child);
							}
						}
					}
					return children.toArray();
				}
				return null;
			}
			@Override
			public Object getParent(Object element) {
				return null;
			}
			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof StructCore) {
					return haveChildren((StructCore) element);
				} else if (element instanceof Struct) {
					return haveChildren((Struct) element);
				}
				return false;
			}
			/**
			 * Returns if the given core have elements which should be shown for the price assignment viewer.
			 * @param core
			 * @return
			 */
			private boolean haveChildren(StructCore core) {
				// A core qualifies when any of its structures qualifies.
				if (core == null || core.getStructs() == null) {
					return false;
				}
				for (Struct struct : core.getStructs()) {
					if (haveChildren(struct)) {
						return true;
					}
				}
				return false;
			}
			
			/**
			 * Returns if the given struct have elements which should be shown for the price assignment viewer.
			 * @param struct
			 * @return
			 */
			private boolean haveChildren(Struct struct) {
				// A structure qualifies when, as a StructObj, one of its data point events has a
				// supported unit, or when any nested structure qualifies; the search is depth
				// first and stops at the first hit.
				if (struct == null) {
					return false;
				}
				if (struct instanceof StructObj) {
					StructObj so = (StructObj) struct;
					if (so.getAllDataPointEvents() != null) {
						for (EventDesc ed : so.getAllDataPointEvents()) {
							if (eventDescHaveUnits(ed)) {
								return true;
							}
						}
					}
				}
				if (struct.getStructs() == null) {
					return false;
				}
				for (Struct child : struct.getStructs()) {
					if (haveChildren(child)) {
						return true;
					}
				}
				return false;
			}
			
			/**
			 * Returns if the given event description is supported by this viewer.
			 * @param ed
			 * @return
			 */
			private boolean eventDescHaveUnits(EventDesc ed) {
				// Exact string match against UNITS, so "W" qualifies while "kW" or a null unit
				// does not.
				for (String unit : UNITS) {
					if (ed.getUnit() != null && ed.getUnit().equals(unit)) {
						return true;
					}
				}
				return false;
			}
		});
		priceAssignmentTreeViewer.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof StructObj) {
					StructObj obj = (StructObj) cell.getElement();		
					if (cell.getColumnIndex() == 0) {
						cell.setText(obj.getName());
						FoxNodeDesc fnd = foxService.getFoxNodeDescById(obj.getType());
						if (fnd != null) {
							cell.setImage(fnd.getIcon());
						} else {
							cell.setImage(null);
						}
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(obj.getId());
						cell.setImage(null);
					} else if (cell.getColumnIndex() == 2) {
						cell.setText(obj.getType());
						cell.setImage(null);
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				} else if (cell.getElement() instanceof EventDesc) {
					EventDesc ed = (EventDesc) cell.getElement();
					// Unlike the statistics tree, event labels here are the key plus unit only,
					// e.g. "p (W)", without the long name.
					if (cell.getColumnIndex() == 0) {
						String unitText = "";
						if (ed.getUnit() != null && !ed.getUnit().trim().equals("")) {
							unitText = " (" + ed.getUnit() + ")";
						}
						cell.setText(ed.getKey() + unitText);
						cell.setImage(FoxService.getImageByTypeAndInOut(ed.getType(), ed.isDirOut(), cell.getControl().getDisplay()));
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(ed.getEid() + "");
						cell.setImage(null);
					} else if (cell.getColumnIndex() == 3) {
						// Shows the name of the first table whose eid list holds this event, or
						// nothing when no table does.
						PTPriceTable priceTable = null;
						if (ptContainer.getPriceTables() != null) {
							for (PTPriceTable pt : ptContainer.getPriceTables()) {
								if (pt.getEids() != null) {
									for (Integer eid : pt.getEids()) {
										if (eid.equals(ed.getEid())) {
											priceTable = pt;
											break;
										}
									}
								}
								if (priceTable != null) {
									break;
								}
							}
						}
						if (priceTable == null) {
							cell.setText("");
						} else {
							cell.setText(priceTable.getName());
						}
						cell.setImage(null);
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				} else if (cell.getElement() instanceof StructCore)  {
					StructCore core = (StructCore) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						String name = core.getName();
						if (core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId())) {
							if (name != null && !name.isEmpty()) {
								name += " " + Loc.get("this_core");
							} else {
								name = Loc.get("this_core");
							}
						} else {
							if (name != null && !name.isEmpty()) {
								name += " (" + core.getId() + ")";
							} else {
								name = core.getId();
							}
							name += " (" + core.getHost() + ")";
						}
						cell.setText(name);
						cell.setImage(imgController);
					}
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			}
		});
		
		TabItem settingsTabItem = new TabItem(priceTableTabFolder, SWT.NONE);
		settingsTabItem.setText(Loc.get("settings"));
		// The settings sub tab splits price tables and definitions 1:3; the weights are set at the
		// end of this method.
		SashForm sashForm = new SashForm(priceTableTabFolder, SWT.NONE);
		settingsTabItem.setControl(sashForm);
		
		Composite priceTablesComposite = new Composite(sashForm, SWT.NONE);
		// Five columns: the label then four buttons; the table below spans all five.
		priceTablesComposite.setLayout(new GridLayout(5, false));
		Label priceTablesLabel = new Label(priceTablesComposite, SWT.NONE);
		priceTablesLabel.setText(Loc.get("price_tables") + " : ");
		priceTablesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		ImageButton importPriceTableButton = new ImageButton(priceTablesComposite, "Import", Loc.get("import"));
		importPriceTableButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				importPriceTable();
				super.mouseDown(e);
			}
		});
		exportPriceTableButton = new ImageButton(priceTablesComposite, "Export", Loc.get("export"));
		exportPriceTableButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				exportPriceTable();
				super.mouseDown(e);
			}
		});
		// Export and delete need a selected table and stay disabled until
		// priceTableSelectionChange enables them.
		exportPriceTableButton.setEnabled(false);
		deletePriceTableButton = new ImageButton(priceTablesComposite, "Delete", Loc.get("delete"));
		deletePriceTableButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deletePriceTable();
				super.mouseDown(e);
			}
		});
		deletePriceTableButton.setEnabled(false);
		
		ImageButton addPriceTableButton = new ImageButton(priceTablesComposite, "cmd_Add", Loc.get("add"));
		addPriceTableButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addPriceTable();
				super.mouseDown(e);
			}
		});
		priceTableViewer = new TableViewer(priceTablesComposite, SWT.BORDER | SWT.FULL_SELECTION);
		priceTableViewer.getTable().setHeaderVisible(true);
		priceTableViewer.getTable().setLinesVisible(true);
		priceTableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 5, 1));
		priceTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				priceTableSelectionChange();
			}
		});
		TableViewerColumn ptNameColumn = new TableViewerColumn(priceTableViewer, SWT.NONE);
		ptNameColumn.getColumn().setText(Loc.get("name"));
		ptNameColumn.getColumn().setWidth(150);
		priceTableViewer.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// Only column 0 exists; anything else shows empty.
				if (cell.getElement() != null && cell.getColumnIndex() == 0 && 
						cell.getElement() instanceof PTPriceTable) {
					PTPriceTable priceTable = (PTPriceTable) cell.getElement();
					cell.setText(priceTable.getName());
				} else {
					cell.setText("");
				}
			}
		});
		priceTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// The input is the shared ptContainer, set in readPriceModelFromJson.
				if (inputElement instanceof PTContainer) {
					PTContainer ptContainer = (PTContainer) inputElement;
					return ptContainer.getPriceTables().toArray();
				}
				return null;
			}
		});
		
		Composite priceDefContainer = new Composite(sashForm, SWT.BORDER);
		priceDefContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// Six columns: the label plus five buttons; the settings row and the price list tree span
		// all six.
		priceDefContainer.setLayout(new GridLayout(6, false));
		Label priceDefLabel = new Label(priceDefContainer, SWT.NONE);
		priceDefLabel.setText(Loc.get("price_definitions") + " : ");
		priceDefLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
			
		deletePriceDefButton = new ImageButton(priceDefContainer, "Delete", Loc.get("delete"));
		deletePriceDefButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deletePriceDefinition();
				super.mouseDown(e);
			}
		});
		deletePriceDefButton.setEnabled(false);
		
		copyPriceListButton = new ImageButton(priceDefContainer, "cmd_Copy.gif", Loc.get("copy"));
		copyPriceListButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				copyPriceList();
				super.mouseDown(e);
			}
		});
		copyPriceListButton.setEnabled(false);
		
		editPriceListButton = new ImageButton(priceDefContainer, "Edit", Loc.get("edit"));
		editPriceListButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				editPriceList();
				super.mouseDown(e);
			}
		});
		editPriceListButton.setEnabled(false);
		
		addPriceListButton = new ImageButton(priceDefContainer, "cmd_Add", Loc.get("add"));
		addPriceListButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A new price list goes into the table currently selected in priceTableViewer;
				// without one nothing happens.
				IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof PTPriceTable) {
					PTPriceTable priceTable = (PTPriceTable) sel.getFirstElement();
					addPriceTableList(priceTable);
				}
				super.mouseDown(e);
			}
		});
		addPriceListButton.setEnabled(false);
	
		addPriceDefButton = new ImageButton(priceDefContainer, "AddTimeDef", Loc.get("add"));
		addPriceDefButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A new definition needs both a selected table and a selected price list; the
				// button is enabled only while a price list is selected.
				IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof PTPriceTable) {
					IStructuredSelection selList = (IStructuredSelection) priceListViewer.getSelection();
					if (selList != null && selList.getFirstElement() != null && selList.getFirstElement() instanceof PTPriceList) {
						PTPriceTable priceTable = (PTPriceTable) sel.getFirstElement();
						PTPriceList priceList = (PTPriceList) selList.getFirstElement();
						addPriceTableDef(priceTable, priceList);
					}
				}
				super.mouseDown(e);
			}
		});
		addPriceDefButton.setEnabled(false);
		
		Composite otherPriceDefSettinsContainer = new Composite(priceDefContainer, SWT.NONE);
		otherPriceDefSettinsContainer.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 6, 1));
		GridLayout otherPriceDefGL = new  GridLayout(4, false);
		otherPriceDefGL.marginWidth = 0;
		otherPriceDefSettinsContainer.setLayout(otherPriceDefGL);
	
		Label unitLabel = new Label(otherPriceDefSettinsContainer, SWT.NONE);
		unitLabel.setText(Loc.get("unit"));
		unitLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		unitCombo = new Combo(otherPriceDefSettinsContainer, SWT.READ_ONLY | SWT.BORDER);
		unitCombo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		// Items follow UNITS_NAMES order, so the combo index doubles as an index into UNITS.
		for (String unit : UNITS_NAMES) {
			unitCombo.add(unit);
		}
		unitCombo.select(0);
		unitCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof PTPriceTable) {
					PTPriceTable priceTable = (PTPriceTable) sel.getFirstElement();
					// Example: choosing "m³" (index 1) stores "m3/s" as the table's unit and
					// resends the whole table.
					priceTable.setUnitDB(UNITS[unitCombo.getSelectionIndex()]);
					setDirty(true);
					sendCmdAddPriceTable(priceTable);
				}
				super.widgetSelected(e);
			}
		});
		unitCombo.setEnabled(false);
		
		Label currencyLabel = new Label(otherPriceDefSettinsContainer, SWT.NONE);
		currencyLabel.setText(Loc.get("currency"));
		currencyLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		currencyCombo = new Combo(otherPriceDefSettinsContainer, SWT.READ_ONLY | SWT.BORDER);
		currencyCombo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		Currency eurCurrency = null;
		Currency usdCurrency = null;
		Currency chfCurrency = null;
		Set<Currency> currenciesSet = Currency.getAvailableCurrencies();
		currencies = new LinkedList<Currency>();
		// EUR, USD and CHF are taken out of the available set and put first; all other currencies
		// follow in the set's iteration order. Combo items are added from this list, so item i is
		// currencies.get(i).
		for (Currency currency : currenciesSet) {
			if (currency.getCurrencyCode().equals("EUR")) {
				eurCurrency = currency;
			} else if (currency.getCurrencyCode().equals("USD")) {
				usdCurrency = currency;
			} else if (currency.getCurrencyCode().equals("CHF")) {
				chfCurrency = currency;
			} else {
				currencies.add(currency);
			}
		}
		currencies.add(0, eurCurrency);
		currencies.add(1, usdCurrency);
		currencies.add(2, chfCurrency);
		
		for (Currency c : currencies.toArray(new Currency[] {})) {
			currencyCombo.add(c.getCurrencyCode());
		}
		
		// Index 0 is EUR, the currency that addPriceTable uses for a new table unless the user
		// picks another.
		currencyCombo.select(0);
		currencyCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof PTPriceTable) {
					PTPriceTable priceTable = (PTPriceTable) sel.getFirstElement();
					// The combo text is the currency code, stored as it is on the table.
					priceTable.setCurrency(currencyCombo.getText());
					setDirty(true);
					sendCmdAddPriceTable(priceTable);
				}
				super.widgetSelected(e);
			}
		});
		currencyCombo.setEnabled(false);
		
		priceListViewer = new TreeViewer(priceDefContainer, SWT.BORDER | SWT.FULL_SELECTION);
		priceListViewer.getTree().setHeaderVisible(true);
		priceListViewer.getTree().setLinesVisible(true);
		priceListViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 6, 1));
		// The tree is disabled until a price table is selected.
		priceListViewer.getTree().setEnabled(false);
		priceListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				// Enable rules: a price list allows delete, add definition, edit and copy; a
				// definition allows only delete and edit; no selection or anything else disables
				// all four.
				IStructuredSelection sel = (IStructuredSelection) priceListViewer.getSelection();
				if (sel == null || sel.getFirstElement() == null) {
					deletePriceDefButton.setEnabled(false);
					addPriceDefButton.setEnabled(false);
					editPriceListButton.setEnabled(false);
					copyPriceListButton.setEnabled(false);
				} else {
					if (sel.getFirstElement() instanceof PTPriceList) {
						deletePriceDefButton.setEnabled(true);
						addPriceDefButton.setEnabled(true);
						editPriceListButton.setEnabled(true);
						copyPriceListButton.setEnabled(true);
					} else if (sel.getFirstElement() instanceof PTPriceDef) {
						deletePriceDefButton.setEnabled(true);
						addPriceDefButton.setEnabled(false);
						editPriceListButton.setEnabled(true);
						copyPriceListButton.setEnabled(false);
					} else {
						deletePriceDefButton.setEnabled(false);
						addPriceDefButton.setEnabled(false);
						editPriceListButton.setEnabled(false);
						copyPriceListButton.setEnabled(false);
					}
				}
			}
		});
		TreeViewerColumn priceDefColumn = new TreeViewerColumn(priceListViewer, SWT.NONE);
		priceDefColumn.getColumn().setText(Loc.get("price_definition"));
		priceDefColumn.getColumn().setWidth(350);
		TreeViewerColumn priceColumn = new TreeViewerColumn(priceListViewer, SWT.NONE);
		priceColumn.getColumn().setText(Loc.get("price"));
		priceColumn.getColumn().setWidth(150);
		priceColumn.setEditingSupport(new EditingSupport(priceListViewer) {
			protected Object getValue(Object element) {
				if (element != null) {
					if (element instanceof PTPriceList) {
						PTPriceList priceList = (PTPriceList) element;
						// Price cells are edited as text, so the number is returned as a string to
						// fill the TextCellEditor.
						return priceList.getCurrencyPerSIUnitHour() + "";
					} else if (element instanceof PTPriceDef) {
						PTPriceDef priceDef = (PTPriceDef) element;
						return priceDef.getCurrencyPerSIUnitHour() + "";
					}
				}
				return null;
			}
			protected void setValue(Object element, Object value) {
				// Non-numeric text such as "1,5" makes parseDouble throw before any setter runs,
				// so the model keeps its old price and nothing is sent. A price list is sent
				// through the table that holds it; a definition through the table selected in
				// priceTableViewer.
				try {
					if (element != null) {
						if (element instanceof PTPriceList) {
							PTPriceList priceList = (PTPriceList) element;
							priceList.setCurrencyPerSIUnitHour(Double.parseDouble((String) value));
							sendCmdAddPriceTable(getParentOfPriceList(priceList));
						} else if (element instanceof PTPriceDef) {
							PTPriceDef priceDef = (PTPriceDef) element;
							priceDef.setCurrencyPerSIUnitHour(Double.parseDouble((String) value));
							IStructuredSelection ptSel = (IStructuredSelection) priceTableViewer.getSelection();
							if (ptSel.getFirstElement() != null && ptSel.getFirstElement() instanceof PTPriceTable) {
								sendCmdAddPriceTable((PTPriceTable) ptSel.getFirstElement());
							}
						}
					}
				} catch (Exception e) {
				}
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (element != null && (element instanceof PTPriceList || element instanceof PTPriceDef)) {
					TreeViewer viewer = (TreeViewer) getViewer();
					return new TextCellEditor(viewer.getTree());
				}
				return null;
			}
			@Override
			protected boolean canEdit(Object element) {
				if (element != null && (element instanceof PTPriceList || element instanceof PTPriceDef)) {
					return true;
				}
				return false;
			}
		});
		UIUtils.autoResizeColumns(priceListViewer.getTree(), priceColumn.getColumn(), priceDefColumn.getColumn());
		priceListViewer.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				// Price list rows show their start date as day.month.year and their default price;
				// definition rows show their time definition text and their price.
				if (cell.getElement() instanceof PTPriceList) {
					PTPriceList priceList = (PTPriceList) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						cell.setText(sdf.format(priceList.getFrom()));
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(priceList.getCurrencyPerSIUnitHour() + "");
					}
				} else if (cell.getElement() instanceof PTPriceDef) {
					PTPriceDef priceDef = (PTPriceDef) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						cell.setText(priceDef.getDefAsString());
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(priceDef.getCurrencyPerSIUnitHour() + "");
					}
				}
			}
		});
		priceListViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Roots are the selected table's price lists and children are each list's
				// definitions; a null list gives no rows.
				if (inputElement instanceof PTPriceTable) {
					PTPriceTable priceTable = (PTPriceTable) inputElement;
					if (priceTable.getPriceLists() == null ) {
						return null;
					}
					return priceTable.getPriceLists().toArray();
				}
				return null;
			}
			
			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof PTPriceList) {
					PTPriceList priceList = (PTPriceList) parentElement;
					if (priceList.getPriceDefs() == null) {
						return null;
					}
					return priceList.getPriceDefs().toArray();
				}
				return null;
			}
			
			@Override
			public Object getParent(Object element) {
				return null;
			}
			
			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof PTPriceList) {
					PTPriceList priceList = (PTPriceList) element;
					if (priceList == null || priceList.getPriceDefs() == null ||
							priceList.getPriceDefs().size() == 0) {
						return false;
					}
					return true;
				}
				return false;
			}
		});
		sashForm.setWeights(new int[] {1, 3});
		// Fills the assignment tree now if a diag output is already present.
		setPriceTableAssigmentValues();
	}
	
	/**
	 * Existing table names are handed to the dialog. The new table takes the unit and currency
	 * shown in the combos and is only sent with "addpt"; it appears in the list once the node
	 * reports its price tables again.
	 */
	private void addPriceTable() {
		List<String> availableNames = new LinkedList<String>();
		if (ptContainer.getPriceTables() != null) {
			for (PTPriceTable table : ptContainer.getPriceTables()) {
				availableNames.add(table.getName());
			}
		}
		PTAddPriceTableDlg dlg = new PTAddPriceTableDlg(priceTableViewer.getTable().getShell(), availableNames);
		if (dlg.open() == Dialog.OK) {
			PTPriceTable table = new PTPriceTable(dlg.getName(), UNITS[unitCombo.getSelectionIndex()], currencyCombo.getText());
			sendCmdAddPriceTable(table);
		}
	}
	
	/**
	 * Sends "delpt" with the selected table's id; the table stays in ptContainer until the next
	 * pricetable update replaces the contents.
	 */
	private void deletePriceTable() {
		IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
		if (sel != null && sel.getFirstElement() != null && 
				sel.getFirstElement() instanceof PTPriceTable) {
			PTPriceTable pt = (PTPriceTable) sel.getFirstElement();
			foxService.sendCmd(new String[] {getPartNode().getId()}, "delpt", pt.getId() + "");
		}
	}
	/**
	 * Edits whichever row is selected in the price list tree: a price list reopens the list dialog
	 * with its start date and default price, a definition reopens the definition dialog with that
	 * definition. Only on OK is the model changed and the owning table resent.
	 */
	private void editPriceList() {
		IStructuredSelection sel = (IStructuredSelection) priceListViewer.getSelection();
		if (sel == null || sel.getFirstElement() == null) {
			return;
		}
		if (sel.getFirstElement() instanceof PTPriceList) {
			PTPriceList priceList = (PTPriceList) sel.getFirstElement();
			PTAddPriceListDlg dlg = new PTAddPriceListDlg(priceListViewer.getTree().getShell(), unitCombo.getText(), 
					currencyCombo.getText(), priceList.getFrom(), priceList.getCurrencyPerSIUnitHour());
			if (dlg.open() == Dialog.OK) {
				priceList.setFrom(dlg.getFrom());
				priceList.setCurrencyPerSIUnitHour(dlg.getDefaultPrice());
				sendCmdAddPriceTable(getParentOfPriceList(priceList));
			}
		} else if (sel.getFirstElement() instanceof PTPriceDef) {
			PTPriceDef priceDef = (PTPriceDef) sel.getFirstElement();
			PTAddPriceDefDlg dlg = new PTAddPriceDefDlg(priceListViewer.getTree().getShell(), unitCombo.getText(), 
					currencyCombo.getText(), priceDef);
			if (dlg.open() == Dialog.OK) {
				priceDef.setTimeList(dlg.getWeekTimes());
				priceDef.setCurrencyPerSIUnitHour(dlg.getPrice());
				IStructuredSelection ptSel = (IStructuredSelection) priceTableViewer.getSelection();
				if (ptSel.getFirstElement() != null && ptSel.getFirstElement() instanceof PTPriceTable) {
					sendCmdAddPriceTable((PTPriceTable) ptSel.getFirstElement());
				}
			}
		}
	}

	
	/**
	 * Copies the selected price list into the selected table and resends that table; both viewers
	 * need a selection.
	 */
	private void copyPriceList() {
		IStructuredSelection sel = (IStructuredSelection) priceListViewer.getSelection();
		if (sel != null && sel.getFirstElement() != null) {
			if (sel.getFirstElement() instanceof PTPriceList) {
				IStructuredSelection selPT = (IStructuredSelection) priceTableViewer.getSelection();
				if (selPT != null && selPT.getFirstElement() != null && 
						selPT.getFirstElement() instanceof PTPriceTable) {
					PTPriceTable priceTable = (PTPriceTable) selPT.getFirstElement();
					PTPriceList priceList = (PTPriceList) sel.getFirstElement();
					copyPriceList(priceTable, priceList);
					sendCmdAddPriceTable(priceTable);
				}
			}
		}
	}

	/**
	 * Builds new objects at every level, the list, its definitions, their week time definitions
	 * and each day time range, so copy and original share none of them. From and to are kept, so
	 * the copy starts on the same date; weekdays are set from the original's getter value.
	 */
	private void copyPriceList(PTPriceTable priceTable, PTPriceList priceList) {
		// copy the given pricelist
		PTPriceList copyPriceList = new PTPriceList();
		copyPriceList.setCurrencyPerSIUnitHour(priceList.getCurrencyPerSIUnitHour());
		copyPriceList.setFrom(priceList.getFrom());
		copyPriceList.setTo(priceList.getTo());
		// Null sub-lists stay null in the copy rather than becoming empty.
		if (priceList.getPriceDefs() != null) {
			List<PTPriceDef> copyPriceDefs = new LinkedList<PTPriceDef>();
			for (PTPriceDef priceDef : priceList.getPriceDefs()) {
				PTPriceDef copyPriceDef = new PTPriceDef();
				copyPriceDef.setCurrencyPerSIUnitHour(priceDef.getCurrencyPerSIUnitHour());
				copyPriceDef.setFrom(priceDef.getFrom());
				copyPriceDef.setTo(priceDef.getTo());
				
				if (priceDef.getTimeList() != null) {
					List<PTInWeekTimeDef> copyInWeekTimeDefs = new LinkedList<PTInWeekTimeDef>();
					for (PTInWeekTimeDef inWeekTimeDef : priceDef.getTimeList()) {
						PTInWeekTimeDef copyInWeekTimeDef = new PTInWeekTimeDef();
						copyInWeekTimeDef.setWeekdays(inWeekTimeDef.getWeekdays());
						
						if (inWeekTimeDef.getInDayTimes() != null) {
							List<PTInDayTimeRange> copyInDayTimeRanges = new LinkedList<PTInDayTimeRange>();
							for (PTInDayTimeRange inDayTimeRange : inWeekTimeDef.getInDayTimes()) {
								PTInDayTimeRange copyInDayTimeRange = new PTInDayTimeRange();
								copyInDayTimeRange.setFrom(inDayTimeRange.getFrom());
								copyInDayTimeRange.setTo(inDayTimeRange.getTo());
								copyInDayTimeRanges.add(copyInDayTimeRange);
							}
							copyInWeekTimeDef.setInDayTimes(copyInDayTimeRanges);
						}
						copyInWeekTimeDefs.add(copyInWeekTimeDef);
					}
					copyPriceDef.setTimeList(copyInWeekTimeDefs);
				}
				copyPriceDefs.add(copyPriceDef);
			}
			copyPriceList.setPriceDefs(copyPriceDefs);
		}
		priceTable.addPriceList(copyPriceList);
	}
	/**
	 * Writes the selected table as JSON to a file the user chooses; the JSON comes from the same
	 * writeJson call sendCmdAddPriceTable uses, so importPriceTable can read it back.
	 */
	private void exportPriceTable() {
		IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
		if (sel.getFirstElement() != null && sel.getFirstElement() instanceof PTPriceTable) {
			PTPriceTable priceTable = (PTPriceTable) sel.getFirstElement();
			FileDialog dialog = new FileDialog(priceTableViewer.getTable().getShell(), SWT.SAVE);
			// change name if there is a / in it
			String name = priceTable.getName();
			// Slashes become dashes so the suggested name is a single file name: "Tariff 1/2"
			// suggests "Tariff 1-2.prt".
			name = name.replace("/", "-");
			dialog.setFileName(name + ".prt");
			String res = dialog.open();
			if (res != null) {
				File file = new File(res);
				try {
					String tableJson = null;
					try {
						// create the json string
						JsonFactory jFactory = new JsonFactory();
						StringWriter sw = new StringWriter();
						JsonGenerator jg = jFactory.createGenerator(sw);
						
						priceTable.writeJson(jg, false);
						jg.close();
						tableJson = sw.toString();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					BufferedWriter out = new BufferedWriter(new FileWriter(file));
					out.write(tableJson);
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Reads a .prt file line by line and joins the lines without separators, which JSON does not
	 * need; the parsed table is sent with "addpt" and shows up after the next pricetable update.
	 */
	private void importPriceTable() {
		FileDialog dialog = new FileDialog(priceTableViewer.getTable().getShell());
		dialog.setFilterExtensions(new String[] {"*.prt"});
		String res = dialog.open();
		if (res != null) {
			// The path is rebuilt from the dialog's folder and file name rather than taken from
			// the returned string.
			File file = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
			if (file.exists()) {
				try {
					FileReader fr = new FileReader(file);
					BufferedReader br = new BufferedReader(fr);
					StringBuffer sb = new StringBuffer();
					String row = null;
					do {
						try {
							row = br.readLine();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (row != null) {
							sb.append(row);
						}
					} while (row != null);
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A fresh table object from the file; the id it parses to is what
					// sendCmdAddPriceTable passes as the command argument.
					PTPriceTable newPriceTable = PTPriceTable.fromJson(sb.toString());
					
					// send the price table
					sendCmdAddPriceTable(newPriceTable);
					
					setDirty(true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes the whole table and sends "addpt" with the table id as argument and the JSON in
	 * the "json" sub value. Unit, currency, list, definition and price changes all go through
	 * here, so the node always gets the table as a whole.
	 */
	private void sendCmdAddPriceTable(PTPriceTable pt) {
		String tableJson = null;
		try {
			// create the json string
			JsonFactory jFactory = new JsonFactory();
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			
			pt.writeJson(jg, false);
			jg.close();
			tableJson = sw.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Map<String, String> subVals = new HashMap<String, String>();
		subVals.put("json", tableJson);
		foxService.sendCmd(new String[] {getPartNode().getId()}, "addpt", pt.getId() + "", subVals);
	}
	
	/**
	 * Adds a list starting at the dialog's date with its default price, then sends the table.
	 */
	private void addPriceTableList(PTPriceTable priceTable) {
		PTAddPriceListDlg dlg = new PTAddPriceListDlg(priceListViewer.getTree().getShell(), unitCombo.getText(), currencyCombo.getText());
		if (dlg.open() == Dialog.OK) {
			priceTable.addPriceList(new PTPriceList(dlg.getFrom(), dlg.getDefaultPrice()));
		}
		sendCmdAddPriceTable(priceTable);
	}
	
	/**
	 * The price list's definition list is created and attached when it has none, so the new
	 * definition lands in the list the table serializes.
	 */
	private void addPriceTableDef(PTPriceTable priceTable, PTPriceList priceList) {
		PTAddPriceDefDlg dlg = new PTAddPriceDefDlg(priceListViewer.getTree().getShell(), unitCombo.getText(), currencyCombo.getText());
		if (dlg.open() == Dialog.OK) {
			List<PTPriceDef> priceDefs = null;
			if (priceList.getPriceDefs() != null) {
				priceDefs = priceList.getPriceDefs();
			} else {
				priceDefs = new LinkedList<PTPriceDef>();
				priceList.setPriceDefs(priceDefs);
			}
			PTPriceDef pd = new PTPriceDef();
			pd.setCurrencyPerSIUnitHour(dlg.getPrice());
			pd.setTimeList(dlg.getWeekTimes());
			priceDefs.add(pd);
			sendCmdAddPriceTable(priceTable);
		}
	}
	
	/**
	 * Syncs the right side with the table selected in priceTableViewer: with none, all controls
	 * are disabled and lastSelectedTableId returns to -1; with one, its lists are shown, the unit
	 * and currency combos are set from it, and the list and definition buttons wait for a row in
	 * the price list tree.
	 */
	private void priceTableSelectionChange() {
		IStructuredSelection sel = (IStructuredSelection) priceTableViewer.getSelection();
		if (sel.getFirstElement() == null || !(sel.getFirstElement() instanceof PTPriceTable)) {
			addPriceListButton.setEnabled(false);
			addPriceDefButton.setEnabled(false);
			deletePriceDefButton.setEnabled(false);
			editPriceListButton.setEnabled(false);
			copyPriceListButton.setEnabled(false);
			deletePriceTableButton.setEnabled(false);
			exportPriceTableButton.setEnabled(false);
			unitCombo.setEnabled(false);
			currencyCombo.setEnabled(false);
			priceListViewer.getTree().setEnabled(false);
			lastSelectedTableId = -1;
		} else {
			PTPriceTable priceTable = (PTPriceTable) sel.getFirstElement();
			priceListViewer.setInput(priceTable);
			priceListViewer.expandAll();
			List<String> unitsList = new LinkedList<String>();
			for (String unit : UNITS) {
				unitsList.add(unit);
			}
			// order of selected currency
			int indexOfCurrency = 0;
			// Counts up to the table's currency code in currencies, whose order matches the combo
			// items. Example: "USD" gives 1.
			for (Currency currency : currencies) {
				if (currency.getCurrencyCode().equals(priceTable.getCurrency())) {
					break;
				}
				indexOfCurrency++;
			}
			// UNITS and UNITS_NAMES are parallel, so a table unit of "W" selects "kWh" at index 0.
			unitCombo.select(unitsList.indexOf(priceTable.getUnitDB()));
			currencyCombo.select(indexOfCurrency);
			
			addPriceListButton.setEnabled(true);
			addPriceDefButton.setEnabled(false);
			deletePriceDefButton.setEnabled(false);
			editPriceListButton.setEnabled(false);
			copyPriceListButton.setEnabled(false);
			deletePriceTableButton.setEnabled(true);
			exportPriceTableButton.setEnabled(true);
			
			unitCombo.setEnabled(true);
			currencyCombo.setEnabled(true);
			priceListViewer.getTree().setEnabled(true);
			
			lastSelectedTableId  = priceTable.getId();
		}
	}

	/**
	 * Removes the selected price list from its table or the selected definition from its list,
	 * refreshes the tree and resends the owning table; parents are found by searching ptContainer,
	 * so nothing is removed when the element is no longer there.
	 */
	private void deletePriceDefinition() {
		IStructuredSelection sel = (IStructuredSelection) priceListViewer.getSelection();
		if (sel == null || sel.getFirstElement() == null) {
			return;
		}
		if (sel.getFirstElement() instanceof PTPriceList) {
			PTPriceList priceList = (PTPriceList) sel.getFirstElement();
			PTPriceTable parent = getParentOfPriceList(priceList);
			if (parent != null) {
				parent.removePriceList(priceList);
				priceListViewer.refresh();
				sendCmdAddPriceTable(parent);
			}
		} else if (sel.getFirstElement() instanceof PTPriceDef) {
			PTPriceDef priceDef = (PTPriceDef) sel.getFirstElement();
			PTPriceList parent = getParentOfPriceDef(priceDef);
			if (parent != null) {
				parent.removePriceDef(priceDef);
				priceListViewer.refresh(parent);
				sendCmdAddPriceTable(getParentOfPriceList(parent));
			}
		}
	}
	
	/**
	 * Linear search of every table for the list, comparing with equals; returns null when
	 * ptContainer has no tables or none holds the list.
	 */
	private PTPriceTable getParentOfPriceList(PTPriceList priceList) {
		if (ptContainer == null || ptContainer.getPriceTables() == null || 
				ptContainer.getPriceTables().size() <= 0) {
			return null;
		}
		for (PTPriceTable priceTable : ptContainer.getPriceTables()) {
			if (priceTable.getPriceLists() != null && priceTable.getPriceLists().size() > 0) {
				for (PTPriceList child : priceTable.getPriceLists()) {
					if (child.equals(priceList)) {
						return priceTable;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same search one level deeper: returns the price list holding the definition, or null.
	 */
	private PTPriceList getParentOfPriceDef(PTPriceDef priceDef) {
		if (ptContainer == null || ptContainer.getPriceTables() == null || 
				ptContainer.getPriceTables().size() <= 0) {
			return null;
		}
		for (PTPriceTable priceTable : ptContainer.getPriceTables()) {
			if (priceTable.getPriceLists() != null && priceTable.getPriceLists().size() > 0) {
				for (PTPriceList child : priceTable.getPriceLists()) {
					if (child.getPriceDefs() != null && child.getPriceDefs().size() > 0) {
						for (PTPriceDef childDef : child.getPriceDefs()) {
							if (childDef.equals(priceDef)) {
								return child;
							}
						}
					}
				}
			}
		}
		return null;
	}


	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
		// Focuses the settings page's search field.
		searchTextField.setFocus();
	}
	
	/**
	 * Receives updateVals events as "<nodeId>;<kind>", e.g. "n7;diag", and ignores those for other
	 * nodes or with fewer than two parts. A diag update rebuilds dbcs and reloads both trees that
	 * use it; a pricetable update reloads the price model and redraws the assignment tree so its
	 * price table column follows.
	 */
	@Inject @Optional
	private void getNotifiedValues(@UIEventTopic("updateVals") String data) {
		if (data == null) {
			return;
		}
		String[] splittedVals = data.split(";");
		if (splittedVals == null || splittedVals.length <= 1 || !splittedVals[0].equals(getPartNode().getId())) {
			return;
		}
		if (splittedVals[1] == null) {
			return;
		}
		if (splittedVals[1].equals("diag")) {
			readEventConfigStructFromJson((String) getPartNode().getOutput("diag"));
			setDiagnosticValues();
			setPriceTableAssigmentValues();
		} else if (splittedVals[1].equals("pricetable")) {
			readPriceModelFromJson();
			if (priceAssignmentTreeViewer != null) {
				priceAssignmentTreeViewer.refresh();
			}
		}
	}
	
	/**
	 * Replaces ptContainer's tables with those in the node's "pricetable" output, a JSON array of
	 * tables, then rebuilds the table list and selects the previously chosen table again by id.
	 */
	private void readPriceModelFromJson() {
		String priceTableJson = (String) getPartNode().getOutput("pricetable");
		ptContainer.removeAllPriceTables();
		if (priceTableJson != null) {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(priceTableJson); 
				// The first token is the array start; each loop step moves to the next element's
				// start and lets PTPriceTable.fromJson read it, so "[]" leaves the container
				// empty.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					ptContainer.addPriceTable(PTPriceTable.fromJson(jp));
				}
			} catch (JsonParseException e) {
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			// get the last selected price table
			int index = -1;
			// After a parse error the tables read so far are kept. The previous table is found by
			// lastSelectedTableId, and its position becomes the row to select.
			PTPriceTable lastSelectedPriceTable = null;
			if (ptContainer.getPriceTables() != null) {
				int i = 0;
				for (PTPriceTable pt : ptContainer.getPriceTables()) {
					if (pt.getId() == lastSelectedTableId) {
						index = i;
						lastSelectedPriceTable = pt;
						break;
					}
					i++;
				}
			}
			priceTableViewer.setInput(ptContainer);
			if (index > -1) {
				// Selecting a row through the SWT table does not fire the viewer's selection
				// listeners, so priceTableSelectionChange is called directly to sync the right
				// side.
				priceTableViewer.getTable().setSelection(index);
			}
			priceTableSelectionChange();
			// The list tree gets the new table object, since the old one went with the previous
			// container contents.
			if (lastSelectedPriceTable != null) {
				priceListViewer.setInput(lastSelectedPriceTable);
				priceListViewer.expandAll();
			}
		} else {
			ptContainer.removeAllPriceTables();
		}
	}
	/**
	 * Sets the diagnostic values.
	 */
	private void setDiagnosticValues() {
		logger.info("Set diagnostic values");
		// Nothing is shown until the node has a diag output; values of -1 or lower leave their
		// field as it was.
		if (getPartNode().getOutput("diag") != null) {
			statisticsTreeViewer.setInput(dbcs);
			statisticsTreeViewer.expandAll();
			// set values of diagnostics
			if (dbcs.getDbSize() > -1) {
				dbSizeText.setText(FoxUtils.getFormattedSizeWithUnit(dbcs.getDbSize()));
			}
			if (dbcs.getTotalSpace() > -1) {
				totalStorageSpaceText.setText(FoxUtils.getFormattedSizeWithUnit(dbcs.getTotalSpace()));
			}
			if (dbcs.getFreeSpace() > -1) {
				availableSpaceText.setText(FoxUtils.getFormattedSizeWithUnit(dbcs.getFreeSpace()));
			}
			double usedSpaceInPercent;
			// Used space is the database size as a share of the free space, rounded to one
			// decimal: size 500000 and free 2000000 give 500 / 2000 * 100 = 25.0%. Zero free space
			// gives 100%; the text is written only when free space is above -1.
			double freeSpaceK = dbcs.getFreeSpace() / 1000.0;
			if (freeSpaceK > 0) {
				usedSpaceInPercent = (dbcs.getDbSize() / 1000.0) / freeSpaceK * 100;
				usedSpaceInPercent = FoxUtils.round(usedSpaceInPercent, 1);
			} else if (freeSpaceK < 0) {
				usedSpaceInPercent = 0;
			} else {
				usedSpaceInPercent = 100;
			}
			if (dbcs.getFreeSpace() > -1) {
				spaceUsedInPercentText.setText(usedSpaceInPercent + "%");
			}
		}
	}
	
	private void setPriceTableAssigmentValues() {
		// Shares the diag check with setDiagnosticValues; the tree is expanded fully so assignable
		// events are visible at once.
		if (getPartNode().getOutput("diag") != null) {
			priceAssignmentTreeViewer.setInput(dbcs);
			priceAssignmentTreeViewer.expandAll();
		}
	}
	
	/**
	 * Creates the database structure from the given diagnostic json.
	 * @param config the diagnostic output of the node
	 */
	private void readEventConfigStructFromJson(String config) {
		// A new structure on each call, so viewers must receive it again through setInput.
		dbcs = new DatabaseConfigStruct(config);
	}
	
	/**
	 * Called by the e4 framework to save: writes the logging config to the node's "config"
	 * property when serialization succeeds and clears the dirty flag. Price data is not part of
	 * this save.
	 */
	@Persist
	/** 
	 * Save all values of this editor.
	 * @param dirty
	 */
	public void save(final MDirtyable dirty) {
		final String json = toJson();
		if (json != null) {
			foxService.sendUpdateProperty("config", toJson(), getPartNode().getId());
		}
		setDirty(false);
	}
	
	/**
	 * Creates the json string of all values.
	 * @return
	 */
	private String toJson() {
		// Writes {"objs":[...],"types":[...]}, each element holding "id" and arrays of input and
		// output event keys, the layout readDataFromJson reads. Objects whose node the service no
		// longer knows are left out, while types are always written; null comes back if writing
		// fails.
		final JsonFactory jFactory = new JsonFactory();
        try {
        	StringWriter sw = new StringWriter();
            JsonGenerator jg = jFactory.createGenerator(sw);
            
            jg.writeStartObject();
            
            jg.writeFieldName("objs");
            jg.writeStartArray();
            for (DBLoggerEntry obj : dbLoggerData.getNodes()) {
            	// Example: a saved node that was deleted from the system is dropped here, so the
            	// next load no longer lists it.
            	if (foxService.getFoxNodeById(obj.getId()) != null) {
            		jg.writeStartObject();
            		jg.writeStringField("id", obj.getId());
            		jg.writeFieldName("in");
            		jg.writeStartArray();
            		for (FoxEventDesc inFed : obj.getInEvents()) {
            			jg.writeString(inFed.getKey());
            		}
            		jg.writeEndArray();
            		jg.writeFieldName("out");
            		jg.writeStartArray();
            		for (FoxEventDesc outFed : obj.getOutEvents()) {
            			jg.writeString(outFed.getKey());
            		}
            		jg.writeEndArray();
            		jg.writeEndObject();
            	}
            }
            jg.writeEndArray();
            jg.writeFieldName("types");
            jg.writeStartArray();
            for (DBLoggerEntry type : dbLoggerData.getNodeTypes()) {
            	jg.writeStartObject();
        		jg.writeStringField("id", type.getId());
        		jg.writeFieldName("in");
        		jg.writeStartArray();
        		for (FoxEventDesc inFed : type.getInEvents()) {
        			jg.writeString(inFed.getKey());
        		}
        		jg.writeEndArray();
        		jg.writeFieldName("out");
        		jg.writeStartArray();
        		for (FoxEventDesc outFed : type.getOutEvents()) {
        			jg.writeString(outFed.getKey());
        		}
        		jg.writeEndArray();
        		jg.writeEndObject();
            }
            jg.writeEndArray();
            
            jg.writeEndObject();
            jg.close();
            return sw.toString();
        } catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Read data from json.
	 */
	private void readDataFromJson() {
		logger.info("Read data from json");
		// dbLoggerData always starts empty, so a missing or empty config yields no nodes and no
		// types.
		dbLoggerData = new DBLoggerData();
		String jsonText = (String) getPartNode().getProperty("config");
		if (jsonText != null && !jsonText.equals("")) {
			final JsonFactory factory = new JsonFactory();
	        
	        try {
	            JsonParser jp = factory.createParser(jsonText); 
	            jp.nextToken(); //START_OBJECT
	            // Tokens are walked by hand: "objs" elements become object entries (true), "types"
	            // elements type entries (false). Within an element "id" has to come before "in"
	            // and "out", because event keys are resolved through the entry's id; toJson writes
	            // them in that order.
	            while (jp.nextToken() != JsonToken.END_OBJECT) {
	              
	            	// object list
	            	if (jp.getCurrentName().equals("objs")) {
	            		jp.nextToken(); //ARRAY
	            		
	            		// objects
	            		while (jp.nextToken() != JsonToken.END_ARRAY) { 
	            			DBLoggerEntry entry = new DBLoggerEntry(true);
	            			dbLoggerData.addNode(entry);
		            		
		            		// fields for the objects
	            			String currentName;
	            			while (jp.nextToken() != JsonToken.END_OBJECT) {
	            				currentName = jp.getCurrentName();
	            				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
	            				if (currentName.equals("id")) {
	            					entry.setId(jp.getValueAsString());
	            				} else if (currentName.equals("in")) {
	            					while (jp.nextToken() != JsonToken.END_ARRAY) { 
	            						// Each key is turned back into the event description of
	            						// the entry's node or type; a key that no longer exists
	            						// resolves to null.
	            						entry.addInEvent(getFoxEventDescByKey(entry, jp.getValueAsString(), true));
	            					}
	            				} else if (currentName.equals("out")) {
	            					while (jp.nextToken() != JsonToken.END_ARRAY) { 
	            						entry.addOutEvent(getFoxEventDescByKey(entry, jp.getValueAsString(), false));
	            					}
	            				}
	            			}
	            		}
	            	
	            	} else if (jp.getCurrentName().equals("types")) {
	            		jp.nextToken(); //ARRAY
	            		
	            		// types
	            		while (jp.nextToken() != JsonToken.END_ARRAY) { 
	            			DBLoggerEntry entry = new DBLoggerEntry(false);
	            			dbLoggerData.addType(entry);
		            		
		            		// fields for the types
	            			String currentName;
	            			while (jp.nextToken() != JsonToken.END_OBJECT) {
	            				currentName = jp.getCurrentName();
	            				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
	            				if (currentName.equals("id")) {
	            					entry.setId(jp.getValueAsString());
	            				} else if (currentName.equals("in")) {
	            					while (jp.nextToken() != JsonToken.END_ARRAY) { 
	            						entry.addInEvent(getFoxEventDescByKey(entry, jp.getValueAsString(), true));
	            					}
	            				} else if (currentName.equals("out")) {
	            					while (jp.nextToken() != JsonToken.END_ARRAY) { 
	            						entry.addOutEvent(getFoxEventDescByKey(entry, jp.getValueAsString(), false));
	            					}
	            				}
	            			}
	            		}
	            	}
	            }
	        } catch (IOException e) {
				e.printStackTrace();
			}
		}
		logger.info("Data read");
	}
	
	/**
	 * Returns the fox event desc by the entry and key.
	 * @param entry
	 * @param eventKey
	 * @param input
	 * @return
	 */
	private FoxEventDesc getFoxEventDescByKey(DBLoggerEntry entry, String eventKey, boolean input) {
		// Object entries reach their description through the node's description id, while type
		// entries carry the description id themselves. Null comes back when the node, the
		// description or the key is unknown.
		FoxNodeDesc desc = null;
		
		if (entry.isObject()) {
			FoxNode node = foxService.getFoxNodeById(entry.getId());
			if (node != null) {
				desc = foxService.getFoxNodeDescById(node.getDescId());
			}
		} else {
			desc = foxService.getFoxNodeDescById(entry.getId());
		}
		if (desc != null) {
			if (input) {
				if (desc.getInDescs() != null) {
					for (FoxEventDesc fed : desc.getInDescs()) {
						if (fed.getKey().equals(eventKey)) {
							return fed;
						}
					}
				}
			} else {
				if (desc.getOutDescs() != null) {
					for (FoxEventDesc fed : desc.getOutDescs()) {
						if (fed.getKey().equals(eventKey)) {
							return fed;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Adds the columns for the input/output viewer.
	 * @param viewer the tree viewer
	 * @param lp the cell label provider for the columns.
	 */
	private void addInputsOutputsColumns(TreeViewer viewer, CellLabelProvider lp) {
		// columns for the viewer
		TreeViewerColumn nameColumn = new TreeViewerColumn(viewer, SWT.NONE);
		// The three columns (name, key, unit) all use the same label provider passed in.
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(200);
		nameColumn.setLabelProvider(lp);
		
		TreeViewerColumn keyColumn = new TreeViewerColumn(viewer, SWT.NONE);
		keyColumn.getColumn().setText(Loc.get("key"));
		keyColumn.getColumn().setWidth(150);
		keyColumn.setLabelProvider(lp);
		
		TreeViewerColumn unitColumn = new TreeViewerColumn(viewer, SWT.NONE);
		unitColumn.getColumn().setText(Loc.get("unit"));
		unitColumn.getColumn().setWidth(150);
		unitColumn.setLabelProvider(lp);
	}
	
	
	@SuppressWarnings("unused")
	private void setChecked(Object obj, boolean state) {
		if (obj instanceof DBLoggerEntry) {
			nodeTypesViewer.setChecked(obj, state);
			DBLoggerEntry entry = (DBLoggerEntry) obj;
			if (state) {
				dbLoggerData.addType(entry);
			} else {
				dbLoggerData.removeType(entry.getId());
			}
		} else if (obj instanceof DBLoggerCategory) {
			DBLoggerCategory dc = (DBLoggerCategory) obj;
			nodeTypesViewer.setChecked(obj, state);
			for (Object o : dc.getObjects()) {
				setChecked(o, state);
			}
		}
	}
	
	/**
	 * Create and return container with the data.
	 * @return the data container with the categories.
	 */
	private DBLoggerDataContainer getDataConainer() {
		// Mirrors the service's description tree: node descriptions become type entries,
		// description categories become logger categories filled by addDataContainerItem. A
		// description already saved as a type reuses that saved entry, so its checked state and
		// chosen events carry over; otherwise a fresh type entry gets the events whose flags
		// include bit value 32. If several saved types share an id, the last one wins.
		logger.info("Create data container");
		final DBLoggerDataContainer dataContainer = new DBLoggerDataContainer();
		for (AbstractModelObject amo : foxService.getFoxDescs().getFoxDescs()) {
			if (amo instanceof FoxNodeDesc) {
				FoxNodeDesc desc = (FoxNodeDesc) amo;
				DBLoggerEntry entry = null;
				// iterate through all saved entries and search for the desc
				for (DBLoggerEntry typeEntry : dbLoggerData.getNodeTypes()) {
					if (typeEntry.getId().equals(desc.getId())) {
						entry = typeEntry;
					}
				}
				if (entry == null) {
					entry = new DBLoggerEntry(false, desc.getId());
					if (desc != null) {
						if (desc.getInDescs() != null) {
							for (FoxEventDesc ed : desc.getInDescs()) {
								if ((ed.getFlags() & 32) > 0) {
									entry.addInEvent(ed);
								}
							}
						}
						if (desc.getOutDescs() != null) {
							for (FoxEventDesc ed : desc.getOutDescs()) {
								if ((ed.getFlags() & 32) > 0) {
									entry.addOutEvent(ed);
								}
							}
						}
					}
				}
				dataContainer.addObject(entry);
			} else if (amo instanceof FoxDescCategory) {
				FoxDescCategory cat = (FoxDescCategory) amo;
				DBLoggerCategory dbCat = new DBLoggerCategory(cat.getName());
				dataContainer.addObject(dbCat);
				
				addDataContainerItem(cat, dbCat);
			}
		}
		logger.info("Data container created");
		return dataContainer;
	}
	
	/**
	 * Goes through all elements and adds them to the data container.
	 * @param cat
	 * @param dbCat
	 */
	private void addDataContainerItem(FoxDescCategory cat, DBLoggerCategory dbCat) {
		// Same mapping as getDataConainer for one category level, calling itself for subcategories
		// so the logger tree keeps the nesting of the descriptions.
		if (cat.getObjects() != null && cat.getObjects().size() > 0) {
			for (AbstractModelObject amo : cat.getObjects()) {
				if (amo instanceof FoxNodeDesc) {
					FoxNodeDesc desc = (FoxNodeDesc) amo;
					DBLoggerEntry entry = null;
					// iterate through all saved entries and search for the desc
					for (DBLoggerEntry typeEntry : dbLoggerData.getNodeTypes()) {
						if (typeEntry.getId().equals(desc.getId())) {
							entry = typeEntry;
						}
					}
					if (entry == null) {
						entry = new DBLoggerEntry(false, desc.getId());
						if (desc != null) {
							if (desc.getInDescs() != null) {
								for (FoxEventDesc ed : desc.getInDescs()) {
									if ((ed.getFlags() & 32) > 0) {
										entry.addInEvent(ed);
									}
								}
							}
							if (desc.getOutDescs() != null) {
								for (FoxEventDesc ed : desc.getOutDescs()) {
									if ((ed.getFlags() & 32) > 0) {
										entry.addOutEvent(ed);
									}
								}
							}
						}
					}
					dbCat.addObject(entry);
				} else if (amo instanceof FoxDescCategory) {
					FoxDescCategory newCat = (FoxDescCategory) amo;
					DBLoggerCategory newDbCat = new DBLoggerCategory(newCat.getName());
					dbCat.addObject(newDbCat);
					addDataContainerItem(newCat, newDbCat);
				}
			}
		}
	}
	
	/**
	 * Change the selection elements.
	 * @param entry the data logger entry
	 */
	private void changeSelection(DBLoggerEntry entry) {
		// change selected element
		selectedEntry = entry;
		// Both trees are rebuilt from the entry's description and expanded before checks are set.
		// For an object whose node no longer exists the method stops there; otherwise each event
		// the entry holds is checked. The trees contain the entry's own event objects (see
		// createInputOutputItems), so setChecked finds them.
		if (entry != null) {
			// set the data for the tables 
			inputsTableViewer.setInput(createInputOutputItems(true, entry));
			outputsTableViewer.setInput(createInputOutputItems(false, entry));
			
			// set the checks in the table
			inputsTableViewer.expandAll();
			outputsTableViewer.expandAll();
			if (entry.isObject() && foxService.getFoxNodeById(entry.getId()) == null) {
				return;
			}
			if (entry.getInEvents() != null && entry.getInEvents().size() > 0) {
				for (FoxEventDesc fed : entry.getInEvents()) {
					inputsTableViewer.setChecked(fed, true);
				}
				UIUtils.updateCheckTreeViewer(inputsTableViewer);
			}
			if (entry.getOutEvents() != null && entry.getOutEvents().size() > 0) {
				for (FoxEventDesc fed : entry.getOutEvents()) {
					outputsTableViewer.setChecked(fed, true);
				}
				UIUtils.updateCheckTreeViewer(outputsTableViewer);
			}
		} else {
			inputsTableViewer.setInput(null);
			outputsTableViewer.setInput(null);
		}
	}
	
	/**
	 * Gets all input or output descs from the given fox desc.
	 * @param input <code>true</code> if only inputs should be created, <code>false</code> otherwise.
	 * @param entry the data logger entry
	 * @return the list of descs
	 */
	private List<DBLoggerCategory> createInputOutputItems(boolean input, DBLoggerEntry entry) {
		// Groups the description's inputs or outputs by category name in order of first
		// appearance: events A (X), B (Y), C (X) give X with A and C, then Y with B. Where the
		// entry already holds an event with the same key, that object is used instead of the
		// description's, so the objects checked in changeSelection and edited by the check
		// listeners are the ones the tree shows. No description or no events gives an empty list.
		final List<DBLoggerCategory> categories = new LinkedList<DBLoggerCategory>();
		
		FoxNodeDesc desc = null; 
		if (entry.isObject()) {
			FoxNode node = foxService.getFoxNodeById(entry.getId());
			if (node != null) {
				desc = foxService.getFoxNodeDescById(node.getDescId());
			}
		} else {
			desc = foxService.getFoxNodeDescById(entry.getId());
		}
		//is input
		if (input) {
			if (desc != null && desc.getInDescs() != null && desc.getInDescs().size() > 0) {
				for (FoxEventDesc inDesc : desc.getInDescs()) {
					// get the element if exists
					DBLoggerCategory category = null;
					for (DBLoggerCategory cat : categories) {
						if (cat.getName().equals(inDesc.getCategory())) {
							category = cat;
							break;
						}
					}
					// create the new category
					if (category == null) {
						category = new DBLoggerCategory(inDesc.getCategory());
						categories.add(category);
					}
					category.addObject(entry.getInEventByKey(inDesc.getKey()) != null ?
							entry.getInEventByKey(inDesc.getKey()) : inDesc);
				}
			} else {
				return categories;
			}
		// is output
		} else {
			if (desc != null && desc.getOutDescs() != null && desc.getOutDescs().size() > 0) {
				for (FoxEventDesc outDesc : desc.getOutDescs()) {
					
					// get the element if exists
					DBLoggerCategory category = null;
					for (DBLoggerCategory cat : categories) {
						if (cat.getName().equals(outDesc.getCategory())) {
							category = cat;
							break;
						}
					}
					// create the new category
					if (category == null) {
						category = new DBLoggerCategory(outDesc.getCategory());
						categories.add(category);
					}
					// add the object, set the old one if it exists
					category.addObject(entry.getOutEventByKey(outDesc.getKey()) != null ?
							entry.getOutEventByKey(outDesc.getKey()) : outDesc);
				}
			} else {
				return categories;
			}
		}
		return categories;
	}
	
	/**
	 * Removes a node from the list.
	 */
	private void removeNode() {
		// Removes each selected node entry from dbLoggerData by id, then resets the table input
		// and marks the part dirty, since nodes are saved only through save.
		IStructuredSelection sel = nodesViewer.getStructuredSelection();
		if (sel.getFirstElement() == null || sel.toArray() == null) {
			return;
		}
		for (Object element : sel.toArray()) {
			if (!(element instanceof DBLoggerEntry)) {
				continue;
			}
			DBLoggerEntry obj = (DBLoggerEntry) element;
			dbLoggerData.removeNode(obj.getId());
		}
		nodesViewer.setInput(dbLoggerData.getNodes());
		setDirty(true);
	}
}
