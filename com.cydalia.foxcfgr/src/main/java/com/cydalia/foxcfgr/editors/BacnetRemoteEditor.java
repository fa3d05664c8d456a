/*
 * Lists the BACnet objects configured on a remote device node and keeps that node's "conf"
 * property in sync as a JSON array. createControls builds the buttons and the tree, then
 * readConfig parses "conf" into configuredObjects and resolves each entry to a model node through
 * getNodeObj. Setting poll intervals, scanning and deleting each change configuredObjects,
 * serialize it with createRemDevConfig and send it back with sendUpdateProperty. Messages on the
 * "updateEvent" topic update the status label, store the latest scan result in lastScan and are
 * passed to an open scan dialog. lastScan decides whether scanning sends a new scan command and
 * whether the create button is enabled.
 */
package com.cydalia.foxcfgr.editors;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.bacnetremote.BacConfContainer;
import com.cydalia.foxcfgr.editors.bacnetremote.BacConfObject;
import com.cydalia.foxcfgr.editors.bacnetremote.BacnetRemoteContentProvider;
import com.cydalia.foxcfgr.editors.bacnetremote.BacnetRemoteEditingSupport;
import com.cydalia.foxcfgr.editors.bacnetremote.BacnetRemoteLabelProvider;
import com.cydalia.foxcfgr.editors.bacnetremote.BacnetScanDlg;
import com.cydalia.foxcfgr.editors.bacnetremote.PollIntervalDlg;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.slf4j.LoggerFactory;

public class BacnetRemoteEditor extends AbstractEditor {
	@SuppressWarnings("null")
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	
	@Inject
	Shell shell;
	private TreeViewer viewer;
	
	/**
	 * Input of the tree; readConfig replaces it with a freshly parsed container, and the scan
	 * dialog's result replaces it when that dialog closes with OK.
	 */
	private BacConfContainer configuredObjects = new BacConfContainer();
	
	/**
	 * Non-null only while a scan dialog is open, so getNotifiedEvent knows where to forward
	 * incoming messages.
	 */
	private BacnetScanDlg dlg = null;
	private Label statusLabel;
	
	/**
	 * Text of the last "scan:" message with its prefix removed; it stays null until such a message
	 * arrives, which keeps the create button disabled.
	 */
	private String lastScan = null;
	
	private ImageButton deleteButton;
	private ImageButton createObjectsButton;
	private ImageButton scanObjectsButton;
	
