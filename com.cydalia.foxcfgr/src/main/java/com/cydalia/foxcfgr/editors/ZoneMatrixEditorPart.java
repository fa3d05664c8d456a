/*
 * Shows the zone groups of a multiroom node in an editable table and sends delete, group, ungroup,
 * switch-off, rename and jump actions to foxService. load() fills the shared ZoneGroupContainer
 * either from the comma-separated node ids in the part node's "config" property, or, when that
 * property is empty, from every node with desc id "fox.multiroom.zonegrp", which sets newVersion.
 * The container is the viewer input, so every change to its rows is followed by
 * setInput(container). The "updateProperty", "updateVals", "nodeDeleted" and "nodeRenamed" event
 * topics refresh or remove rows. When newVersion is false, each loaded zone group is wired to the
 * part node with a pair of "mr"/"multiroom" connections, and save() writes the id list back to
 * "config".
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.zonematrix.GroupDlg;
import com.cydalia.foxcfgr.editors.zonematrix.OffDlg;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneGroupContainer;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneGroupData;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneMatrixContentProvider;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneMatrixEditingSupport;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneMatrixLabelProvider;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

public class ZoneMatrixEditorPart extends AbstractEditor {

	/**
	 * Set to true only by load() when "config" is empty and never reset; once true, drops are
	 * ignored, the delete button stays disabled, no connections are created and save() does not
	 * write "config".
	 */
	private boolean newVersion = false;

	private TableViewer tableViewer;

	private ImageButton deleteButton;

	private ImageButton unGroupButton;

	private ImageButton groupWithButton;

	private ImageButton offButton;

	/**
	 * Holds the table rows. The label provider gets the same instance, so it must exist before
	 * that provider is built.
	 */
	private ZoneGroupContainer container;

	/**
	 * Builds the widgets, then loads content, then sets the button states. checkButtons() must run
	 * after the buttons and the viewer exist, because it reads the viewer selection.
	 */
	@PostConstruct
	public void createControls(final Composite parent, final MPart part) {

		setMPart(part);

		// Five columns, so the label and the four buttons share the first row; the table below
		// spans all five.
		parent.setLayout(new GridLayout(5, false));

		container = new ZoneGroupContainer();
		Label matrixLabel = new Label(parent, SWT.NULL);
		matrixLabel.setText(Loc.get("matrix") + " : ");
		matrixLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false));

		// create buttons
		deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
		// The buttons act on mouseDown, so a click runs the action before any mouse-up handling.
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});

		unGroupButton = new ImageButton(parent, "Ungroup", Loc.get("ungroup"));
		unGroupButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				ungroup();
				super.mouseDown(e);
			}
		});

		groupWithButton = new ImageButton(parent, "GroupWith",
				Loc.get("group_with"));
		groupWithButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				groupWith();
				super.mouseDown(e);
			}
		});

		offButton = new ImageButton(parent, "ActiveRed", Loc.get("off"));
		offButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				off();
				super.mouseDown(e);
			}
		});

		// create viewer

		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.setContentProvider(new ZoneMatrixContentProvider());

		ZoneMatrixLabelProvider zglp = new ZoneMatrixLabelProvider(foxService,
				container);
		tableViewer.setLabelProvider(zglp);

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				checkButtons();
			}
		});

		// Drops carry plain text: a semicolon-separated list of node ids.
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes,
				new ViewerDropAdapter(tableViewer) {

					@Override
					public void drop(final DropTargetEvent event) {
						// In newVersion mode a drop changes nothing, because the table already
						// lists every zone group node found by load().
						if (!newVersion) {
							String data = (String) event.data;
							if (data != null) {
								String[] splitedDatas = data.split(";");
								for (String id : splitedDatas) {
									// Skips ids already shown. For example, dropping "a;b" while
									// "a" is listed only calls load("b").
									boolean nodeAlreadyExist = false;
									for (ZoneGroupData zgd : container
											.getZoneGroups()) {
										if (zgd.getNode() != null
												&& zgd.getNode().getId()
														.equals(id)) {
											nodeAlreadyExist = true;
											break;
										}
									}

									if (!nodeAlreadyExist) {
										// load(id) returns true whenever the id resolves to any
										// node, so the editor becomes dirty for each resolvable
										// new id.
										boolean correct = load(id);
										if (correct) {
											dirty.setDirty(true);
										}
									}
								}
								// The input is reset once, after all dropped ids are processed, so
								// the table redraws a single time.
								tableViewer.setInput(container);
							}
						}
						// ViewerDropAdapter.drop calls performDrop, which always returns true
						// here, so the drop operation is not cancelled.
						super.drop(event);
					}

					@Override
					public boolean validateDrop(final Object target,
							final int operation, final TransferData transferType) {
						// Any target and transfer type is accepted; filtering happens in drop()
						// through the duplicate check and load().
						return true;
					}

					@Override
					public boolean performDrop(final Object data) {
						return true;
					}
				});

		// create columns
		TableViewerColumn zoneGroupIdViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn zoneGroupIdColumn = zoneGroupIdViewerColumn.getColumn();
		zoneGroupIdColumn.setText(Loc.get("id"));
		zoneGroupIdColumn.setWidth(50);
		zoneGroupIdViewerColumn.setLabelProvider(zglp);
		// The index passed to ZoneMatrixEditingSupport matches the column position. The name
		// column at index 1 gets no editing support, so only 0, 2, 3, 4 and 5 are editable.
		zoneGroupIdViewerColumn
				.setEditingSupport(new ZoneMatrixEditingSupport(tableViewer,
						0, foxService));

		TableViewerColumn zoneGroupViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn zoneGroupColumn = zoneGroupViewerColumn.getColumn();
		zoneGroupColumn.setText(Loc.get("zone_group_name"));
		zoneGroupColumn.setWidth(150);
		zoneGroupViewerColumn.setLabelProvider(zglp);

		TableViewerColumn curUserViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn curUserColumn = curUserViewerColumn.getColumn();
		curUserColumn.setText(Loc.get("current_user"));
		curUserColumn.setWidth(100);
		curUserViewerColumn.setLabelProvider(zglp);
		curUserViewerColumn
				.setEditingSupport(new ZoneMatrixEditingSupport(tableViewer,
						2, foxService));

		TableViewerColumn curDeviceViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn curDeviceColumn = curDeviceViewerColumn.getColumn();
		curDeviceColumn.setText(Loc.get("current_device"));
		curDeviceColumn.setWidth(100);
		curDeviceViewerColumn.setLabelProvider(zglp);
		curDeviceViewerColumn
				.setEditingSupport(new ZoneMatrixEditingSupport(tableViewer,
						3, foxService));

		TableViewerColumn volumeViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn volumeColumn = volumeViewerColumn.getColumn();
		volumeColumn.setText(Loc.get("volume"));
		volumeColumn.setWidth(100);
		volumeViewerColumn.setLabelProvider(zglp);
		volumeViewerColumn
				.setEditingSupport(new ZoneMatrixEditingSupport(tableViewer,
						4, foxService));

		TableViewerColumn muteViewerColumn = new TableViewerColumn(tableViewer,
				SWT.NONE);
		TableColumn muteColumn = muteViewerColumn.getColumn();
		muteColumn.setText(Loc.get("mute"));
		muteColumn.setWidth(50);
		muteViewerColumn.setLabelProvider(zglp);
		muteViewerColumn
				.setEditingSupport(new ZoneMatrixEditingSupport(tableViewer,
						5, foxService));

		// create context menu
		UIUtils.createMenu(tableViewer, getRenameAction(), getJumpAction());
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(final DoubleClickEvent event) {
				jump();
			}
		});
		new KeyListener(tableViewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
				rename();
			}
		};

		// load content into viewer
		load();

		// check button status
		checkButtons();
	}

	/**
	 * Works on the first selected row only and ignores rows without a node. The new name and
	 * description are sent to foxService; the row itself is redrawn later, when a "nodeRenamed"
	 * event for that node arrives.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
				.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof ZoneGroupData) {
				ZoneGroupData zgd = (ZoneGroupData) sel;
				if (zgd.getNode() != null) {
					RenameDlg dlg = new RenameDlg(tableViewer.getTable()
							.getShell(), zgd.getNode());
					if (dlg.open() == Dialog.OK) {
						foxService.sendRenameNode(zgd.getNode().getId(),
								dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
	}

	/**
	 * Asks foxService to reveal the first selected row's node in the tree. Rows without a node are
	 * ignored.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
				.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof ZoneGroupData) {
				ZoneGroupData zgd = (ZoneGroupData) sel;
				if (zgd.getNode() != null) {
					foxService.revealFoxNodeInTree(zgd.getNode().getId());
				}
			}
		}
	}

	/**
	 * Builds the context-menu rename action, with its localized text and icon.
	 */
	private Action getRenameAction() {
		Action renameAction = new Action() {
			@Override
			public void run() {
				super.run();
				rename();
			}
		};

		renameAction.setText(Loc.get("rename"));
		renameAction.setImageDescriptor(ImageCreator
				.createIconDesc("cmd_Rename.gif"));
		return renameAction;
	}

	/**
	 * Builds the context-menu jump action, with its localized text and icon.
	 */
	private Action getJumpAction() {
		Action jumpAction = new Action() {
			@Override
			public void run() {
				super.run();
				jump();
			}
		};

		jumpAction.setText(Loc.get("jump_to_object"));
		jumpAction.setImageDescriptor(ImageCreator
				.createIconDesc("Jump.png"));
		return jumpAction;
	}

	/**
	 * Enables the group, ungroup and off buttons only when a row is selected.
	 */
	private void checkButtons() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer
				.getSelection();
		checkButtons(sel.getFirstElement() != null);
	}

	private void checkButtons(final boolean enable) {
		// Delete does not depend on the selection, only on the mode; delete() checks the selection
		// itself.
		deleteButton.setEnabled(!newVersion);
		unGroupButton.setEnabled(enable);
		groupWithButton.setEnabled(enable);
		offButton.setEnabled(enable);
	}

	/**
	 * Removes the multiroom connections while the node is still reachable from the row, then
	 * removes the row and marks the editor dirty, so save() writes the shorter id list.
	 */
	private void delete() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer
				.getSelection();
		if (sel.getFirstElement() != null
				&& sel.getFirstElement() instanceof ZoneGroupData) {
			ZoneGroupData data = (ZoneGroupData) sel.getFirstElement();
			removeMultiroomConnections(data.getNode());
			container.removeZoneGroupData(data);
			tableViewer.setInput(container);
			dirty.setDirty(true);
		}
	}

	/**
	 * Opens GroupDlg in grouping mode (true). The chosen group's id is sent as a string, for
	 * example id 3 becomes "3" in the "group" command for the selected node. The container is not
	 * changed here; new values arrive through "updateVals".
	 */
	private void groupWith() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer
				.getSelection();
		if (sel.getFirstElement() != null
				&& sel.getFirstElement() instanceof ZoneGroupData) {
			ZoneGroupData selGroupData = (ZoneGroupData) sel.getFirstElement();
			GroupDlg dlg = new GroupDlg(tableViewer.getTable().getShell(),
					selGroupData, container, true);
			if (dlg.open() == Dialog.OK) {
				ZoneGroupData data = dlg.getZoneGroupData();
				if (data != null) {
					foxService.sendCmd(
							new String[] { selGroupData.getNode().getId() },
							"group", data.getId() + "");
				}
			}
		}
	}

	/**
	 * Same flow as groupWith(), but GroupDlg is opened with false and the command sent is
	 * "ungroup".
	 */
	private void ungroup() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer
				.getSelection();
		if (sel.getFirstElement() != null
				&& sel.getFirstElement() instanceof ZoneGroupData) {
			ZoneGroupData selGroupData = (ZoneGroupData) sel.getFirstElement();
			GroupDlg dlg = new GroupDlg(tableViewer.getTable().getShell(),
					selGroupData, container, false);
			if (dlg.open() == Dialog.OK) {
				ZoneGroupData data = dlg.getZoneGroupData();
				if (data != null) {
					foxService.sendCmd(
							new String[] { selGroupData.getNode().getId() },
							"ungroup", data.getId() + "");
				}
			}
		}
	}

	/**
	 * OffDlg is titled with the node's name. The selected index is sent as text, for example index
	 * 1 becomes "1" in the "switchoff" command.
	 */
	private void off() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer
				.getSelection();
		if (sel.getFirstElement() != null
				&& sel.getFirstElement() instanceof ZoneGroupData) {
			ZoneGroupData zgd = (ZoneGroupData) sel.getFirstElement();
			OffDlg dlg = new OffDlg(tableViewer.getTable().getShell(), zgd
					.getNode().getName());
			if (dlg.open() == Dialog.OK) {
				foxService.sendCmd(new String[] { zgd.getNode().getId() },
						"switchoff", dlg.getSelIndex() + "");
			}
		}
	}

	/**
	 * The payload is "nodeId;property". Only "id" and "config" are handled. An id change resets
	 * the whole input, while a config change rereads the node's JSON and redraws that one row. It
	 * stops at the first row with a matching node.
	 */
	@Inject
	@Optional
	private void getNotifiedProperty(
			@UIEventTopic("updateProperty") final String data) {
		String[] datas = data.split(";");
		if (datas != null && datas.length > 1
				&& (datas[1].equals("id") || datas[1].equals("config"))) {
			String nodeId = datas[0];
			for (ZoneGroupData zgd : container.getZoneGroups()) {
				if (zgd.getNode().getId().equals(nodeId)) {
					if (datas[1].equals("id")) {
						zgd.refreshId();
						tableViewer.setInput(container);
						return;
					} else if (datas[1].equals("config")) {
						zgd.readJson();
						tableViewer.refresh(zgd);
						return;
					}
				}
			}
		}
	}

	/**
	 * The payload is "nodeId;key". The value is not in the payload; it is read from the node's
	 * current output values. For example, "n1;curvol" sets the volume from n1's "curvol" output,
	 * or to -1 when that output is absent.
	 */
	@Inject
	@Optional
	private void getNotifiedValues(
			@UIEventTopic("updateVals") final String updateValsData) {
		String[] splittedValsData = updateValsData.split(";");
		if (splittedValsData.length > 1) {
			ZoneGroupData foundedData = null;
			for (ZoneGroupData zgd : container.getZoneGroups()) {
				if (zgd.getNode() != null
						&& zgd.getNode().getId().equals(splittedValsData[0])) {
					foundedData = zgd;
					break;
				}
			}

			if (foundedData != null) {
				FoxNode node = foundedData.getNode();
				String key = splittedValsData[1] + "";
				Object out = node.getOutputValues().get(splittedValsData[1]);
				if (key.equals("curuser")) {
					// An absent output maps to a default: -1 for the user and the volume, null for
					// the device, false for mute. This differs from loadAllDatas(), which leaves
					// such fields untouched.
					foundedData.setUserId(out == null ? -1 : (Integer) out);
				}

				else if (key.equals("curdevice")) {
					foundedData.setCurrentDevice(out == null ? null : foxService
							.getFoxNodeById((String) out));
				}

				else if (key.equals("curvol")) {
					foundedData.setVolume(out == null ? -1 : (Integer) out);
				}

				else if (key.equals("curmute")) {
					foundedData.setMute(out == null ? false : (Boolean) out);
				}

				else if (key.equals("devices")) {
					foundedData.setSelectableDevices((String) out);
				}
				// The matched row is refreshed even when the key is none of the handled ones.
				tableViewer.refresh(foundedData);
				return;
			}
		}
	}

	/**
	 * Chooses the mode. A non-empty String "config" such as "a,b" loads "a" and "b". A missing,
	 * empty or non-String value switches to scanning all zone group nodes.
	 */
	private void load() {

		Object configObject = getPartNode().getPropertyValues().get("config");
		if (configObject != null && configObject instanceof String
				&& ((String) configObject).length() > 0) {
			String[] ids = ((String) configObject).split(",");
			for (String id : ids) {
				load(id);
			}
		}

		else {
			List<FoxNode> zoneGroups = foxService
					.getFoxNodesWithDescId("fox.multiroom.zonegrp");
			// Set before the per-node loads so that load(String) skips creating connections for
			// these nodes.
			newVersion = true;
			if (zoneGroups != null) {
				for (FoxNode zgrp : zoneGroups) {
					load(zgrp.getId());
				}
			}
		}

		tableViewer.setInput(container);
	}

	/**
	 * Adds a row only for nodes whose desc id is the zone group id. The return value reports only
	 * whether the node exists, and duplicates are not checked here.
	 */
	private boolean load(final String nodeId) {
		FoxNode node = foxService.getFoxNodeById(nodeId);
		if (node != null
				&& node.getDescId().equals("fox.multiroom.zonegrp")) {
			ZoneGroupData zgd = new ZoneGroupData(foxService, node);

			// only the old version needs explicit multiroom connections
			if (!newVersion) {
				checkAndCreateMultiroomConnections(node);
			}
			loadAllDatas(zgd);
			container.addZoneGroupData(zgd);
		}

		if (node != null) {
			return true;
		}
		return false;
	}

	/**
	 * Looks for the incoming connection from the part's "mr" output to the zone's "multiroom"
	 * input, and for the reverse outgoing one. It asks foxService to add whichever of the two is
	 * missing.
	 */
	private void checkAndCreateMultiroomConnections(final FoxNode zoneNode) {
		boolean inConExist = false;
		for (FoxConnection con : zoneNode.getInConns()) {
			if (con.getSourceId().equals(getPartNode().getId())
					&& con.getSourceOutKey().equals("mr")
					&& con.getTargetInKey().equals("multiroom")) {
				inConExist = true;
				break;
			}
		}

		boolean outConExist = false;
		for (FoxConnection con : zoneNode.getOutConns()) {
			if (con.getTargetId().equals(getPartNode().getId())
					&& con.getTargetInKey().equals("mr")
					&& con.getSourceOutKey().equals("multiroom")) {
				outConExist = true;
				break;
			}
		}
		if (!inConExist) {
			foxService.sendAddConnection(getPartNode().getId(), "mr",
					zoneNode.getId(), "multiroom");
		}

		if (!outConExist) {
			foxService.sendAddConnection(zoneNode.getId(), "multiroom",
					getPartNode().getId(), "mr");
		}

	}

	/**
	 * Deletes the first matching connection in each direction; a null node is ignored.
	 */
	private void removeMultiroomConnections(final FoxNode zoneNode) {
		if (zoneNode != null) {
			for (FoxConnection con : zoneNode.getInConns()) {
				if (con.getSourceId().equals(getPartNode().getId())
						&& con.getSourceOutKey().equals("mr")
						&& con.getTargetInKey().equals("multiroom")) {
					foxService.sendDeleteConnections(con);
					break;
				}
			}

			for (FoxConnection con : zoneNode.getOutConns()) {
				if (con.getTargetId().equals(getPartNode().getId())
						&& con.getTargetInKey().equals("mr")
						&& con.getSourceOutKey().equals("multiroom")) {
					foxService.sendDeleteConnections(con);
					return;
				}
			}
		}
	}

	/**
	 * Copies the node's current output values into the row. Absent keys leave the row's fields as
	 * they are. The casts expect Integer for user and volume, String for device id and devices,
	 * and Boolean for mute.
	 */
	private void loadAllDatas(final ZoneGroupData zgd) {
		if (zgd != null && zgd.getNode() != null) {
			Object curuserObject = zgd.getNode().getOutputValues()
					.get("curuser");
			Object curDeviceObject = zgd.getNode().getOutputValues()
					.get("curdevice");
			Object curvolObject = zgd.getNode().getOutputValues().get("curvol");
			Object curmuteObject = zgd.getNode().getOutputValues()
					.get("curmute");
			Object selectableDevices = zgd.getNode().getOutputValues()
					.get("devices");
			if (curuserObject != null) {
				zgd.setUserId((Integer) curuserObject);
			}

			if (curDeviceObject != null) {
				zgd.setCurrentDevice(foxService
						.getFoxNodeById((String) curDeviceObject));
			}

			if (curvolObject != null) {
				zgd.setVolume((Integer) curvolObject);
			}

			if (curmuteObject != null) {
				zgd.setMute((Boolean) curmuteObject);
			}

			if (selectableDevices != null) {
				zgd.setSelectableDevices((String) selectableDevices);
			}

		}
	}

	/**
	 * Rows whose node is the deleted one, or for which isChildOfDeletedNode reports true, are
	 * collected first and removed afterwards, so the container is not modified while it is
	 * iterated.
	 */
	@Inject
	@Optional
	public void getNotifiedDescs(
			@UIEventTopic("nodeDeleted") final String nodeId) {
		List<ZoneGroupData> datas = new LinkedList<ZoneGroupData>();
		for (ZoneGroupData zgd : container.getZoneGroups()) {
			if (zgd.getNode().getId().equals(nodeId)
					|| foxService.isChildOfDeletedNode(nodeId, zgd.getNode())) {
				datas.add(zgd);
			}
		}

		if (datas.size() > 0) {
			for (ZoneGroupData data : datas) {
				container.removeZoneGroupData(data);
			}

			tableViewer.setInput(container);

			// Only the "config" list of the old mode depends on the rows, so only that mode needs
			// saving after a removal.
			if (!newVersion) {
				dirty.setDirty(true);
			}
			checkButtons();
		}
	}

	/**
	 * Redraws every row whose node has the renamed node's id.
	 */
	@Inject
	@Optional
	public void getNotifiedNodeRenamed(
			@UIEventTopic("nodeRenamed") final FoxNode renamedNode) {
		for (ZoneGroupData zgd : container.getZoneGroups()) {
			if (zgd.getNode().getId().equals(renamedNode.getId())) {
				tableViewer.refresh(zgd);
			}
		}
	}

	/**
	 * Joins the row node ids with commas, for example rows a, b and c give "a,b,c", and an empty
	 * table gives "". The dirty flag is cleared in both modes.
	 */
	@Persist
	public void save(final MDirtyable dirty) {
		if (!newVersion) {
			String configData = "";
			boolean firstRowCreated = false;
			for (ZoneGroupData data : container.getZoneGroups()) {
				if (firstRowCreated) {
					configData += ",";
				} else {
					firstRowCreated = true;
				}
				configData += data.getNode().getId();
			}
			foxService.sendUpdateProperty("config", configData, getPartNode()
					.getId());
		}

		dirty.setDirty(false);
	}

	/**
	 * No resources are released here.
	 */
	@Override
	public void dispose() {
		// do nothing
	}

	@Override
	public void setFocus() {
		// Focus goes straight to the table widget.
		tableViewer.getTable().setFocus();
	}
}
