/*
 * Editor part that shows one DALI controller node as a tree of device rows, group rows and a
 * broadcast row, and turns user actions into requests sent through foxService. Device rows come
 * from the node's "A<address>" properties, and each row's linked light node comes from connections
 * whose keys on this part end in the address. createControls builds both at startup, and the
 * injected updateProperty, connChanged, nodeRenamed and updateEvent handlers keep them current.
 * After startup, device rows are added and removed only when updateProperty events come back for
 * this node. The current selection lives in treeData, which the settings container also receives,
 * and changeSelection and checkButtons decide from it which controls are enabled.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.editors.dali.AddBallastDlg;
import com.cydalia.foxcfgr.editors.dali.DaliAddressingDlg;
import com.cydalia.foxcfgr.editors.dali.DaliConnectionObject;
import com.cydalia.foxcfgr.editors.dali.DaliDevice;
import com.cydalia.foxcfgr.editors.dali.DaliGroupObject;
import com.cydalia.foxcfgr.editors.dali.DaliObject;
import com.cydalia.foxcfgr.editors.dali.DaliScanDlg;
import com.cydalia.foxcfgr.editors.dali.DaliSettingsContainer;
import com.cydalia.foxcfgr.editors.dali.DaliTableContentProvider;
import com.cydalia.foxcfgr.editors.dali.DaliTableLabelProvider;
import com.cydalia.foxcfgr.editors.dali.DaliTreeData;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;

/**
 * foxService and getPartNode() are inherited from AbstractEditor. Every handler below checks
 * events against getPartNode().getId(), so one instance serves exactly one controller node.
 */
public class DaliEditorPart extends AbstractEditor {

	private TreeViewer viewer;
	/**
	 * Holds the device rows, which are looked up by address, and the root rows, which are searched
	 * for group and broadcast entries.
	 */
	private DaliTableContentProvider contentprovider = null;
	/**
	 * Besides drawing labels, this provider keeps the scan results that getNotifiedEvent feeds it,
	 * so repainting a row shows its scan state.
	 */
	private DaliTableLabelProvider labelProvider = null;
	/**
	 * Kept so updateSettingsComposite can re-layout the grid after it changes the settings
	 * container's layout data.
	 */
	private Composite parent;
	
	/**
	 * Holds the dialog from just before open() until open() returns. getNotifiedEvent forwards
	 * status text only while this is non-null.
	 */
	private DaliScanDlg dlgScan = null;
	private DaliAddressingDlg dlgAddressing = null;
	
	/**
	 * Built with treeData, so the settings tabs read the same current selection that the tree
	 * listener writes.
	 */
	private DaliSettingsContainer settingsContainer;
	
	private ImageButton deleteBallastButton;
	private ImageButton addBallastButton;
	private ImageButton daliAddressingButton;
	private ImageButton deleteButton;
	private ImageButton addButton;
	
	/**
	 * Shared selection state. The listener fills it, and changeSelection, checkButtons and the
	 * button actions read it.
	 */
	private DaliTreeData treeData;
	
	/**
	 * Prefix that marks drag text as a list of device addresses from this tree. Drop text without
	 * it is treated as a list of node ids.
	 */
	private static final String DRAG_KEY = "dragDaliAddressToGroup:";
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		this.parent = parent;
		
		// Must exist before settingsContainer and the selection listener are created, because both
		// use it.
		treeData = new DaliTreeData();
		
		// Ten columns hold the label and the button row. The tree spans nine of them further down.
		parent.setLayout(new GridLayout(10, false));
		
