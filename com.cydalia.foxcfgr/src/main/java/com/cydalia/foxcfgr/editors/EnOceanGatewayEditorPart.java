/*
 * Edits a gateway node as a table of its devices. createControls builds a read-only base id field,
 * buttons for learn mode, delete and add, and a table bound to an EnOceanDevices model built from
 * the part node. User actions do not change the model directly: they send commands through
 * foxService (add or delete node, add or delete connections, rename, lrnmode), and the table
 * catches up when the matching UI events reach the getNotified handlers. add() and
 * getNotifiedNodeAdded share namesOfCreatedNodes, so the reverse connection is only sent for nodes
 * whose names add() recorded. New device ids come from the gateway's 4-byte "baseid", with the
 * last byte taken from the first free offset that getNextAvailableOffset finds.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxPropertyDesc;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.editors.enocean.DeleteNodeDialog;
import com.cydalia.foxcfgr.editors.enocean.EnOceanCurrent;
import com.cydalia.foxcfgr.editors.enocean.EnOceanDevice;
import com.cydalia.foxcfgr.editors.enocean.EnOceanDevices;
import com.cydalia.foxcfgr.editors.enocean.EnOceanTableContentProvider;
import com.cydalia.foxcfgr.editors.enocean.EnOceanTableLabelProvider;
import com.cydalia.foxcfgr.editors.enocean.EnOceanTableViewer;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyWizardDialog;
import com.cydalia.foxcfgr.wizards.NewFoxNodeWizard;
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
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class EnOceanGatewayEditorPart extends AbstractEditor {
	@Inject
	ECommandService commandService;
	@Inject
	EHandlerService handlerService;

	/**
	 * Model of the gateway node and its devices; the table input, id allocation and all event
	 * handlers read it.
	 */
	private EnOceanDevices enoceanDevices;
	private EnOceanTableViewer tableViewer;
	private Text baseIDText;
	/**
	 * Holds the last "lrnmode" state reported back in getNotifiedVals, not the state of the click
	 * itself.
	 */
	private boolean isLearnMode;
	private ImageButton learnMode;
	private Composite buttonsComposite;
	/**
	 * Kept so getNotifiedVals can redraw the part after the learn mode button changes state.
	 */
	private Composite parent;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		this.parent = parent;

		// The model must exist before any widget reads from it, because the base id field below
		// and bindUI both go through it.
		enoceanDevices = new EnOceanDevices(foxService, getPartNode());

		parent.setLayout(new GridLayout(2, false));

		Label baseIDLabel = new Label(parent, SWT.NONE);
		baseIDLabel.setText(Loc.get("base_id"));
		baseIDLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		baseIDText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		baseIDText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Shows the gateway's "baseid", or an empty field when the property is absent; the
		// concatenation turns any non-null value into a string. getNotifiedProperty keeps it
		// current afterwards.
		baseIDText.setText(enoceanDevices.getEnoceanGateWayNode().getPropertyValues().get("baseid") == null ? "" : enoceanDevices.getEnoceanGateWayNode().getPropertyValues().get("baseid") + "");

		buttonsComposite = new Composite(parent, SWT.NONE);
		GridData buttonsCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonsCompositeGridData.horizontalSpan = 2;
		buttonsComposite.setLayoutData(buttonsCompositeGridData);
		buttonsComposite.setLayout(new GridLayout(4, false));

		Label enoceanDevicesLabel = new Label(buttonsComposite, SWT.NONE);
		enoceanDevicesLabel.setText(Loc.get("enocean_devices") + " : ");
		enoceanDevicesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		learnMode = new ImageButton(buttonsComposite, "cmd_Search.gif", Loc.get("learn_mode"), 1);
		learnMode.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The button's selection at mouse down decides whether "1" or "0" is sent; the
				// button is then set from the gateway's reply in getNotifiedVals.
				learnModeSelected(learnMode.isSelected());
				super.mouseDown(e);
			}
		});
		ImageButton removeButton = new ImageButton(buttonsComposite, "Delete", Loc.get("delete"));
		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelected();
				super.mouseDown(e);
			}
		});
		ImageButton addActuatorButton = new ImageButton(buttonsComposite, "cmd_Add", Loc.get("add_actuator"));

		addActuatorButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});

		// The table spans both grid columns and takes the remaining space; it must exist before
		// the key listeners below, which are attached to it.
		tableViewer = new EnOceanTableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		tableViewer.getTable().setLayoutData(gridData);

		// The standard add and delete keys pressed in the table run the same add() and
		// deleteSelected() paths as the buttons.
		addActuatorButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				add();
			}
		});

		removeButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				deleteSelected();
			}
		});

		// Loads the devices before bindUI sets the table input, so the first render already
		// contains them.
		enoceanDevices.refreshDevices();

		bindUI();

		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		// validateDrop and performDrop below accept everything, and all the work happens in drop
		// after the superclass handling. The dropped text is read as a node id and resolved
		// through foxService; text that names no node is ignored.
		tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tableViewer) {
			@Override
			public void drop(DropTargetEvent event) {
				super.drop(event);
				FoxNode droppedNode = null;
				if (event.data instanceof String) {
					droppedNode = foxService.getFoxNodeById((String) event.data);
				}
				if (droppedNode == null) {
					return;
				}
				// CHECK IF ALREADY IN EnOcean Devices
				boolean alreadyAvailable = false;
				for (EnOceanDevice device : enoceanDevices.getEnoceanDevices()) {
					if (device.getFoxNode() != null && device.getFoxNode().getId().equals(droppedNode.getId())) {
						alreadyAvailable = true;
						break;
					}
				}
				// A node that is already listed is ignored entirely, so dropping it again neither
				// rewrites its id nor adds its connections a second time.
				if (alreadyAvailable) {
					return;
				}
				FoxNodeDesc nodeDesc = foxService.getFoxNodeDescById(droppedNode.getDescId());
				// Actuators get a 4-byte "did" rewritten onto the gateway's base id before they
				// are connected. Example: base bytes 12 34 56 80 with first free offset 3 give 12
				// 34 56 03; unlike add(), the last byte is the offset alone, not ORed with the
				// base's last byte.
				if (enoceanDevices.isActuator(droppedNode.getDescId())) {
					String offset = (String) droppedNode.getPropertyValues().get("did");
					if (offset != null) {
						String baseId = (String) enoceanDevices.getEnoceanGateWayNode().getPropertyValues().get("baseid");
						byte[] bBaseId = null;
						if (baseId != null) {
							bBaseId = FoxUtils.fromHexString(baseId);
						}
						if (bBaseId != null && bBaseId.length == 4) {
							byte[] offsBytes = FoxUtils.fromHexString(offset);
							if (offsBytes.length == 4) {
								// Declining the confirmation ends the whole drop, so no
								// connections are added either. When the base id or the "did" is
								// not 4 bytes, the id is left as it is and only the connections
								// are made.
								if (!MessageDialog.open(MessageDialog.CONFIRM, tableViewer.getTable().getShell(), "Id already exists", "Do you like to overwrite existing id??", SWT.NONE)) {
									return;
								}
								offsBytes[0] = bBaseId[0];
								offsBytes[1] = bBaseId[1];
								offsBytes[2] = bBaseId[2];
								offsBytes[3] = (byte) (getNextAvailableOffset(0) & 0xff);
								foxService.sendUpdateProperty("did", FoxUtils.toHexString(offsBytes), droppedNode.getId());
							}
						}
					}
					// Connections follow the node's descriptor: an "enocean" output is wired from
					// node to gateway and an "enocean" input from gateway to node, so a node with
					// both gets both directions.
					for (FoxEventDesc desc : nodeDesc.getOutDescs()) {
						if (desc.getKey().equals("enocean")) {
							foxService.sendAddConnection(droppedNode.getId(), "enocean", enoceanDevices.getEnoceanGateWayNode().getId(), "enocean");
						}
					}
					for (FoxEventDesc desc : nodeDesc.getInDescs()) {
						if (desc.getKey().equals("enocean")) {
							foxService.sendAddConnection(enoceanDevices.getEnoceanGateWayNode().getId(), "enocean", droppedNode.getId(), "enocean");
						}
					}
					return;
				}
				// Other nodes whose descriptor id contains ".enocean." are connected the same way
				// but keep their id; nodes matching neither test are ignored.
				if (droppedNode.getDescId().contains(".enocean.")) {
					for (FoxEventDesc desc : nodeDesc.getOutDescs()) {
						if (desc.getKey().equals("enocean")) {
							foxService.sendAddConnection(droppedNode.getId(), "enocean", enoceanDevices.getEnoceanGateWayNode().getId(), "enocean");
						}
					}
					for (FoxEventDesc desc : nodeDesc.getInDescs()) {
						if (desc.getKey().equals("enocean")) {
							foxService.sendAddConnection(enoceanDevices.getEnoceanGateWayNode().getId(), "enocean", droppedNode.getId(), "enocean");
						}
					}
					return;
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

		// F2 in the table opens a rename dialog for the first selected device that has a node; the
		// rename is only sent, and the row is refreshed when the nodeRenamed event arrives.
		new KeyListener(tableViewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();

				if (selection == null) {
					return;
				}

				if (selection.getFirstElement() instanceof EnOceanDevice && ((EnOceanDevice) selection.getFirstElement()).getFoxNode() != null) {
					EnOceanDevice dev = (EnOceanDevice) selection.getFirstElement();
					RenameDlg dlg = new RenameDlg(Display.getCurrent().getActiveShell(), dev.getFoxNode());
					if (dlg.open() == Window.OK) {
						foxService.sendRenameNode(dev.getFoxNode().getId(), dlg.getName(), dlg.getDesc());

					}
				}
			}
		};

		// Double click reveals the first selected device's node in the tree; rows without a node
		// do nothing.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
				if (thisSelection == null) {
					return;
				}
				Object sel = thisSelection.getFirstElement();
				if (sel instanceof EnOceanDevice) {
					EnOceanDevice ed = (EnOceanDevice) sel;
					if (ed.getFoxNode() != null) {
						foxService.revealFoxNodeInTree(ed.getFoxNode().getId());
					}
				}
			}
		});
	}

	/**
	 * Names of the nodes sent by add(). getNotifiedNodeAdded recognises the created nodes by
	 * these names and then removes each name.
	 */
	private final List<String> namesOfCreatedNodes = new LinkedList<String>();

	/**
	 * Nothing happens unless the gateway has a "baseid" that parses to exactly 4 bytes, since
	 * every new device id is built from it.
	 */
	private void add() {
		if (enoceanDevices.getEnoceanGateWayNode().getPropertyValues() == null) {
			return;
		}
		String baseId = (String) enoceanDevices.getEnoceanGateWayNode().getPropertyValues().get("baseid");
		if (baseId == null) {
			return;
		}
		byte[] b = FoxUtils.fromHexString(baseId);
		if (b.length != 4) {
			return;
		}
		// The wizard gets the gateway as parent and the actuator ids in use; after OK it supplies
		// the chosen descriptor and how many nodes to create.
		NewFoxNodeWizard nfnw = new NewFoxNodeWizard(foxService, commandService, handlerService, false, enoceanDevices.getEnoceanGateWayNode(), 0, null, enoceanDevices.getActuatorIds());
		MyWizardDialog dialog = new MyWizardDialog(Display.getCurrent().getActiveShell(), nfnw);
		if (dialog.open() == Window.OK) {
			FoxNodeDesc selFoxDesc = nfnw.getSelectedFoxDesc();
			// offset starts at -1 so the first search begins at 0; each later search starts one
			// past the last offset used, so offsets within one batch increase without relying on
			// the device list showing the nodes sent earlier in this loop.
			int offset = -1;
			byte baseLow = b[3];
			for (int i = 0; i < nfnw.getNumbers(); i++) {
				Map<String, String> properties = new HashMap<String, String>();
				offset = getNextAvailableOffset(offset + 1);
				if (offset >= 0) {
					// Example: base low byte 0x80 and offset 5 give last byte 0x85. When no free
					// offset is left, offset is -1, no id property is set and the name ends in
					// "[-1]".
					b[3] = (byte) ((baseLow | offset) & 0xff);

					// node types with a "did" property get the id there,
					// older types only have "sid"
					List<FoxPropertyDesc> pds = selFoxDesc.getPropDescs();
					boolean useOldSid = true;
					if (pds != null) {
						for (FoxPropertyDesc pd : pds) {
							if ("did".equals(pd.getValueDesc().getKey())) {
								properties.put("did", FoxUtils.toHexString(b));
								useOldSid = false;
								break;
							}
						}
					}
					if (useOldSid) {
						properties.put("sid", FoxUtils.toHexString(b));
					}
				}
				// The name is recorded before the node is sent, so getNotifiedNodeAdded can
				// recognise it when the nodeAdded event for it arrives.
				String nameOfCreatedNode = selFoxDesc.getName() + " [" + offset + "]";
				namesOfCreatedNodes.add(nameOfCreatedNode);
				foxService.sendAddNode(selFoxDesc.getId(), enoceanDevices.getEnoceanGateWayNode().getId(), nameOfCreatedNode, "", properties, null, null, null, enoceanDevices.getEnoceanGateWayNode().getId(), "enocean", "enocean");
			}
		}
	}

	/**
	 * Sends lrnmode with "1" or "0" to the part node only; the button's displayed state comes from
	 * the reply.
	 */
	private void learnModeSelected(boolean select) {
		foxService.sendCmd(new String[] { getPartNode().getId() }, "lrnmode", select ? "1" : "0");
	}

	/**
	 * Devices without a node exist only in the model and are removed from it at once. The rest are
	 * grouped by descriptor id, so choosing to delete all of a type in one dialog covers the rest
	 * of that group.
	 */
	private void deleteSelected() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		Object[] selected = selection.toArray();
		List<String> deleteIds = new LinkedList<String>();
		Map<String, List<EnOceanDevice>> selectedMap = new HashMap<String, List<EnOceanDevice>>();
		for (Object selectedObject : selected) {
			if (selectedObject instanceof EnOceanDevice) {
				EnOceanDevice device = (EnOceanDevice) selectedObject;
				if (device.getFoxNode() == null) {
					enoceanDevices.removeEnoceanDevice(device);
					continue;
				}
				String descId = device.getFoxNode().getDescId();
				List<EnOceanDevice> devices = selectedMap.get(descId);
				if (devices == null) {
					devices = new LinkedList<EnOceanDevice>();
					selectedMap.put(descId, devices);
				}
				devices.add(device);
			}
		}
		// Example: three selected devices of one type. The first opens a dialog; if it is
		// confirmed with delete all of this type, the other two are deleted without dialogs and
		// without the connection deletion done for the first one.
		for (String key : selectedMap.keySet()) {
			for (EnOceanDevice device : selectedMap.get(key)) {
				boolean isDeleteIdAvailable = false;
				for (String deleteId : deleteIds) {
					if (device.getFoxNode() != null && device.getFoxNode().getDescId().equals(deleteId)) {
						isDeleteIdAvailable = true;
						break;
					}
				}
				if (isDeleteIdAvailable) {
					foxService.sendDeleteNode(device.getFoxNode().getId());
					continue;
				}
				if (device.getFoxNode() == null) {
					enoceanDevices.removeEnoceanDevice(device);
					continue;
				}
				DeleteNodeDialog deleteNodeDialog = new DeleteNodeDialog(Display.getCurrent().getActiveShell(), device.getFoxNode());
				// Cancelling the dialog skips only this device; the loop goes on with the next
				// one.
				if (deleteNodeDialog.open() == Window.OK) {
					// DELETE CONNECTIONS
					if (device.getInConnection() != null && device.getOutConnection() != null) {
						foxService.sendDeleteConnections(device.getInConnection(), device.getOutConnection());
					} else if (device.getInConnection() != null) {
						foxService.sendDeleteConnections(device.getInConnection());
					} else if (device.getOutConnection() != null) {
						foxService.sendDeleteConnections(device.getOutConnection());
					}
					if (deleteNodeDialog.deleteAllOfThisType()) {
						deleteIds.add(device.getFoxNode().getDescId());
					}
					foxService.sendDeleteNode(device.getFoxNode().getId());
				}
			}
		}
	}

	/**
	 * Returns the lowest offset from `from` up to 126 that no listed device uses, or -1 when all
	 * are taken or `from` is 127 or more. Example: with used offsets 0, 1 and 3, from 0 gives 2
	 * and from 3 gives 4. Devices without an offset block no value.
	 */
	private int getNextAvailableOffset(int from) {
		for (int i = from; i < 127; i++) {
			boolean isAvailable = true;
			for (EnOceanDevice d : enoceanDevices.getEnoceanDevices()) {
				Integer offset = d.getOffset();
				if (offset != null && offset == i) {
					isAvailable = false;
					break;
				}
			}
			if (isAvailable) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The four observable maps track the dbm, sid, offset and newest bean properties of every
	 * element the content provider knows, and go to the label provider in that order so rows can
	 * follow changes to those values. The input is the observed "enoceanDevices" list of the
	 * model, so devices added to or removed from it through the model appear in the table.
	 */
	private void bindUI() {
		EnOceanTableContentProvider contentProvider = new EnOceanTableContentProvider();
		tableViewer.setContentProvider(contentProvider);

		IObservableMap dbmMap = BeanProperties.value("dbm").observeDetail(contentProvider.getKnownElements());
		IObservableMap sidMap = BeanProperties.value("sid").observeDetail(contentProvider.getKnownElements());
		IObservableMap offsetMap = BeanProperties.value("offset").observeDetail(contentProvider.getKnownElements());
		IObservableMap newestMap = BeanProperties.value("newest").observeDetail(contentProvider.getKnownElements());
		IObservableMap[] maps = { dbmMap, sidMap, offsetMap, newestMap };

		EnOceanTableLabelProvider labelProvider = new EnOceanTableLabelProvider(foxService, commandService, handlerService, maps, enoceanDevices);
		// Columns are created before the label provider is set on the viewer; the same provider
		// also serves as the viewer's button provider.
		createTableColumns(labelProvider);
		tableViewer.setLabelProvider(labelProvider);
		tableViewer.setButtonProvider(labelProvider);

		IObservableList input = BeanProperties.list(EnOceanDevices.class, "enoceanDevices").observe(enoceanDevices);
		tableViewer.setInput(input);
	}

	/**
	 * Seven columns share one label provider; the order of creation here is the order the table
	 * shows.
	 */
	private void createTableColumns(EnOceanTableLabelProvider labelProvider) {
		TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
		column.getColumn().setText(Loc.get("device"));
		column.getColumn().setWidth(160);
		column.setLabelProvider(labelProvider);

		column = new TableViewerColumn(tableViewer, SWT.NONE);
		column.getColumn().setText("EEP");
		column.getColumn().setWidth(60);
		column.setLabelProvider(labelProvider);

		column = new TableViewerColumn(tableViewer, SWT.NONE);
		column.getColumn().setText(Loc.get("manufacturer"));
		column.getColumn().setWidth(100);
		column.setLabelProvider(labelProvider);

		TableViewerColumn dBmColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		dBmColumn.getColumn().setText("dBm");
		dBmColumn.getColumn().setWidth(50);
		dBmColumn.setLabelProvider(labelProvider);

		TableViewerColumn idColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		idColumn.getColumn().setText("sid");
		idColumn.getColumn().setWidth(80);
		idColumn.setLabelProvider(labelProvider);

		TableViewerColumn offsetColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		offsetColumn.getColumn().setText(Loc.get("offset"));
		offsetColumn.getColumn().setWidth(40);
		offsetColumn.setLabelProvider(labelProvider);

		TableViewerColumn actionColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		actionColumn.getColumn().setText(Loc.get("action"));
		actionColumn.getColumn().setWidth(40);
		actionColumn.setLabelProvider(labelProvider);
	}

	@Inject
	@Optional
	private void getNotified(@UIEventTopic("connChanged") FoxNode node) {
		if (node != null) {
			if (node.getId().equals(getPartNode().getId())) {
				System.out.println("CONN CHANGED: REFRESH ENOCEAN DEVICES");
				enoceanDevices.refreshDevices();
				tableViewer.getTable().setFocus();
			}
		}
	}

	@Inject
	@Optional
	private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") FoxNode node) {
		if (node != null && node.getDescId().contains(".enocean.")) {
			if (!namesOfCreatedNodes.isEmpty()) {
				if (namesOfCreatedNodes.contains(node.getName())) {
					List<FoxConnection> conns = node.getOutConns("enocean");
					if (conns != null) {
						for (FoxConnection fc : conns) {
							if (fc.getTargetId().equals(getPartNode().getId())) {
								// the new node sends to this gateway, connect the way back too
								FoxNodeDesc nodeDesc = foxService.getFoxNodeDescById(node.getDescId());
								if (nodeDesc != null) {
									for (FoxEventDesc desc : nodeDesc.getInDescs()) {
										if (desc.getKey().equals("enocean")) {
											foxService.sendAddConnection(enoceanDevices.getEnoceanGateWayNode().getId(), "enocean", node.getId(), "enocean");
											break;
										}
									}
								}
							}
						}
					}
					// Removed even when no connection was added, so a later node with the same
					// name is not treated as created here.
					namesOfCreatedNodes.remove(node.getName());
				}
			}
		}
	}

	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
		if (!node.getId().equals(enoceanDevices.getEnoceanGateWayNode().getId())) {
			for (EnOceanDevice dev : enoceanDevices.getEnoceanDevices()) {
				if (dev.getFoxNode() != null && dev.getFoxNode().getId().equals(node.getId())) {
					String sid = (String) node.getPropertyValues().get("sid");
					dev.setSid(sid);
					String did = (String) node.getPropertyValues().get("did");
					dev.setDid(did);
					tableViewer.refresh(dev);
				}
			}
		} else {
			baseIDText.setText(node.getPropertyValues().get("baseid") == null ? "" : node.getPropertyValues().get("baseid") + "");

		}
	}


	@Inject
	@Optional
	private void getNotifiedVals(@UIEventTopic("updateEvent") FoxEvent event) {
		if (event.getNode().getId().equals(getPartNode().getId())) {
			if (event.getKey().equals("enocean")) {
				String sid = (String) event.getValues().get("sid");
				int dbm = (Integer) event.getValues().get("dbm");
				if (sid != null) {
					enoceanDevices.setCurrentEnOceanData(new EnOceanCurrent(sid, dbm));
				}
			} else if (event.getKey().equals("lrndevice")) {
				String sid = (String) event.getValues().get("sid");
				int dbm = (Integer) event.getValues().get("dbm");
				String eep = (String) event.getValues().get("#");
				String manuf = (String) event.getValues().get("manuf");
				System.out.println("found:" + sid + ", " + dbm + ", " + eep + ", " + manuf);
				if (sid != null) {
					enoceanDevices.setCurrentEnOceanData(new EnOceanCurrent(sid, dbm, eep, manuf));
				}
			} else if (event.getKey().equals("lrnmode")) {
				// The "#" value must be a Boolean here; it sets both the field and the button,
				// then the part is redrawn.
				isLearnMode = (Boolean) event.getValues().get("#");
				learnMode.setSelection(isLearnMode);
				parent.redraw();
			}
		}
	}

	@Inject
	@Optional
	private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId) {
		List<EnOceanDevice> removeDevices = new LinkedList<EnOceanDevice>();
		for (EnOceanDevice device : enoceanDevices.getEnoceanDevices()) {
			if ((device.getNodeId() != null && device.getNodeId().equals(nodeId)) || foxService.isChildOfDeletedNode(nodeId, device.getFoxNode())) {
				removeDevices.add(device);
			}
		}
		for (EnOceanDevice deleteDevice : removeDevices) {
			enoceanDevices.removeEnoceanDevice(deleteDevice);
		}
	}

	@Inject
	@Optional
	private void getNotifiedRenamed(@UIEventTopic("nodeRenamed") FoxNode node) {
		// If several rows carry the renamed node's id, only the last of them is refreshed.
		EnOceanDevice renameEnOceanDevice = null;
		for (EnOceanDevice device : enoceanDevices.getEnoceanDevices()) {
			if (device.getNodeId() != null && device.getNodeId().equals(node.getId())) {
				renameEnOceanDevice = device;
			}
		}
		if (renameEnOceanDevice != null) {
			tableViewer.refresh(renameEnOceanDevice);
		}
	}

	@Inject
	@Optional
	private void getNotified(@UIEventTopic("tickerStop") EnOceanDevice device) {
		tableViewer.refresh(device);
	}

	@Override
	@PreDestroy
	public void dispose() {
	}

	@Override
	public void setFocus() {
		tableViewer.getTable().setFocus();
	}
}
