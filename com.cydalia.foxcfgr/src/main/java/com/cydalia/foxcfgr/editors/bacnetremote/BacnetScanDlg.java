/*
 * Dialog for choosing BACnet objects from scan results and returning the checked ones as a
 * configuration. Scan results arrive as JSON, either as lastScan at construction or through
 * updateEvent with a "scan:" prefix. readScanJson turns that JSON into type containers holding
 * ObjectIdentifierSelection leaves, and the list becomes the tree viewer's input. Check state
 * lives in the leaves' selected flags: listeners write those flags and refresh the tree, and the
 * check-state provider reads them back. Other messages only update the status label.
 * createDialogArea must run before updateEvent, because recvStatus and updateButtonStates use the
 * widgets it creates.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.LoggerFactory;

public class BacnetScanDlg extends MyDialog {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	
	/**
	 * Tree model. Each scan message replaces it with a new list, and getConfiguredObjects reads
	 * the checked leaves from it.
	 */
	private List<BacnetScanTypeContainer> bacObjects = new LinkedList<>();
	/**
	 * Objects already configured. readScanJson pre-checks any scanned leaf whose type and instance
	 * appear here; null means nothing is pre-checked.
	 */
	private List<ObjectIdentifier> configuredObjects;

	private CheckboxTreeViewer treeViewer;
	private Label statusText;
	private FoxService foxService;

	/**
	 * Stored scan JSON. When it is not null, createDialogArea fills the tree from it before any
	 * new scan message arrives.
	 */
	private String lastScan = null;
	
	private Button selectAllCheckBox;
	
	private Text searchTextField;
	
	public BacnetScanDlg(Shell parentShell, List<ObjectIdentifier> configuredObjects,
			FoxService foxService) {
		super(parentShell, Loc.get("scan_bacnet_objects"), "cmd_Search",
				new Point(600, 500), true, true, false);
		
		this.configuredObjects = configuredObjects;
		this.foxService = foxService;
		logger.debug("configuredObjects: {}", (configuredObjects!=null?configuredObjects.size():0));
	}
	
	public BacnetScanDlg(Shell parentShell, List<ObjectIdentifier> configuredObjects,
			FoxService foxService, String lastScan) {
		super(parentShell, Loc.get("scan_bacnet_objects"), "cmd_Search",
				new Point(600, 500), true, true, false);
		
		this.configuredObjects = configuredObjects;
		this.lastScan = lastScan;
		this.foxService = foxService;
		logger.debug("configuredObjects: {}", (configuredObjects!=null?configuredObjects.size():0));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		System.out.println("Create dialog area");
		
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		selectAllCheckBox = new Button(container, SWT.CHECK);
		selectAllCheckBox.setText(Loc.get("select_all"));
		selectAllCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
				false, false));
		selectAllCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(treeViewer != null){
					boolean selectAll = selectAllCheckBox.getSelection();
					for(BacnetScanTypeContainer btc : bacObjects){
						for(ObjectIdentifierSelection oid :btc.getBacObjects()){
							oid.setSelected(selectAll);
						}
					}
					treeViewer.refresh();
				}
				super.widgetSelected(e);
			}
			
		});
		
		// The label is added to parent, not container, so it sits in its own row below the grid
		// holding the search field and tree.
		this.statusText = new Label(parent, SWT.NONE);
		statusText.setText("Status:");
		
		searchTextField = new Text(container, SWT.BORDER);
		searchTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		
		// One filter instance is shared by the search listener, which sets its text, and the tree
		// viewer, which applies it on refresh.
		final BacnetSearchFilter filter = new BacnetSearchFilter();
		
		searchTextField.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {

				filter.setSearchText(searchTextField.getText());
				treeViewer.refresh();
				
				// Non-empty search text expands every container so that matching leaves become
				// visible. Clearing the text collapses the tree back to its type containers.
				if(searchTextField.getText() != null && !searchTextField.getText().equals("")){
					treeViewer.expandAll();
				} else{
					treeViewer.collapseAll();
				}
			}
		});
		
		treeViewer = new CheckboxTreeViewer(container, SWT.BORDER
				| SWT.FULL_SELECTION | SWT.MULTI);
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		// Spanning two columns puts the tree on its own full-width row below the select-all box
		// and search field.
		treeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		treeViewer.addFilter(filter);
		treeViewer.setUseHashlookup(true);
		treeViewer.setContentProvider(new BacnetScanDlgObjectsContentProvider());
		
		BacnetScanDlgObjectsLabelProvider labelProvider = new BacnetScanDlgObjectsLabelProvider(foxService);

		treeViewer.setLabelProvider(labelProvider);
		createColumns(labelProvider, treeViewer);

		// Containers hold no flag of their own and derive their state from their children. For
		// example, with three leaves of which one is selected, the container shows as checked and
		// grayed.
		treeViewer.setCheckStateProvider(new ICheckStateProvider() {

			public boolean isGrayed(Object element) {
				if (element instanceof BacnetScanTypeContainer) {
					return ((BacnetScanTypeContainer) element).isGrayed();
				}
				// We do not allow grayed out leafs
				return false;
			}

			public boolean isChecked(Object element) {
				if (element instanceof BacnetScanTypeContainer) {
					return ((BacnetScanTypeContainer) element).isSelected();
				}
				if (element instanceof ObjectIdentifierSelection) {
					return ((ObjectIdentifierSelection) element).isSelected();
				}
				return false;
			}

		});

		// Checking a container sets every child to the same state. Checking a leaf refreshes its
		// parent so that the parent's checked and grayed state is recomputed.
		treeViewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {

				if (event.getElement() != null
						&& event.getElement() instanceof BacnetScanTypeContainer) {
					((BacnetScanTypeContainer) event.getElement())
							.setChildrenSelected(event.getChecked());
					treeViewer.refresh(((BacnetScanTypeContainer) event
							.getElement()));
				} else if (event.getElement() != null
						&& event.getElement() instanceof ObjectIdentifierSelection) {
					ObjectIdentifierSelection bacObject = ((ObjectIdentifierSelection) event
							.getElement());
					bacObject.setSelected(event.getChecked());
					treeViewer.refresh(bacObject.getParent());
				}
			}

		});

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) 
						treeViewer.getSelection();
				if (sel == null || sel.getFirstElement() == null) {
					return;
				}
				
				// Selecting rows in the list checks any unchecked leaves among them. A leaf that
				// is already checked stays checked, so selecting a row never unchecks it.
				for (Object element : sel.toArray()) {
					if (element != null && element instanceof ObjectIdentifierSelection) {
						ObjectIdentifierSelection oids =
								(ObjectIdentifierSelection) element;

						if (oids.isSelected() == false) {
							oids.setSelected(true); // Selection from list should select checkbox
							treeViewer.refresh(element);
							treeViewer.refresh(oids.getParent()); // parent needs redraw to show folder selected
							
						} else {
							// We should not deselect selections within list. 
						}
					}
				}
			}

		});

		// Expanding first makes the viewer create items at every level, then collapsing leaves
		// only the type containers open to view.
		if (lastScan != null) {
			bacObjects = readScanJson(lastScan);
			treeViewer.setInput(bacObjects);
			treeViewer.expandAll();
			treeViewer.collapseAll();
		}
		
		updateButtonStates();
		return container;

	}

	/**
	 * Column order must match the column indices handled in
	 * BacnetScanDlgObjectsLabelProvider.update: 0 name, 1 instance, 2 units, 3 description.
	 */
	private void createColumns(BacnetScanDlgObjectsLabelProvider labelProvider, CheckboxTreeViewer treeViewer) {
		
		TreeViewerColumn c = new TreeViewerColumn(treeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("name"));
		c.getColumn().setWidth(200);
		c.setLabelProvider(labelProvider);
		
		c = new TreeViewerColumn(treeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("instance"));
		c.getColumn().setWidth(60);
		c.setLabelProvider(labelProvider);

		c = new TreeViewerColumn(treeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("units"));
		c.getColumn().setWidth(50);
		c.setLabelProvider(labelProvider);
		
		c = new TreeViewerColumn(treeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("description"));
		c.getColumn().setWidth(250);
		c.setLabelProvider(labelProvider);
	}

	// Get selected configuration to be added to configuration
	public BacConfContainer getConfiguredObjects() {

		// Builds one BacConfObject for each checked leaf. The type comes from the leaf's parent
		// container, and the name, description, unit and instance come from the leaf.
		BacConfContainer conf = new BacConfContainer();
		BacConfObject bco;
		
		for (BacnetScanTypeContainer btc : bacObjects) {
			if (btc.getBacObjects() != null) {
				for (ObjectIdentifierSelection oids : btc.getBacObjects()) {
					if (oids.isSelected()) {
						bco = new BacConfObject();
						bco.setInstance(oids.getInstance());
						bco.setType(oids.getParent().getType());
						bco.setName(oids.getName());
						bco.setDesc(oids.getDescription());
						bco.setUnit(oids.getUnit());					
						conf.addBacConfObject(bco);
					}
				}
			}
		}
		return conf;
	}

	/**
	 * Object count taken from the last "Found N ..." message. It is put in front of later status
	 * messages until a "SCAN DONE" message resets it to 0.
	 */
	private int objCnt = 0;
	
	private void recvStatus(String msg) {
		if (msg != null) {
			
			// The text after the 5-character "scan:" prefix is the JSON list. It replaces the
			// whole tree input, including any check state the user has set.
			if (msg.startsWith("scan:")) {
				
				bacObjects = readScanJson(msg.substring(5));
				
				treeViewer.setInput(bacObjects);
				treeViewer.expandAll();
				treeViewer.collapseAll();
				
			} else {
				if (msg.startsWith("Found ")) {
					// msgs like "Found 22 objects."
					int end = msg.indexOf(" ", 6);
					String cnt = msg.substring(6, end);
					objCnt = Integer.parseInt(cnt);
				} else if (msg.startsWith("SCAN DONE")) {
					objCnt = 0;
				}
				// With objCnt 22, the label reads "Status: 22 objects found. Found 22 objects.",
				// and later messages keep the prefix until "SCAN DONE" resets it.
				if (objCnt > 0) {
					msg = objCnt+" objects found. "+msg;
				}
				
				statusText.setText("Status: "+msg);
				statusText.pack();
			}
		}
	}

	// Json input
	private List<BacnetScanTypeContainer> readScanJson(String json) {
		
		// Expects an array of objects with "t" (int type), "n" (name) and "o", an array of leaf
		// objects with "i" (instance), "n", "d" and "u". Unknown fields are skipped only when they
		// hold scalar values.
		List<BacnetScanTypeContainer> scannedObjects = new LinkedList<BacnetScanTypeContainer>();
		try {
			
			JsonParser jp = new JsonFactory().createParser(json);

			if (jp != null) {
				// Consumes the opening array token, so the loop below starts at each container
				// object.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					BacnetScanTypeContainer btc = new BacnetScanTypeContainer();
					scannedObjects.add(btc);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						jp.nextToken();
						int type = 0;
						if ("t".equals(field)) {
							type = jp.getValueAsInt();
							btc.setType(type);
						} else if ("n".equals(field)) {
							btc.setName(jp.getValueAsString());
						} else if ("o".equals(field)) {
							List<ObjectIdentifierSelection> oidList = new LinkedList<>();
							btc.setObjects(oidList);							
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								ObjectIdentifierSelection oid = new ObjectIdentifierSelection();
								btc.addBacnetObject(oid);
								oid.setParent(btc);
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									String oField = jp.getCurrentName();
									jp.nextToken();
									if ("i".equals(oField)) {
										oid.setInstance(jp.getValueAsInt());

										// The match uses the container's type as set so far, so
										// only a "t" field that comes before "o" is seen here;
										// otherwise the type is still 0.
										if(configuredObjects != null && configuredObjects.contains(new ObjectIdentifier(oid.getParent().getType(), oid.getInstance()))){
									        oid.setSelected(true);
										}
										
									} else if ("n".equals(oField)) {
										oid.setName(jp.getValueAsString());
									} else if ("d".equals(oField)) {
										oid.setDescription(jp.getValueAsString());
									} else if ("u".equals(oField)) {
										oid.setUnit(jp.getValueAsString());
									}
								}
							}
						}
					}
				}

				return scannedObjects;
			}

		} catch (JsonParseException e) {
			// A parse or read failure empties the list, so the caller gets an empty tree instead
			// of a partial one.
			e.printStackTrace();
			scannedObjects.clear();
		} catch (IOException e) {
			e.printStackTrace();
			scannedObjects.clear();
		}

		return scannedObjects;
	}

	/**
	 * Entry point for scan messages: routes the message through recvStatus and then updates which
	 * controls are enabled.
	 */
	public void updateEvent(String msg) {
		logger.debug("msgReceived:{}", msg);
		recvStatus(msg);
		updateButtonStates();
	}

	/**
	 * Enables the select-all box and the search field whenever bacObjects is not null.
	 */
	private void updateButtonStates() {
		boolean enabled = (bacObjects != null);
		selectAllCheckBox.setEnabled(enabled);
		searchTextField.setEnabled(enabled);
	}
}