	@PostConstruct
	public void createControls(final Composite parent, MPart part) {
		setMPart(part);
		parent.setLayout(new GridLayout(1, false));
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL,true, true));
		mainComposite.setLayout(new GridLayout(5, false));
		statusLabel = new Label(mainComposite, SWT.NONE);
		statusLabel.setText(Loc.get("bacnet_objects") + " : ");
		statusLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
	
		// sets the poll interval of the selected objects
		createObjectsButton = new ImageButton(mainComposite,"Next",Loc.get("bacnet_set_pollinterval"));
		createObjectsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = viewer.getStructuredSelection();
				// The first selected element only presets the dialog; a non-object row starts it
				// at 0.
				if(sel!=null && sel.getFirstElement()!=null) {
					Object o = sel.getFirstElement();
					int pollInterval = 0;
					if(o instanceof BacConfObject) {
						BacConfObject bco = (BacConfObject)o;
						pollInterval = bco.getPollInterval();
					}
					PollIntervalDlg dlg = new PollIntervalDlg(shell, foxService, pollInterval);
					// On OK the chosen interval goes to every selected BacConfObject, not just the
					// first one.
					if(dlg.open()==Window.OK) {
							
						pollInterval = dlg.getPollInterval();
						@SuppressWarnings("unchecked")
						Iterator<Object> it = sel.iterator();
						while(it.hasNext()) {
							Object obj = it.next();
							if(obj instanceof BacConfObject) {
								((BacConfObject)obj).setPollInterval(pollInterval);
							}
						}
					
						// Serialized after the intervals change so the sent config carries the new
						// values.
						String jsonConfig = createRemDevConfig();
						foxService.sendUpdateProperty("conf", jsonConfig, getPartNode().getId());
						
						viewer.refresh();
					}
							
				}
				super.mouseDown(e);
			}
		});
		
		deleteButton = new ImageButton(mainComposite, "Delete", Loc.get("delete_bacnet_objects"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// This button deletes the objects from the model tree
				deleteSelectedObjects();
				super.mouseDown(e);
			}
		});
		createObjectsButton = new ImageButton(mainComposite, "CreateAndUpdate", Loc.get("create_bacnet_objects"));
		createObjectsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only sends the command; the tree is not changed here.
				foxService.sendCmd(getPartNode().getId(), "createobjects");
				super.mouseDown(e);
			}
		});
		scanObjectsButton = new ImageButton(mainComposite, "cmd_Search.gif", Loc.get("scan_bacnet_objects"));
		scanObjectsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// checks if we have a last scan
				if(lastScan==null) {
					// no last scan exists
					// send message to ss
					foxService.sendCmd(getPartNode().getId(), "scanobjects");
					// opens a dialog where we can configures things
					dlg = new BacnetScanDlg(parent.getShell(), configuredObjects.getFlatList(), foxService);
				}
				else {
					// a last scan exist
					// opens a dialog where we can configures things
					dlg = new BacnetScanDlg(parent.getShell(), configuredObjects.getFlatList(), foxService, lastScan);
				}
				// Cancel leaves configuredObjects and the node's config untouched.
				if(dlg.open() == Window.OK) {
					configuredObjects = dlg.getConfiguredObjects();
					// set configured objects into viewer
					viewer.setInput(configuredObjects);
					// send message to ss
					String jsonConfig = createRemDevConfig();
					foxService.sendUpdateProperty("conf", jsonConfig, getPartNode().getId());
					updateButtonStates();
				}
				// Cleared after the dialog closes so later events are not forwarded to a disposed
				// dialog.
				dlg = null;
				super.mouseDown(e);
			}
		});
		// SWT.MULTI lets the poll-interval and delete buttons act on several rows at once.
		viewer = new TreeViewer(mainComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		Tree tree = viewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		
		viewer.setContentProvider(new BacnetRemoteContentProvider());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonStates();
			}
		});

		// LabelProvider für die Spalten
		BacnetRemoteLabelProvider labelProvider = new BacnetRemoteLabelProvider(foxService);
		viewer.setLabelProvider(labelProvider);

		// Name
		TreeViewerColumn viewerColumnName = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn columnName = viewerColumnName.getColumn();
		columnName.setWidth(200);
		columnName.setText(Loc.get("name"));
		viewerColumnName.setLabelProvider(labelProvider);

		// Instance
		TreeViewerColumn viewerColumnInstance = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn columnInstance = viewerColumnInstance.getColumn();
		columnInstance.setWidth(60);
		columnInstance.setText(Loc.get("instance"));
		viewerColumnInstance.setLabelProvider(labelProvider);

		// Unit
		TreeViewerColumn viewerColumnUnit = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn columnUnit = viewerColumnUnit.getColumn();
		columnUnit.setWidth(50);
		columnUnit.setText(Loc.get("units"));
		viewerColumnUnit.setLabelProvider(labelProvider);

		// Description
		TreeViewerColumn viewerColumnDescription = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn columnDescription = viewerColumnDescription.getColumn();
		columnDescription.setWidth(200);
		columnDescription.setText(Loc.get("description"));
		viewerColumnDescription.setLabelProvider(labelProvider);
		
		// COV
		TreeViewerColumn viewerColumnCOV = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn columnCOV = viewerColumnCOV.getColumn();
		columnCOV.setWidth(50);
		columnCOV.setText("COV");
		viewerColumnCOV.setLabelProvider(labelProvider);

		// PollInterval
		TreeViewerColumn viewerColumnPoll = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn columnPoll = viewerColumnPoll.getColumn();
		columnPoll.setWidth(50);
		columnPoll.setText(Loc.get("poll"));
		viewerColumnPoll.setLabelProvider(labelProvider);
		// Index 5 is the poll column, the sixth column after name, instance, unit, description and
		// COV.
		viewerColumnPoll.setEditingSupport(new BacnetRemoteEditingSupport(viewer, 5, foxService, this));
		
		//---------------------------------------------------------------------
		
		readConfig();
	
		// Runs after readConfig with an empty selection and no scan yet, so delete and create
		// start disabled.
		updateButtonStates();
		
	}
	
	//----------------------------------------------------------- 
	
	private String createRemDevConfig() {
		// Builds one JSON object per configured entry, grouped by type in the container's key
		// order. "p" is written only for intervals above 0. For example, type 0 instance 3 poll 0
		// and type 2 instance 7 poll 30 give [{"t":0,"i":3},{"t":2,"i":7,"p":30}]. If writing
		// fails, the exception is printed and the text written so far is returned.
		logger.debug("createRemDevConfig...");
		StringWriter sw =  new StringWriter();
		try {
			JsonGenerator jg = new JsonFactory().createGenerator(sw);
			jg.writeStartArray();
			for(Integer type : configuredObjects.getBacObjects().keySet()) {
				List<BacConfObject> list = configuredObjects.getBacObjects().get(type);
				for(BacConfObject bc : list) {
					jg.writeStartObject();
					jg.writeNumberField("t", bc.getType());
					jg.writeNumberField("i", bc.getInstance());
					if(bc.getPollInterval()>0) {
						jg.writeNumberField("p", bc.getPollInterval());
					}
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
			jg.flush();
			jg.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
	
	//-----------------------------------------------------------
	private void jump() {
		// A double-click reveals the model node of the first selected object; rows with no
		// resolved node do nothing.
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if(sel.getFirstElement()!=null && sel.getFirstElement() instanceof BacConfObject) {
			BacConfObject bacConfObject = (BacConfObject)sel.getFirstElement();
			System.out.println("jump to..:" + bacConfObject);
			if(bacConfObject.getNode()!=null) {
				foxService.revealFoxNodeInTree(bacConfObject.getNode().getId());
			}
		}
	}
	
	//------------------------------------------------------------------------------
	
	private void deleteSelectedObjects() {
		// Removes each selected object from configuredObjects and collects the ids of their model
		// nodes so those nodes are deleted as well.
		IStructuredSelection selection = viewer.getStructuredSelection();
		if(selection !=null) {
			// get all model nodes belonging to the selected objects on the list (needed for deletion)
			List<String> toDelete = new LinkedList<>();
			
			@SuppressWarnings("unchecked")
			Iterator<Object> it = selection.iterator();
			while(it.hasNext()) {
				Object o = it.next();
				if(o instanceof BacConfObject) {
					BacConfObject bco = (BacConfObject)o;
					// A row configured before "Create" was pressed in this editor has no node yet.
					if(bco.getNode()==null) {
						// Resolved here because only a row whose node was found at read time holds
						// one.
						bco.setNode(getNodeObj(bco.getType(), bco.getInstance()));
					}
					if(bco.getNode()!=null) {
						// a object node exists then we add the nodes id for deletion
						toDelete.add(bco.getNode().getId());
					}
					// remove from remote dev conf
					configuredObjects.remove(bco);
				}
			}
			// Sent even when no row had a node, in which case the array is empty.
			foxService.sendDeleteNodes(toDelete.toArray(new String[toDelete.size()]));
			// Sends the reduced config and refreshes the tree, so the removed rows disappear.
			updateConfig();
		}
		updateButtonStates();
	}
	
	//------------------------------------------------------------------------------
	
	@Inject@Optional private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
		// Only checks that the node is this editor's node; no action follows.
		if(node!=null) {
			if(node.getId().equals(getPartNode().getId())) {
				// a Property change of this node id
			}
		}
	}
	
	@Inject@Optional private void getNotifiedAdded(@UIEventTopic("nodeAdded") FoxNode newNode) {
		// Reacts only to "fox.bacobj" children of this editor's node, and then only logs them.
		if(newNode.getParent()!=null && newNode.getParent().getId().equals(getPartNode().getId())) {
			if(newNode.getDescId().equals("fox.bacobj")) {
					System.out.println("nodeAdded:" + newNode);
			}
		}
	}
	
	@Inject@Optional private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId) {
		System.out.println("nodeDeleted:" + nodeId);
	}
	
	// ------------------------------------------------------------------------------------
	
	private void readConfig() {
		// Reset first so a repeated read does not add entries twice.
		configuredObjects = new BacConfContainer(); 
		String config = (String) getPartNode().getProperty("conf");
		logger.debug("readConfig = {}",config);
		// A missing or whitespace-only config leaves the tree without input.
		if(config!=null && config.trim().length()>0) {
			readConfig(config);
			viewer.setInput(configuredObjects);
		}
	}
	
	/**
	 * Walks the tokens by hand and expects a top-level array of flat objects. Each parsed entry is
	 * added both to the returned list and to configuredObjects.
	 */
	private List<BacConfObject> readConfig(String jsonConf) {
		List<BacConfObject> bacObjects = new LinkedList<>();
		try {
			JsonParser jp = new JsonFactory().createParser(jsonConf);
			if(jp!=null) {
				// Moves onto the START_ARRAY token; each pass of the outer loop then starts on an
				// object's START_OBJECT.
				jp.nextToken(); // array
				while(jp.nextToken()!= JsonToken.END_ARRAY) {
					Integer type = null;
					Integer instance = null;
					Integer poll = null;
					while(jp.nextToken()!=JsonToken.END_OBJECT) {
						// The field name is read before nextToken moves onto its value; the values
						// of unknown fields are skipped the same way.
						String field = jp.getCurrentName();
						jp.nextToken();
						if("t".equals(field)) {
							type = jp.getValueAsInt();
						}
						else
						if("i".equals(field)) {
							instance = jp.getValueAsInt();							
						}
						else
						if("p".equals(field)) {
							poll = jp.getValueAsInt();
						}
					}
					// Entries missing "t" or "i" are dropped, and a missing "p" leaves the
					// object's default interval. For example, {"t":2,"i":7,"p":30} gives type 2,
					// instance 7, poll 30.
					if(type!=null && instance!=null) {
						BacConfObject b = new BacConfObject();
						b.setInstance(instance);
						b.setType(type);
						if(poll!=null) {
							b.setPollInterval(poll);
						}
						// looks into model and search for destination node
						// if exist ..
						// otherwise only display content
						FoxNode n = getNodeObj(type, instance);
						if(n!=null) {
							b.setNode(n);
							b.setName(n.getName());
							b.setDesc(n.getDesc());
							Object unit = n.getProperty("unit");
							if(unit !=null) {
								b.setUnit((String)unit);
							}
							
						}
						bacObjects.add(b);
						configuredObjects.addBacConfObject(b);
					}
				}
				return bacObjects;
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bacObjects;
	}
	
	private FoxNode getNodeObj(int type, int instance) {
		// searches for node under the following path in the model
		// /..<remDev>../bac.type/bac.instance/...<objNode>...
		// start path is /..<remDev>../ src of fox.conn bac.type connection
		FoxNode rmDev = getPartNode();
		// Follows out-connections named "bac" plus the type from this editor's node, then "bac"
		// plus the instance from each target, and returns the first target that exists. For type 2
		// and instance 7 that is "bac2", then "bac7". Returns null if any step finds nothing.
		List<FoxConnection> typeConns = rmDev.getOutConns("bac" + type);
		if(typeConns !=null) {
			for(FoxConnection typeConn : typeConns) {
				// checks the target of bac.type connection
				FoxNode typeFolder = foxService.getFoxNodeById(typeConn.getTargetId());
				if(typeFolder!=null) {
					// searches for target bac.instance
					List<FoxConnection> instanceConns = typeFolder.getOutConns("bac" + instance);
					if(instanceConns!=null) {
						for(FoxConnection instanceConn : instanceConns) {
							// bac.instance connection found
							FoxNode bacObj = foxService.getFoxNodeById(instanceConn.getTargetId());
							if(bacObj!=null) {
								return bacObj;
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
	}
	
	//------------------------------------------------------------------------------
	
	private void updateButtonStates() {
		// Delete needs a selection, create needs a received scan result, and scanning is always
		// allowed.
		IStructuredSelection sel = viewer.getStructuredSelection();
		deleteButton.setEnabled(!sel.isEmpty());
		createObjectsButton.setEnabled(lastScan!=null);
		scanObjectsButton.setEnabled(true);
	}
	
	//------------------------------------------------------------------------------
	
	@Inject @Optional
	private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		// a FoxEvent from Event stream arrived
		// check if the event is addressed to this node
		if(event.getNode().getId().equals(getPartNode().getId())) {
			String key = event.getKey();
			// Only "msg" events are handled, and their text is stored under the "#" value key.
			if("msg".equals(key)) {
				String msg = (String)event.getValues().get("#");
				if(msg!=null) {
					logger.debug("Msg:{}",msg);
					// Plain messages become the status text; pack resizes the label to fit the new
					// text.
					if(msg.startsWith("scan:")==false) {
						statusLabel.setText("Status: " + msg);
						statusLabel.pack();
					}
					else {
						// Drops the 5-character "scan:" prefix, so "scan:abc" stores "abc" for the
						// next scan dialog to reuse.
						lastScan = msg.substring(5);
					}
					// Every message, including scan results, also goes to an open scan dialog.
					if(dlg!=null) {
						
						dlg.updateEvent(msg);
					}
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------------
	
	public void updateConfig() {
		// Serializes configuredObjects, sends it as the node's "conf" property and redraws the
		// tree; public, unlike createRemDevConfig, so code outside this class can push a change
		// made to the configured objects.
		String jsonConfig = createRemDevConfig();
		foxService.sendUpdateProperty("conf", jsonConfig, getPartNode().getId());
		viewer.refresh();
	}

}