		// Buttons
		Label ballastsLabel = new Label(parent, SWT.NONE);
		ballastsLabel.setText(Loc.get("dali_devices"));
		ballastsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));	
		
		ImageButton scanAndSetButton = new ImageButton(parent, "cmd_Search.gif", Loc.get("search_devices"));
		scanAndSetButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				searchDevices();
				super.mouseDown(e);
			}
		});
		
		daliAddressingButton = new ImageButton(parent, "write", Loc.get("dali_addressing"));
		daliAddressingButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				daliAddressing();
				super.mouseDown(e);
			}
		});
		// Addressing stays enabled whatever is selected, and checkButtons sets it to true again
		// each time.
		daliAddressingButton.setEnabled(true);
		
		ButtonBorder.setButtonBorder(parent);

		deleteBallastButton = new ImageButton(parent, "DeleteBallast", Loc.get("delete_dali_device"));
		deleteBallastButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteDaliDeviceOrRemoveGroup();
				super.mouseDown(e);
			}
		});
		// The delete and add buttons start disabled because nothing is selected yet. checkButtons
		// enables them once a selection exists.
		deleteBallastButton.setEnabled(false);
		
		addBallastButton = new ImageButton(parent, "AddBallast", Loc.get("add_dali_device"));
		addBallastButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				addDaliDevice();
				super.mouseDown(e);
			}
		});

		ButtonBorder.setButtonBorder(parent);
		
		deleteButton = new ImageButton(parent, "Delete", Loc.get("delete_object_from_dali_device"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteBallastNode();
				super.mouseDown(e);
			}
		});
		deleteButton.setEnabled(false);
		
		addButton = new ImageButton(parent, "cmd_Add", Loc.get("add_object_to_dali_device"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				createLogicalDaliDevice();
				super.mouseDown(e);
			}
		});
		addButton.setEnabled(false);
		
		// The container has to exist before the next two calls, since both reach into its
		// composites. The starting state enables only the scenes tab.
		settingsContainer = new DaliSettingsContainer(parent, treeData, foxService, getPartNode());
		setSettingsButtonsEnabled(false, false, true, false);
		
		updateSettingsComposite(true);

		// SWT.MULTI lets several rows be selected, which is why treeData stores its selection as
		// an array.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true);
		
		labelProvider = new DaliTableLabelProvider(foxService);
		viewer.setLabelProvider(labelProvider);
		contentprovider = new DaliTableContentProvider();
		viewer.setContentProvider(contentprovider);
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				// An empty selection gives a null first element, so treeData keeps the previous
				// selection instead of being cleared. Every selected element is then cast to
				// DaliObject.
				if (selection.getFirstElement() instanceof DaliObject) {
					treeData.setCurrentSelected(new DaliObject[selection.toArray().length]);
					int index = 0;
					for (Object selectionObject : selection.toArray()) {
						treeData.getCurrentSelected()[index] = (DaliObject)selectionObject;
						index++;
					}
					changeSelection();
				} 
			}
			
		});

		// Shortcuts
		scanAndSetButton.setKeyListener(new KeyListener(viewer, true, SWT.CONTROL, 's') {

			@Override
			public void keyPressed() {
				searchDevices();	
			}		
		});
		deleteBallastButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				deleteDaliDeviceOrRemoveGroup();
			}
		});
		addBallastButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_ADD) {

			@Override
			public void keyPressed() {
				addDaliDevice();
			}
		});
		addButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_ADD_ALTERNATIVE_1) {

			@Override
			public void keyPressed() {
				createLogicalDaliDevice();
			}
		});
		deleteButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE_ALTERNATIVE_1) {

			@Override
			public void keyPressed() {
				deleteBallastNode();
			}
		});

		TreeViewerColumn devicesColumn = new TreeViewerColumn(viewer, SWT.NONE);
		devicesColumn.getColumn().setText(Loc.get("devices"));
		devicesColumn.getColumn().setWidth(200);
		devicesColumn.setLabelProvider(labelProvider);
	
		TreeViewerColumn addressColumn = new TreeViewerColumn(viewer, SWT.NONE);
		addressColumn.getColumn().setText(Loc.get("dali_address"));
		addressColumn.getColumn().setWidth(80);
		addressColumn.setLabelProvider(labelProvider);

		
		// Nine columns wide. It grabs only vertical space, so the column widths set above decide
		// its width.
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 9, 1));		
		
		// Contextmenu
		UIUtils.createMenu(viewer, getRenameAction(), getJumpAction());
		// init table
		for (String key : getPartNode().getPropertyValues().keySet()) {
			Object value = getPartNode().getPropertyValues().get(key);
			if (key != null && key.startsWith("A")) {
				String propValue = (String) value;
				if (propValue != null && !propValue.isEmpty()) {
					int addr = Integer.parseInt(key.substring(1));
					DaliDevice dd = DaliDevice.createDaliDevice(propValue, addr);
					refreshDaliDevice(dd);
				}
			}
		}
		// init Connections
		for (FoxConnection con : getPartNode().getOutConns()) {
			loadConnection(con);
		}
		for (FoxConnection con : getPartNode().getInConns()) {
			loadConnection(con);
		}
		
		// DragSource
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		DragSource source = new DragSource(viewer.getTree(), DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		source.setTransfer(transferTypes);
		source.addDragListener(new DragSourceListener() {
			
			private String dragData;
			
			@Override
			public void dragStart(DragSourceEvent event) {
				// Cleared on each drag so that text from an earlier drag is never reused.
				this.dragData = null;
				TreeItem[] selection = viewer.getTree().getSelection();
				if (selection.length > 0) {
					List<DaliDevice> dds = new LinkedList<>();
					for (TreeItem item : selection) {
						if (item.getData() instanceof DaliDevice) {
							dds.add((DaliDevice)item.getData());
						}
					}
					if (dds.size() > 0) {
						// Selecting devices 3 and 7 gives "dragDaliAddressToGroup:3,7". Group and
						// broadcast rows in the selection are left out.
						String dragData = DaliEditorPart.DRAG_KEY;
						int index = 0;
						for (DaliDevice dd : dds) {
							if (index > 0)
								dragData += ",";
							dragData += dd.getAddress();
							index++;
						}
						this.dragData = dragData;
					}
				}
				// Setting doit to false cancels the drag when no device rows were selected.
				event.doit = this.dragData != null;
			}
			
			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = dragData;
			}
			
			@Override
			public void dragFinished(DragSourceEvent event) {
			}
		});
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		
		new KeyListener(viewer, true, SWT.F2) {
			
			@Override
			public void keyPressed() {
				rename();	
			}
		};
		
		// Drop
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(viewer) {
			
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				// Accepts any target. The real filtering happens in drop, which reads event.data
				// itself and does all the work there.
				return true;
			}
			
			@Override
			public boolean performDrop(Object data) {
				return true;
			}
			
			@Override
			public void drop(DropTargetEvent event) {
				String data = (String)event.data;
				if (data != null) {
					if (data.startsWith(DaliEditorPart.DRAG_KEY)) {
						if (event.item != null && event.item.getData() instanceof DaliGroupObject) {
							DaliGroupObject dgo = (DaliGroupObject)event.item.getData();
							// "dragDaliAddressToGroup:3,7" becomes "3,7", which parses to {3, 7}.
							// A part that is not a number makes parseInt throw.
							String droppedData = data.substring(DaliEditorPart.DRAG_KEY.length(), data.length());
							String[] droppedAddressesString = droppedData.split(",");
							int[] droppedAddresses = new int[droppedAddressesString.length];
							for (int i = 0;i < droppedAddressesString.length;i++) {
								droppedAddresses[i] = Integer.parseInt(droppedAddressesString[i]);
							}
							
							List<DaliDevice> daliDevicesToGroup = new LinkedList<>();
							// Addresses are matched against the current device rows, so an address
							// that no longer has a row is ignored.
							for (DaliDevice dd : contentprovider.getDaliDevices()) {
								boolean rightBallast = false;
								for (int droppedAddr : droppedAddresses) {
									if (droppedAddr == dd.getAddress()) {
										rightBallast = true;
										break;
									}
								}
								if (rightBallast)
									daliDevicesToGroup.add(dd);
							}
							for (DaliDevice dd : daliDevicesToGroup) {
								// Devices already in the group are skipped, so only real changes
								// send a property update.
								if (!dd.containsGroup(dgo.getGroupAddr())) {
									dd.addGroup(dgo.getGroupAddr());
									// Writes to the same "A<address>" key that startup and
									// getNotifiedProperty read, so the stored device JSON now
									// lists the new group.
									foxService.sendUpdateProperty("A" + dd.getAddress(), dd.toJson(), getPartNode().getId());
								}
							}
							// The devices were changed in memory above, so the tree and the
							// settings tabs are refreshed right away without waiting for the
							// returning event.
							viewer.refresh();
							changeSelection();
						}
					} else {
						// Any other text is read as ";"-separated node ids. Only the first id is
						// used.
						String[] droppedIds = data.split(";");
						if (droppedIds.length > 0) {
							FoxNode dragedNode = foxService.getFoxNodeById(droppedIds[0]);
							if (dragedNode != null) {
								boolean allowedNode = false;
								for (String allowedDescId : DaliEditorPart.allowedDescIds) {
									if (dragedNode.getDescId().equals(allowedDescId)) {
										allowedNode = true;
										break;
									}
								}
								if (allowedNode && event.item != null) {
									if (event.item.getData() instanceof DaliDevice) {
										DaliDevice dd = (DaliDevice)event.item.getData();
										// Only rows without a linked node are wired. Each of the
										// two connections is added only if it is missing, so a
										// half-linked row gets just its missing side.
										if (dd.getConnectionNode() == null) {
											boolean dimConExist = false;
											for (FoxConnection con : dragedNode.getOutConns()) {
												if (con.getSourceOutKey().equals("dim") && con.getTargetId().equals(getPartNode().getId())
														&& con.getTargetInKey().equals("dim" + dd.getAddress())) {
													dimConExist = true;
													break;
												}
											}
											if (!dimConExist) {
												// For device 12 this wires the node's "dim" output
												// to this part's "dim12" input, and below this
												// part's "cl12" output to the node's "cl" input.
												foxService.sendAddConnection(dragedNode.getId(), "dim", getPartNode().getId(), "dim" + dd.getAddress());
											}
											dimConExist = false;
											for (FoxConnection con : dragedNode.getInConns()) {
												if (con.getTargetInKey().equals("cl") && con.getSourceId().equals(getPartNode().getId())
														&& con.getSourceOutKey().equals("cl" + dd.getAddress())) {
													dimConExist = true;
												}
											}
											if (!dimConExist) {
												foxService.sendAddConnection(getPartNode().getId(), "cl" + dd.getAddress(), dragedNode.getId(), "cl");
											}
										}
									} else if (event.item.getData() instanceof DaliGroupObject) {
										DaliGroupObject dgo = (DaliGroupObject)event.item.getData();
										Boolean showGrp = (Boolean)getPartNode().getPropertyValues().get("showgrps");
										// Group rows take a drop only while the node's "showgrps"
										// property is true. The keys are "grp<n>" and "clgrp<n>".
										if (showGrp && dgo.getConnectionNode() == null) {
											boolean dimConExist = false;
											for (FoxConnection con : dragedNode.getOutConns()) {
												if (con.getSourceOutKey().equals("dim") && con.getTargetId().equals(getPartNode().getId())
														&& con.getTargetInKey().equals("grp" + dgo.getGroupAddr())) {
													dimConExist = true;
													break;
												}
											}
											if (!dimConExist) {
												foxService.sendAddConnection(dragedNode.getId(), "dim", getPartNode().getId(), "grp" + dgo.getGroupAddr());
											}
											dimConExist = false;
											for (FoxConnection con : dragedNode.getInConns()) {
												if (con.getTargetInKey().equals("cl") && con.getSourceId().equals(getPartNode().getId())
														&& con.getSourceOutKey().equals("clgrp" + dgo.getGroupAddr())) {
													dimConExist = true;
												}
											}
											if (!dimConExist) {
												foxService.sendAddConnection(getPartNode().getId(), "clgrp" + dgo.getGroupAddr(), dragedNode.getId(), "cl");
											}
										}

									} else if (event.item.getData() instanceof DaliConnectionObject) {
										DaliConnectionObject dco = (DaliConnectionObject)event.item.getData();
										// Only the broadcast row is wired, and only while
										// "showbcast" is true, using the fixed keys "bcast" and
										// "clbcast".
										if (dco.getType() == DaliObject.TYPE_BROADCAST) {
											Boolean showBcast = (Boolean)getPartNode().getPropertyValues().get("showbcast");
											if (showBcast && dco.getConnectionNode() == null) {
												boolean dimConExist = false;
												for (FoxConnection con : dragedNode.getOutConns()) {
													if (con.getSourceOutKey().equals("dim") && con.getTargetId().equals(getPartNode().getId())
															&& con.getTargetInKey().equals("bcast")) {
														dimConExist = true;
														break;
													}
												}
												if (!dimConExist) {
													foxService.sendAddConnection(dragedNode.getId(), "dim", getPartNode().getId(), "bcast");
												}
												dimConExist = false;
												for (FoxConnection con : dragedNode.getInConns()) {
													if (con.getTargetInKey().equals("cl") && con.getSourceId().equals(getPartNode().getId())
															&& con.getSourceOutKey().equals("clbcast")) {
														dimConExist = true;
													}
												}
												if (!dimConExist) {
													foxService.sendAddConnection(getPartNode().getId(), "clbcast", dragedNode.getId(), "cl");
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			
		});
		
		// Set last, so the tree is first built from the rows and links loaded above.
		viewer.setInput(getPartNode());
	}
	
	private void searchDevices() {
		boolean scanActive = false;
		Integer code = (Integer)getPartNode().getOutputValues().get("msg#code");
		// Bit 0x1 of the last message code tells the dialog that a scan is already running. For
		// example, code 3 sets both this bit and the addressing bit.
		if (code != null && (code.intValue() & 0x1) > 0) { 
			scanActive = true;
		}
		dlgScan = new DaliScanDlg(viewer.getTree().getShell(), foxService, getPartNode(), scanActive);
		dlgScan.open();
		dlgScan = null;
	}
	
	private void daliAddressing() {
		boolean addrActive = false;
		Integer code = (Integer)getPartNode().getOutputValues().get("msg#code");
		// Bit 0x2 of the same code tells the dialog that addressing is already running.
		if (code != null && (code.intValue() & 0x2) > 0) { 
			addrActive = true;
		}
		dlgAddressing = new DaliAddressingDlg(viewer.getTree().getShell(), foxService, getPartNode(), addrActive);
		dlgAddressing.open();
		dlgAddressing = null;
	}
	
	private void deleteDaliDeviceOrRemoveGroup() {
		TreeItem[] sel = viewer.getTree().getSelection();
		if (sel != null && sel.length > 0) {
			for (TreeItem item : sel) {
				// Only child rows can be acted on. What happens depends on whether the parent is a
				// group row or the devices folder.
				TreeItem parent = item.getParentItem();
				// root items have no parent and nothing to delete
				if (parent == null) {
					continue;
				}
				DaliObject daoParent = (DaliObject)parent.getData();
				// Under a group row, only the membership is removed. The device keeps its row, and
				// its updated JSON is stored back under "A<address>".
				if (daoParent.getType() == DaliObject.TYPE_GROUP) {
					DaliGroupObject dgo = (DaliGroupObject)daoParent;
					DaliDevice dd = (DaliDevice)item.getData();
					dd.removeGroup(dgo.getGroupAddr());
					foxService.sendUpdateProperty("A" + dd.getAddress(), dd.toJson(), getPartNode().getId());
				} else if (daoParent.getType() == DaliObject.TYPE_FOLDER_DEVICES) {
					// Adresse des Ballast ermitteln
					DaliDevice dd = (DaliDevice)item.getData();
					// Sends a null value for the device's key. getNotifiedProperty removes the row
					// when an update for that key arrives with a null or empty value.
					foxService.sendUpdateProperty("A" + dd.getAddress(), null, getPartNode().getId());
				}
			}
		}
	}
	
	private void addDaliDevice() {
		AddBallastDlg dlg = new AddBallastDlg(addBallastButton.getShell(), contentprovider.getDaliDevices());
		// The 64-device limit is checked against the count before the new addresses are added.
		if (dlg.open() == Dialog.OK && contentprovider.getDaliDevices().size() < 64) {
			for (int address : dlg.getSelectedAddresses()) {
				// Each chosen address gets a minimal JSON value. The row appears when the property
				// event comes back and refreshDaliDevice adds it, named after its type.
				foxService.sendUpdateProperty("A" + address, "{\"t\":0}", getPartNode().getId());
			}
		}
	}
	
	private void deleteBallastNode() {
		MessageDialog dialog = new MessageDialog(deleteButton.getShell(), "Delete",
				null, "Delete objects or only connections from ballast to object?", MessageDialog.QUESTION,
				new String[]{"Delete objects", "Delete connections", "Cancel"}, 0);
		// open() returns the index of the button pressed: 0 deletes the linked nodes, 1 deletes
		// only the connections, and 2 or closing the dialog does nothing.
		int result = dialog.open();
		if (result == 0) {
			// Rows without a linked node are skipped. Only the linked node is deleted, never the
			// DALI device itself.
			for (DaliObject dao : treeData.getCurrentSelected()) {
				if (dao instanceof DaliConnectionObject) {
					DaliConnectionObject dco = (DaliConnectionObject)dao;
					if (dco.getConnectionNode() != null) {
						foxService.sendDeleteNode(dco.getConnectionNode().getId());
					}
				}
			}
		} else if (result == 1 ) {
			for (DaliObject dao : treeData.getCurrentSelected()) {
				if (dao instanceof DaliConnectionObject) {
					DaliConnectionObject dco = (DaliConnectionObject)dao;
					if (dco.getConnectionNode() != null) {
						List<FoxConnection> connsToDelete = new LinkedList<>();
						for (FoxConnection con : dco.getConnectionNode().getInConns()) {
							// Matching on "cl" also catches "clgrp" and "clbcast" sources, so
							// group and broadcast links are removed here too.
							if (con.getSourceOutKey().startsWith("cl")) {
								connsToDelete.add(con);
							} else if (con.getSourceOutKey().startsWith("mot")) {
								connsToDelete.add(con);
							}
						}
						for (FoxConnection con : dco.getConnectionNode().getOutConns()) {
							if (con.getTargetInKey().startsWith("dim") || con.getTargetInKey().startsWith("sw") || con.getTargetInKey().startsWith("grp") || con.getTargetInKey().startsWith("bcast")) {
								connsToDelete.add(con);
							}
						}
						// All matching connections of one row are deleted in a single request.
						foxService.sendDeleteConnections(connsToDelete.toArray(new FoxConnection[0]));
					}
				}
			}
		}
	}
	
	private void createLogicalDaliDevice() {
		// One container is chosen once and used for every selected row that still has no linked
		// node.
		SelectObjectDlg dlg = new SelectObjectDlg(addButton.getShell(), foxService, "root", Loc.get("create_and_assign_objects") + " (" + Loc.get("please_select_a_container") + ")");
		if (dlg.open() == Dialog.OK) {
			for (DaliObject dao : treeData.getCurrentSelected()) {
				if (dao instanceof DaliConnectionObject) {
					DaliConnectionObject dco = (DaliConnectionObject)dao;
					if (dco.getConnectionNode() == null) {
						String parentId = dlg.getSelectedId();
						if (parentId != null) {
							// Checks run in order: smart spot, then switching, then emergency,
							// then plain dimmer. A device that fits more than one gets the first
							// match.
							if (dco instanceof DaliDevice) {
								DaliDevice dd = (DaliDevice)dco;
								System.out.println("Create for dd:" + dd.getAddress() + ", type=" + dd.getType() + ", is switching=" + dd.isSwitchingDevice());
								if (dd.isSmartSpot()) {
									// The keys passed ("mot", "pw"/"sw", "cl"/"dim" plus the
									// address) are the same ones loadConnection recognizes, so the
									// new node shows up as this row's link.
									foxService.sendAddNode("fox.motion", parentId, "Smartspot " + dd.getAddress(), null, null, getPartNode().getId(), "mot" + dd.getAddress(), 
											"sig", null, null, null);
								} else if (dd.isSwitchingDevice()) { // Switching Ballast
									foxService.sendAddNode("fox.light", parentId, "Light " + dd.getAddress(), null, null, getPartNode().getId(), "pw" + dd.getAddress(),
											"pw", getPartNode().getId(), "sw", "sw" + dd.getAddress());
								} else if (dd.isEmergencyDevice()) {
									foxService.sendAddNode("fox.emrglight", parentId, "Emergency light " + dd.getAddress(), null, null, getPartNode().getId(), "cl" + dd.getAddress(), 
											"status", getPartNode().getId(), "ctrl", "dim" + dd.getAddress());
								} else {
									foxService.sendAddNode("fox.dimlight", parentId, "Dimlight " + dd.getAddress(), null, null, getPartNode().getId(), "cl" + dd.getAddress(), 
											"cl", getPartNode().getId(), "dim", "dim" + dd.getAddress());
								}
							} else if (dco instanceof DaliGroupObject) {
								DaliGroupObject dgo = (DaliGroupObject)dco;
								foxService.sendAddNode("fox.dimlight", parentId, "Group-Dimlight " + dgo.getGroupAddr(), null, null, getPartNode().getId(), "clgrp" + dgo.getGroupAddr(), 
										"cl", getPartNode().getId(), "dim", "grp" + dgo.getGroupAddr());
							} else {
								foxService.sendAddNode("fox.dimlight", parentId, "Broadcast-Dimlight", null, null, getPartNode().getId(), "clbcast", 
										"cl", getPartNode().getId(), "dim", "bcast");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts on the first selected element only. Rows without a linked node have nothing to rename,
	 * so nothing happens for them.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof DaliConnectionObject) {
				DaliConnectionObject dc = (DaliConnectionObject)sel;
				if (dc.getConnectionNode() != null) {
					RenameDlg dlg = new RenameDlg(viewer.getTree().getShell(), dc.getConnectionNode());
					if (dlg.open() == Dialog.OK) {
						foxService.sendRenameNode(dc.getConnectionNode().getId(), dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
	}
	
	/**
	 * Used by double-click and the context menu. It reveals the first selected row's linked node
	 * in the main tree.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof DaliConnectionObject) {
				DaliConnectionObject dc = (DaliConnectionObject)sel;
				if (dc.getConnectionNode() != null) {
					foxService.revealFoxNodeInTree(dc.getConnectionNode().getId());
				}
			}
		}
	}
	
	/**
	 * The action is shown for any connection row, even one with no linked node. run then leads to
	 * rename, which does nothing for such a row.
	 */
	private Action getRenameAction() {
		Action renameAction = new MyAction() {
			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof DaliConnectionObject) {
						return true;
					}
				}
				return false;
			}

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
	
	/**
	 * Shown under the same rule as rename. run leads to jump, which does nothing when no node is
	 * linked.
	 */
	private Action getJumpAction() {
		Action jumpAction = new MyAction() {

			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof DaliConnectionObject) {
						return true;
					}
				}
				return false;
			}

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
	
	private void changeSelection() {
		if (treeData.getCurrentSelected() == null) {
			return;
		}
	    // DaliControl clear
		settingsContainer.getSettingsComposite().cleanSettingsComposite();
		// Only the first selected element decides what is loaded. For devices, the scenes and
		// settings come from that first device alone.
		if (treeData.getCurrentSelected()[0].isDaliDevice()) {
			settingsContainer.getDaliGroupsComposite().check();
			DaliDevice firstDd = (DaliDevice) treeData.getCurrentSelected()[0];
			settingsContainer.getScenesComposite().check(firstDd);
			settingsContainer.getSettingsComposite().check(firstDd);
		} else {
			settingsContainer.getDaliGroupsComposite().setElementsEnabled(false);
		}
		// Mixed selections and folder rows enable only scenes. Other rows except group and
		// broadcast enable commands and groups, plus settings unless the first row is a smart
		// spot. Group and broadcast rows enable commands and scenes.
		if (!allSelectedSameType()) {
			setSettingsButtonsEnabled(false, false, true, false);
		} else if (treeData.getCurrentSelected() != null &&
				(treeData.getCurrentSelected()[0].getType() == DaliObject.TYPE_FOLDER_DEVICES ||
				treeData.getCurrentSelected()[0].getType() == DaliObject.TYPE_FOLDER_GROUPS)) {
			setSettingsButtonsEnabled(false, false, true, false);
		} else if (treeData.getCurrentSelected() != null && (treeData.getCurrentSelected()[0].getType() != DaliObject.TYPE_GROUP && treeData.getCurrentSelected()[0].getType() != DaliObject.TYPE_BROADCAST)) {
			setSettingsButtonsEnabled(true, true, false, !treeData.getCurrentSelected()[0].isSmartSpot());
		} else {
			setSettingsButtonsEnabled(true, false, true, false);
		}
		checkButtons();
	}
	
	private void checkButtons() {
		// Enabled when at least one selected device has no linked node. On an empty selection the
		// button keeps its previous state.
		if (deleteBallastButton != null && treeData.getCurrentSelected() != null && treeData.getCurrentSelected().length > 0) {
			boolean oneCorrect = false;
			for (DaliObject dao : treeData.getCurrentSelected()) {
				if (dao instanceof DaliDevice) {
					DaliDevice dd = (DaliDevice)dao;
					if (dd.getConnectionNode() == null) {
						oneCorrect = true;
						break;
					}
				}
			}
			deleteBallastButton.setEnabled(oneCorrect);
		}
		if (addBallastButton != null) {
			// Adding devices is possible only while fewer than 64 device rows exist.
			addBallastButton.setEnabled(contentprovider.getDaliDevices().size() < 64);
		}
		if (daliAddressingButton != null) {
			daliAddressingButton.setEnabled(true);
		}
		// Delete is enabled when at least one selected row has a linked node, which is what
		// deleteBallastNode needs.
		if (deleteButton != null && treeData.getCurrentSelected() != null) {
			boolean oneCorrect = false;
			for (DaliObject dao : treeData.getCurrentSelected()) {
				if (dao instanceof DaliConnectionObject) {
					DaliConnectionObject dco = (DaliConnectionObject)dao;
					if (dco.getConnectionNode() != null) {
						oneCorrect = true;
						break;
					}
				}
			}
			deleteButton.setEnabled(oneCorrect);
		}
		// Add is enabled when at least one selected row still lacks a node, which is what
		// createLogicalDaliDevice needs.
		if (addButton != null && treeData.getCurrentSelected() != null) {
			boolean oneWithoutNode = false;
			for (DaliObject dao : treeData.getCurrentSelected()) {
				if (dao instanceof DaliConnectionObject) {
					DaliConnectionObject dco = (DaliConnectionObject)dao;
					if (dco.getConnectionNode() == null) {
						oneWithoutNode = true;
						break;
					}
				}
			}
			addButton.setEnabled(oneWithoutNode);
		}
	}
	
	/**
	 * The parameter order (commands, groups, scenes, settings) differs from the order of the calls
	 * below. Callers pass them in parameter order.
	 */
	private void setSettingsButtonsEnabled(boolean daliCmdEnabled, boolean groupsEnabled, boolean scenesEnabled, boolean settingsEnabled) {
		settingsContainer.getDaliCmdComposite().setElementsEnabled(daliCmdEnabled);
		settingsContainer.getDaliGroupsComposite().setElementsEnabled(groupsEnabled);
		settingsContainer.getSettingsComposite().setElementsEnabled(settingsEnabled);
		settingsContainer.getScenesComposite().setElementsEnabled(scenesEnabled);
	}
	
	/**
	 * Merges a device parsed from JSON into the existing row. A level of -1 or a cleared read flag
	 * means the value was not present, so the stored value is kept.
	 */
	private void refreshDaliDevice(DaliDevice cmpDd) {
		if (this.contentprovider != null) {
			DaliDevice dd = contentprovider.getDaliDeviceByAddress(cmpDd.getAddress());
			if (dd == null) {
				// A new row is named after its type name.
				cmpDd.setName(cmpDd.getTypeName());
				contentprovider.addDaliDevice(cmpDd);
			} else {
				// Eigenschaften setzen
				if (cmpDd.isFlagGroupsRead()) {
					dd.setGroups(cmpDd.getGroups());
				}
				if (cmpDd.getPowerOnLevel() != -1) {
					dd.setPowerOnLevel(cmpDd.getPowerOnLevel());
				}
				if (cmpDd.getMinLevel() != -1) {
					dd.setMinLevel(cmpDd.getMinLevel());
				}
				if (cmpDd.getMaxLevel() != -1) {
					dd.setMaxLevel(cmpDd.getMaxLevel());
				}
				if (cmpDd.getSysFailLevel() != -1) {
					dd.setSysFailLevel(cmpDd.getSysFailLevel());
				}
				if (cmpDd.getFrft() != -1) {
					dd.setFrft(cmpDd.getFrft());
				}
				if (cmpDd.isFlagScenesRead()) {
					dd.setScenes(cmpDd.getScenes());
				}
				// A type change also resets the row name to the new type name.
				if (cmpDd.getType() != dd.getType()) {
					dd.setType(cmpDd.getType());
					dd.setName(dd.getTypeName());
				}
			}
		}
	}
	
	@Inject 
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxPropertyEvent prop) {
		// Only events for this editor's node and keys starting with "A" are handled. "A12" becomes
		// address 12.
		if (prop.getNode().getId().equals(getPartNode().getId())) {
			if (prop.getKey().startsWith("A")) {
				int addr = Integer.parseInt(prop.getKey().substring(1));
				// A null or empty value means the device was removed. The last row with that
				// address is the one taken out.
				if (prop.getValue() == null || prop.getValue().isEmpty()) {
					// Die Zeile muss gelöscht werden
					DaliDevice deletedDaliDevice = null;
					for (DaliDevice dd : contentprovider.getDaliDevices()) {
						if (dd.getAddress() == addr) {
							deletedDaliDevice = dd;
						}
					}
					if (deletedDaliDevice != null) {
						contentprovider.removeDaliDevice(deletedDaliDevice);
						viewer.refresh();
					}
					// Runs even when no row matched, so the add button reflects the current device
					// count.
					checkButtons();
				} else {
					// The merge comes first so that changeSelection reloads the settings tabs with
					// the new values, and the repaint follows after that.
					DaliDevice dd = DaliDevice.createDaliDevice(prop.getValue(), addr);
					refreshDaliDevice(dd);
					changeSelection();
					viewer.refresh();
				}
			}
		}
	}
	
	@Inject 
	@Optional
	private void  getNotifiedConnection(@UIEventTopic("connChanged") FoxConnection con) {
		// Receives every connection change. loadConnection ignores connections that do not touch
		// this part.
		loadConnection(con);
	}

	
	@Inject 
	@Optional
	private void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		// Refreshes the whole tree if any root row or device row is linked to the renamed node, so
		// its labels are recomputed.
		for (DaliObject dao : contentprovider.getRootDaliObjects()) {
			if (dao instanceof DaliConnectionObject) {
				DaliConnectionObject dco = (DaliConnectionObject)dao;
				if (dco.getConnectionNode() != null && dco.getConnectionNode().getId().equals(renamedNode.getId())) {
					viewer.refresh();
				}
			}
		}
		for (DaliDevice dd : contentprovider.getDaliDevices()) {
			if (dd instanceof DaliConnectionObject) {
				DaliConnectionObject dco = (DaliConnectionObject)dd;
				if (dco.getConnectionNode() != null && dco.getConnectionNode().getId().equals(renamedNode.getId())) {
					viewer.refresh();
				}
			}
		}
	}
	
	@Inject 
	@Optional
	private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		if (event.getNode().getId().equals(getPartNode().getId())) {
			// "msg" events carry the status text under "#" and the state bits under "code".
			if ("msg".equals(event.getKey())) {
				String val = (String)event.getValues().get("#");
				Integer code = (Integer)event.getValues().get("code");
				if (val != null) {
					// Status is forwarded only to dialogs that are currently open.
					if (dlgScan != null) {
						dlgScan.updateStatus(val, code);
					}
					if (dlgAddressing != null) {
						dlgAddressing.updateStatus(val, code);
					}
				}
				// Scan handling runs while the scan bit is set, or for a final text containing
				// "Scan finished.".
				if (((code.intValue() & 0x1) > 0 || (val != null && val.contains("Scan finished."))) && labelProvider != null && val != null) {
					// At the start of a scan, the old results are cleared and every row at
					// addresses 0 to 63 is repainted.
					if (val.startsWith("Start scan:")) {
						labelProvider.clearScannedTypes();
						// Alle anderen löschen
						for (int i = 0;i < 64;i++) {
							DaliDevice dd = contentprovider.getDaliDeviceByAddress(i);
							if (dd != null) {
								viewer.update(dd, null);
							}
						}
					} else {
						// For text such as "12: Dali device (type:6)", the address is the part
						// before the first ":" (12). The type starts 6 characters after "(", which
						// skips "(type:", and ends at ")" (6).
						if (val.contains("Dali device (type:")) {
							int index = val.indexOf(":");
							String strAddr = val.substring(0, index);
							int addr = Integer.parseInt(strAddr);
							index = val.indexOf("(");
							int end = val.indexOf(")");
							String strType = val.substring(index + 6, end);
							int type = Integer.parseInt(strType);
							labelProvider.setDaliType(addr, type);
							DaliDevice dd = contentprovider.getDaliDeviceByAddress(addr);
							if (dd != null) {
								viewer.update(dd, null);
							}
						} else {
							// Any other scan text marks every device as scanned and repaints all
							// rows.
							labelProvider.setScannedAll();
							// Alle anderen haken
							for (int i = 0;i < 64;i++) {
								DaliDevice dd = contentprovider.getDaliDeviceByAddress(i);
								if (dd != null) {
									viewer.update(dd, null);
								}
							}
							// Werden neue Geräte gefunden?
							int devsInConfig = contentprovider.getDaliDevices().size();
							int index = val.indexOf(" Devices");
							if (index != -1) {
								// The count is read from character 15 up to " Devices". Text that
								// does not parse leaves cnt at 0, so no dialog appears. With 5
								// configured devices and 7 reported, it shows "2 new devices
								// found.".
								String strCnt = val.substring(15, index);
								int cnt = 0;
								try {
									cnt = Integer.parseInt(strCnt);
								} catch (NumberFormatException e) {
								}
								if (cnt > devsInConfig) {
									MessageDialog.openInformation(viewer.getTree().getShell(), "Info", 
											(cnt - devsInConfig) + " new devices found.");
								}
							}
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Ties a connection of this part to the tree row it belongs to. The key of the end on this
	 * part says which row: "cl12" or "pw12" or "mot12" is device 12, "dim12" or "sw12" is device
	 * 12, "clgrp3" or "grp3" is group 3, and "clbcast" or "bcast" is the type-1001 row. A row
	 * shows a connected node only once both its in id and out id are above zero; a "mot" row needs
	 * only its out id. A connection no longer listed on the part clears the matching id and the
	 * node.
	 */
	private void loadConnection(FoxConnection con) {
		// Only connections whose source or target is this part are handled. Out keys are read on
		// the source side and in keys on the target side.
		if (getPartNode() != null && con != null) {
			if (con.getSourceId().equals(getPartNode().getId())) {
				String key = con.getSourceOutKey();
				if (key != null) {
					// "clgrp" and "clbcast" are tested before "cl" because both start with "cl".
					// Otherwise "clgrp3" would reach the "cl" branch and parseInt("grp3") would
					// throw.
					if (key.startsWith("clgrp")) {
						// "clgrp3" gives group 3.
						int groupId = Integer.parseInt(key.substring(5, key.length()));
						for (DaliObject dbo : contentprovider.getRootDaliObjects()) {
							if (dbo instanceof DaliGroupObject) {
								DaliGroupObject dgo = (DaliGroupObject)dbo;								
								if (dgo.getGroupAddr() == groupId) {
									// If the part still lists the connection, it was added or
									// changed, so its id is stored. Otherwise it was removed.
									if (getPartNode().getOutConns().contains(con)) {
										FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
										dgo.setConnectionOutId(con.getId());
										if (dgo.getConnectionInId() > 0 && dgo.getConnectionOutId() > 0) {
											dgo.setConnectionNode(targetNode != null ? targetNode : null);
										}
									} else {
										// The link is cleared only when the stored id is this
										// connection's id, so removing some other connection with
										// the same key leaves the row linked.
										if (dgo.getConnectionOutId() == con.getId()) {
											dgo.setConnectionOutId(-1);
											dgo.setConnectionNode(null);
										}
									}
									viewer.refresh(dgo);
									break;
								}
							}
						}
					} else if (key.startsWith("clbcast")) {
						for (DaliObject dbo : contentprovider.getRootDaliObjects()) {
							if (dbo instanceof DaliConnectionObject) {				
								DaliConnectionObject dco = (DaliConnectionObject)dbo;
								if (dco.getType() == DaliObject.TYPE_BROADCAST) {
									if (getPartNode().getOutConns().contains(con)) {
										FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
										dco.setConnectionOutId(con.getId());
										if (dco.getConnectionInId() > 0 && dco.getConnectionOutId() > 0) {
											dco.setConnectionNode(targetNode != null ? targetNode : null);
										}
									} else {
										if (dco.getConnectionOutId() == con.getId()) {
											dco.setConnectionOutId(-1);
											dco.setConnectionNode(null);
										}
									}
									viewer.refresh(dco);
									break;
								}
							}
						}					
					} else if (key.startsWith("cl")) {
						// "cl12" gives address 12. This branch is reached only after the "clgrp"
						// and "clbcast" tests above.
						int address = Integer.parseInt(key.substring(2, key.length()));
						for (DaliDevice dd : contentprovider.getDaliDevices()) {
							if (dd.getAddress() == address) {
								if (getPartNode().getOutConns().contains(con)) {
									FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
									dd.setConnectionOutId(con.getId());
									if (dd.getConnectionInId() > 0 && dd.getConnectionOutId() > 0) {
										dd.setConnectionNode(targetNode != null ? targetNode : null);
									}
								} else {
									if (dd.getConnectionOutId() == con.getId()) {
										dd.setConnectionOutId(-1);
										dd.setConnectionNode(null);
									}
								}
								viewer.refresh(dd);
								break;
							}
						}
					} else if (key.startsWith("pw")) {
						// "pw" outputs, used for switching devices, fill the same out id as "cl".
						int address = Integer.parseInt(key.substring(2, key.length()));
						for (DaliDevice dd : contentprovider.getDaliDevices()) {
							if (dd.getAddress() == address) {
								if (getPartNode().getOutConns().contains(con)) {
									FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
									dd.setConnectionOutId(con.getId());
									if (dd.getConnectionInId() > 0 && dd.getConnectionOutId() > 0) {
										dd.setConnectionNode(targetNode != null ? targetNode : null);
									}
								} else {
									if (dd.getConnectionOutId() == con.getId()) {
										dd.setConnectionOutId(-1);
										dd.setConnectionNode(null);
									}
								}
								viewer.refresh(dd);
								break;
							}
						}
					} else if (key.startsWith("mot")) {
						// "mot12" gives address 12.
						int address = Integer.parseInt(key.substring(3, key.length()));
						for (DaliDevice dd : contentprovider.getDaliDevices()) {
							if (dd.getAddress() == address) {
								if (getPartNode().getOutConns().contains(con)) {
									FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
									dd.setConnectionOutId(con.getId());
									if (dd.getConnectionOutId() > 0) {
										dd.setConnectionNode(targetNode != null ? targetNode : null);
									}
								} else {
									if (dd.getConnectionOutId() == con.getId()) {
										dd.setConnectionOutId(-1);
										dd.setConnectionNode(null);
									}
								}
								viewer.refresh(dd);
								break;
							}
						}
					}
					
				}	
			} else if (con.getTargetId().equals(getPartNode().getId())) {
				String key = con.getTargetInKey();
				if (key != null) {
					if (key.startsWith("dim")) {
						// "dim12" gives address 12. This fills the in id that pairs with a "cl"
						// out id.
						int address = Integer.parseInt(key.substring(3, key.length()));
						for (DaliDevice dbo : contentprovider.getDaliDevices()) {
							if (dbo.getAddress() == address) {
								if (getPartNode().getInConns().contains(con)) {
									FoxNode sourceNode = foxService.getFoxNodeById(con.getSourceId());
									dbo.setConnectionInId(con.getId());
									if (dbo.getConnectionInId() > 0 && dbo.getConnectionOutId() > 0) {
										dbo.setConnectionNode(sourceNode != null ? sourceNode : null);
									}
								} else {
									if (dbo.getConnectionInId() == con.getId()) {
										dbo.setConnectionInId(-1);
										dbo.setConnectionNode(null);
									}
								}
								viewer.refresh(dbo);
								break;
							}
						}
					} else if (key.startsWith("sw")) {
						// "sw" inputs fill the same in id as "dim", pairing with a "pw" out id.
						int address = Integer.parseInt(key.substring(2, key.length()));
						for (DaliDevice dbo : contentprovider.getDaliDevices()) {
							if (dbo.getAddress() == address) {
								if (getPartNode().getInConns().contains(con)) {
									FoxNode sourceNode = foxService.getFoxNodeById(con.getSourceId());
									dbo.setConnectionInId(con.getId());
									if (dbo.getConnectionInId() > 0 && dbo.getConnectionOutId() > 0) {
										dbo.setConnectionNode(sourceNode != null ? sourceNode : null);
									}
								} else {
									if (dbo.getConnectionInId() == con.getId()) {
										dbo.setConnectionInId(-1);
										dbo.setConnectionNode(null);
									}
								}
								viewer.refresh(dbo);
								break;
							}
						}
					} else if (key.startsWith("grp")) {
						// "grp3" gives group 3. This pairs with a "clgrp3" out id.
						int groupAddr = Integer.parseInt(key.substring(3, key.length()));
						for (DaliObject dao : contentprovider.getRootDaliObjects()) {
							if (dao instanceof DaliGroupObject) {
								DaliGroupObject dgo = (DaliGroupObject)dao;
								if (dgo.getGroupAddr() == groupAddr) {
									if (getPartNode().getInConns().contains(con)) {
										FoxNode sourceNode = foxService.getFoxNodeById(con.getSourceId());
										dgo.setConnectionInId(con.getId());
										if (dgo.getConnectionInId() > 0 && dgo.getConnectionOutId() > 0) {
											dgo.setConnectionNode(sourceNode != null ? sourceNode : null);
										}
									} else {
										if (dgo.getConnectionInId() == con.getId()) {
											dgo.setConnectionInId(-1);
											dgo.setConnectionNode(null);
										}
									}
									viewer.refresh(dgo);
									break;
								}
							}
						}
					} else if (key.startsWith("bcast")) {
						for (DaliObject dao : contentprovider.getRootDaliObjects()) {
							if (dao instanceof DaliConnectionObject) {				
								DaliConnectionObject dco = (DaliConnectionObject)dao;
								if (dco.getType() == DaliObject.TYPE_BROADCAST) {
									if (getPartNode().getInConns().contains(con)) {
										FoxNode sourceNode = foxService.getFoxNodeById(con.getSourceId());
										dco.setConnectionInId(con.getId());
										if (dco.getConnectionInId() > 0 && dco.getConnectionOutId() > 0) {
											dco.setConnectionNode(sourceNode != null ? sourceNode : null);
										}
									} else {
										if (dco.getConnectionInId() == con.getId()) {
											dco.setConnectionInId(-1);
											dco.setConnectionNode(null);
										}
									}
									viewer.refresh(dco);
									break;
								}
							}
						}					
					}
				}
			}
			// Button states depend on which rows have links, so they are rechecked after every
			// connection change.
			checkButtons();
		}
	}
	
	private boolean allSelectedSameType() {
		if (treeData.getCurrentSelected() == null) {
			return false;
		}
		// Compares every selected row with the type of the first one. A null selection counts as
		// not the same type.
		int type = treeData.getCurrentSelected()[0].getType();
		for (DaliObject dob : treeData.getCurrentSelected()) {
			if (dob.getType() != type) {
				return false;
			}
		}
		return true;
	}
	
	public void updateSettingsComposite(boolean on) {
		if (on) {
			// When shown, the container takes one column and three rows of the grid, and its tabs
			// are built fresh.
			settingsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
			settingsContainer.createSettingsTabs();
			settingsContainer.setVisible(true);
		} else {
			// When hidden, zero size hints collapse its space in the grid, and its tabs are
			// deleted.
			GridData gridData = new GridData(SWT.NONE);
			gridData.minimumWidth = 0;
			gridData.widthHint = 0;
			gridData.minimumHeight = 0;
			gridData.heightHint = 0;
			settingsContainer.deleteSettingsTabs();
			settingsContainer.setLayoutData(gridData);
			settingsContainer.setVisible(false);
		}
		// New layout data takes effect only after the parent is laid out again.
		parent.layout();
	}

	@Override
	@PreDestroy
	public void dispose() {
		
	}

	@Override
	public void setFocus() {
		viewer.getTree().setFocus();
	}

	/**
	 * Only nodes with these desc ids can be dropped onto a row to link them. This list contains
	 * "fox.dimlight" alone.
	 */
	private static final String[] allowedDescIds = {"fox.dimlight"};
	
}
