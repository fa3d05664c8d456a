/*
 * Shows the doors listed in a node's "config" property as a two-column table (name, id) and lets
 * the user change that list. The property holds comma-separated "id:name" entries;
 * updateDoorContainer parses it into doorContainer, which is the viewer's input, and refreshes the
 * table. Adding or deleting a door rewrites the property through saveNewConfig, and adding or
 * "fixing" a door also asks the service to create a door node. Scanning sends "getdoors"; the
 * reply arrives later as an "updateVals" event whose doors are merged in as scanned doors. The
 * event handlers use viewer, so createControls must have run before they fire.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.amdeo.AddDoorNodeDlg;
import com.cydalia.foxcfgr.editors.amdeo.AmadeoDoor;
import com.cydalia.foxcfgr.editors.amdeo.AmadeoDoorContainer;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AmadeoEditorPart extends AbstractEditor {

	private AmadeoDoorContainer doorContainer;
	
	private TableViewer viewer;
	
	@Inject
	ECommandService commandService;
	
	@Inject
	EHandlerService handlerService;
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);
		this.doorContainer = new AmadeoDoorContainer();
		// Seven columns hold the label and the button row; the table below spans all seven.
		parent.setLayout(new GridLayout(7, false));		
		
		Label amadeoDoorsLabel = new Label(parent, SWT.NONE);
		amadeoDoorsLabel.setText(Loc.get("amadeo_doors") + " : ");
		amadeoDoorsLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));
		
		ImageButton fixButton = new ImageButton(parent, "Marker", Loc.get("create_door"));
		// Acts on the first selected door only, even though the table allows multiple selection.
		fixButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				AmadeoDoor door = (AmadeoDoor) sel.getFirstElement();
				fix(door);
				super.mouseDown(e);
			}
		});
		// Starts disabled; the selection listener enables it only for a door whose isExist() is
		// false.
		fixButton.setEnabled(false);
		ButtonBorder.setButtonBorder(parent);
		
		ImageButton addButton = new ImageButton(parent, "cmd_Add", Loc.get("add_door"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});
						
		ImageButton deleteButton = new ImageButton(parent, "Delete", Loc.get("delete_door"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				AmadeoDoor door = (AmadeoDoor) sel.getFirstElement();
				delete(door);
				super.mouseDown(e);
			}
		});
		deleteButton.setEnabled(false);
		ButtonBorder.setButtonBorder(parent);
		
		ImageButton getDoorsButton = new ImageButton(parent, "cmd_Search.gif", Loc.get("scan"));
		getDoorsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				getDoors();
				super.mouseDown(e);
			}
		});
		
		// Assigned after the button listeners are registered, which is fine because those
		// listeners read viewer only when clicked.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
		viewer.setContentProvider(new AmadeoDoorContentProvider());
		AmadeoDoorLabelProvider labelProvider = new AmadeoDoorLabelProvider();
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(doorContainer);
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {						
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Delete is enabled for any selected door, but fix only for one without a linked
				// door node, so a node is not created twice.
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof AmadeoDoor) {
					AmadeoDoor door = (AmadeoDoor) sel.getFirstElement();
					deleteButton.setEnabled(true);
					if (door.isExist()) {
						fixButton.setEnabled(false);
					} else {
						fixButton.setEnabled(true);
					}
				} else {
					fixButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
		});
		
		TableViewerColumn nameViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		nameViewerColumn.getColumn().setText(Loc.get("name"));
		nameViewerColumn.getColumn().setWidth(150);
		nameViewerColumn.setLabelProvider(labelProvider);
		TableViewerColumn idViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		idViewerColumn.getColumn().setText(Loc.get("id"));
		idViewerColumn.getColumn().setWidth(50);
		idViewerColumn.setLabelProvider(labelProvider);
		
		// Runs last because updateDoorContainer refreshes viewer, which must already exist.
		updateDoorContainer((String) getPartNode().getProperty("config"));
	}
	
	private class AmadeoDoorContentProvider implements IStructuredContentProvider {
		
		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof AmadeoDoorContainer) {
				AmadeoDoorContainer adc = (AmadeoDoorContainer) inputElement;
				// A container with no door list yields an empty table rather than null.
				if (adc.getDoors() == null) return new AmadeoDoor[0]; else return adc.getDoors().toArray();
			}
			
			return null;
		}
	}
	
	private class AmadeoDoorLabelProvider extends CellLabelProvider {
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof AmadeoDoor) {
				AmadeoDoor amadeoDoor = (AmadeoDoor) cell.getElement();
				
				if (cell.getColumnIndex() == 0) {
					// Concatenating with "" prints "null" instead of throwing when the name or id
					// is missing.
					cell.setText(amadeoDoor.getName() + "");
				} else if (cell.getColumnIndex() == 1) {
					cell.setText(amadeoDoor.getId() + "");
				} else {
					cell.setText("");
				}
				
				// Only doors whose door node is connected get the door node type's icon, and only
				// in the name column.
				if (amadeoDoor.isExist() && cell.getColumnIndex() == 0) {
					FoxNodeDesc desc = foxService.getFoxNodeDescById("fox.amadeodoor");
					cell.setImage(desc.getIcon());
				}
				
			} else {
				cell.setText("");
				cell.setImage(null);
			}
		}
		
	}
	
	private void getDoors() {
		// Sends the request only; the scanned doors come back through getNotifiedDescsVals.
		foxService.sendCmd(getPartNode().getId(), "getdoors");
	}
	
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) {
		if (data != null) {
			// A limit of 3 keeps any semicolons in the value, so "n1;config;1:A;B" gives the value
			// "1:A;B".
			String[] datas = data.split(";", 3);
			if (datas[0].equals(getPartNode().getId()) && datas[1].equals("config")) {
				String value = datas[2];
				updateDoorContainer(value);
			}
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedDescsVals(@UIEventTopic("updateVals") String data) {
		// Only messages of exactly "nodeId;config" are handled; the scanned list itself is read
		// from the node's output values, not from the message.
		String[] splittedData = data.split(";");
		if (splittedData.length == 2) {
			if (splittedData[0].equals(getPartNode().getId()) && splittedData[1].equals("config")) {
				Object val = getPartNode().getOutputValues().get("config");
				
				if (val != null && val instanceof String && ((String) val).length() > 0) {
					String config = (String) val;
					// Strips the wrapper, so "{#=3:Front,4:Back}" becomes "3:Front,4:Back" and
					// then two entries.
					if (config.startsWith("{#=")) {
						config = config.substring(3, config.length());
					}
					if (config.endsWith("}")) {
						config = config.substring(0, config.length() - 1);
					}
					String[] doors = config.split(",");
					List<AmadeoDoor> scannedDoors = new LinkedList<AmadeoDoor>();
					for (String door : doors) {
						String[] doorDetail = door.split(":");
						String id = doorDetail[0];
						String name = doorDetail[1];
						boolean exist = checkExist(id);
						boolean alreadyCreated = false;
						// Scanned doors whose id is already in the container are dropped, so only
						// new doors are offered.
						if (doorContainer.getDoors() != null && doorContainer.getDoors().size() > 0) {
							for (AmadeoDoor ad : doorContainer.getDoors()) {
								if (ad.getId().equals(id)) {
									alreadyCreated = true;
									break;
								}
							}
						}
						if (!alreadyCreated) {
							scannedDoors.add(new AmadeoDoor(id, name, exist));
						}
					}
					
					// Replaces any earlier scan result with this list rather than adding to it.
					doorContainer.setScannedDoors(scannedDoors);
					viewer.refresh();
				}
			}
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") FoxNode newNode) {
		if (newNode.getDescId().equals("fox.amadeodoor")) {
			updateDoorContainer((String) getPartNode().getProperty("config"));
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId) {
		// Every deletion triggers a rebuild, whatever the node type, because a deleted door node
		// changes the result of checkExist.
		updateDoorContainer((String) getPartNode().getProperty("config"));
	}
	
	private void updateDoorContainer(String config) {
		// The list is cleared first, so an empty or blank config leaves an empty table.
		doorContainer.removeAll();
		if (config != null && config.trim().length() > 0) {
			String[] doors = config.split(",");
			
			for (String door : doors) {
				// Each entry must hold an id and a name joined by a colon; an entry without one
				// throws here.
				String[] doorDetail = door.split(":");
				String id = doorDetail[0];
				String name = doorDetail[1];
				boolean exist = checkExist(id);
				doorContainer.addDoor(new AmadeoDoor(id, name, exist));
			}
		}
		
		viewer.refresh();
	}
	
	private boolean checkExist(String id) {
		// Door ports are named "D_" plus the door id, so id "7" is checked on port "D_7".
		String absoluteId = "D_" + id;
		List<FoxConnection> consOut = getPartNode().getOutConns(absoluteId);
		List<FoxConnection> consIn = getPartNode().getInConns(absoluteId);
		// A door counts as existing only when that port has both incoming and outgoing
		// connections; one side alone gives false.
		if (consIn.size() > 0  && consOut.size() > 0) {
			return true;
		} else {
			return false;
		}		
	}
	
	private void fix(AmadeoDoor door) {
		// Sends the same add-node request as add(), but with an empty description, for a door that
		// is listed but has no node yet.
		foxService.sendAddNode("fox.amadeodoor", getPartNode().getId(), door.getName(), "", null, getPartNode().getId(), "D_" + door.getId(), "d_id", getPartNode().getId(), "d_id", "D_" + door.getId());
	}
	
	private void add() {
		AddDoorNodeDlg addDialog = new AddDoorNodeDlg(viewer.getTable().getShell(), null, Loc.get("door"));
		// A cancelled dialog changes nothing.
		if (addDialog.open() == Dialog.OK) {
			AmadeoDoor door = new AmadeoDoor(addDialog.getId(), addDialog.getName(), false);
			doorContainer.addDoor(door);
			// The config is saved before the node request, so the property lists the door even
			// before its node exists.
			saveNewConfig();
			
			foxService.sendAddNode("fox.amadeodoor", getPartNode().getId(), door.getName(), addDialog.getDesc(), null, getPartNode().getId(), "D_" + door.getId(), "d_id", getPartNode().getId(), "d_id", "D_" + door.getId());
		}
	}
	
	private void saveNewConfig() {
		String config = "";
		// Builds the text from getAddedDoors, not getDoors; with no added doors the property is
		// set to an empty string.
		if (doorContainer != null && doorContainer.getAddedDoors() != null && doorContainer.getAddedDoors().size() > 0) {
			StringBuilder builder = new StringBuilder();
			int index = 0;
			for (AmadeoDoor door : doorContainer.getAddedDoors()) {
				builder.append(door.getId());
				builder.append(":");
				builder.append(door.getName());
				// A comma goes only between entries, so doors 1:A and 2:B give "1:A,2:B" with no
				// trailing comma.
				if (index + 1 < doorContainer.getAddedDoors().size()) {					
					builder.append(",");
				}
				index++;
			}
			
			config = builder.toString();
		}
		
		foxService.sendUpdateProperty("config", config, getPartNode().getId());		
	}
	
	private void delete(AmadeoDoor deleteDoor) {
		// The change reaches the table only through the config update that saveNewConfig sends.
		doorContainer.removeDoor(deleteDoor);
		saveNewConfig();
	}
	
	@Override
	public void dispose() {
		
	}
	
	@Override
	public void setFocus() {
		
	}
	
}
