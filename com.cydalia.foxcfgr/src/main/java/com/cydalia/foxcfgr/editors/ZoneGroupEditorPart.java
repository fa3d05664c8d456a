/*
 * Eclipse e4 editor part that shows the zone-group configuration of one node as a three-column
 * tree. It edits a UserGroups model built from foxService and the part's node. Toolbar buttons,
 * text drag-and-drop of node ids, double-click and inline cell editing change the model in place.
 * After each change it resets or refreshes the viewer, re-expands the remembered branches and
 * marks the part dirty. Saving sends the model as JSON under the "config" property. An onSave flag
 * makes the next matching "updateProperty" notification skip the reload from JSON.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.zonegroup.AddDlg;
import com.cydalia.foxcfgr.editors.zonegroup.CustomSwitch;
import com.cydalia.foxcfgr.editors.zonegroup.Device;
import com.cydalia.foxcfgr.editors.zonegroup.DeviceSetting;
import com.cydalia.foxcfgr.editors.zonegroup.DeviceSwitch;
import com.cydalia.foxcfgr.editors.zonegroup.UserGroup;
import com.cydalia.foxcfgr.editors.zonegroup.UserGroups;
import com.cydalia.foxcfgr.editors.zonegroup.ZoneGroupContentProvider;
import com.cydalia.foxcfgr.editors.zonegroup.ZoneGroupEditingSupport;
import com.cydalia.foxcfgr.editors.zonegroup.ZoneGroupLabelProvider;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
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
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Tree editor whose top level holds user groups, custom switches, device switches and device
 * settings; Device rows sit under the containers that own device lists.
 */
public class ZoneGroupEditorPart extends AbstractEditor {

	/**
	 * Model shown in the tree and the single source for every move, add and delete; it is re-read
	 * from JSON when another party updates the node's config.
	 */
	private UserGroups userGroups;
	private TreeViewer zoneTreeViewer;
	private ImageButton upButton;
	private ImageButton downButton;
	private ImageButton deleteButton;
	private ImageButton addButton;

	@PostConstruct
	public void createControls(
			Composite parent,
			MPart part) {
		// The part is handed to the superclass before the model is built from getPartNode().
		super.setMPart(part);
		userGroups = new UserGroups(foxService,getPartNode());
		
		// Five columns: the label and the four buttons share the first row, and the tree below
		// spans all five.
		parent.setLayout(new GridLayout(5, false));
		
		Label userGroupsLabel=new Label(parent, SWT.NONE);
		userGroupsLabel.setText(Loc.get("user_groups")+" : ");
		// The label grabs the spare width, which pushes the four buttons to the right edge of the
		// row.
		GridData gd=new GridData(SWT.FILL, GridData.CENTER, true, false);
		userGroupsLabel.setLayoutData(gd);

		// Buttons react on mouseDown; no selection listener is used.
		upButton = new ImageButton(parent, "Up", Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				up();
				super.mouseDown(e);
			}		
		});
		
		downButton = new ImageButton(parent, "Down", Loc.get("down"));
		downButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				down();
				super.mouseDown(e);
			}		
		});
		
		deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}		
		});
	
		addButton = new ImageButton(parent, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}		
		});
		
		// SWT.MULTI allows several rows to be moved or deleted at once, which is why up, down and
		// delete loop over the whole selection.
		zoneTreeViewer = new TreeViewer(parent, SWT.MULTI |SWT.BORDER |SWT.FULL_SELECTION);
		zoneTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		zoneTreeViewer.getTree().setLinesVisible(true);
		zoneTreeViewer.getTree().setHeaderVisible(true);
		
		zoneTreeViewer.setContentProvider(new ZoneGroupContentProvider());
		ZoneGroupLabelProvider zglp=new ZoneGroupLabelProvider(foxService);
		zoneTreeViewer.setLabelProvider(zglp);

		// Button states follow every selection change, so up/down are enabled only while the
		// selection is uniform (see allSelectedSameType).
		zoneTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();				
			}
			
		});
		
		// Dropped data arrives as plain text holding node ids separated by ";".
		Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};
		zoneTreeViewer.addDropSupport(DND.DROP_COPY|DND.DROP_MOVE,
		    transferTypes, 
		    new ViewerDropAdapter(zoneTreeViewer) {
				// Handles the whole insert itself, one new Device per dropped id, placed by drop
				// location relative to the target row; nothing happens when the drop lands on no
				// row or carries no text.
				@Override
				public void drop(DropTargetEvent event) {
					int location=determineLocation(event);
					Object target=determineTarget(event);
					Device device=null;
					Object parent=null;
					// parent is found only for a Device target; for a container target it stays
					// null and the container itself is refreshed.
					if (target!=null && target instanceof Device) {
						device=(Device)target;
						parent=getParent(device);
					}
											
					String data = (String) event.data;
					if (data!=null) {
						// Example: "n1;n2" dropped before a device at index 2 inserts n1 at 2
						// (target moves to 3), then n2 at 3, giving n1, n2, target.
						String[] nodeIds=data.split(";");
						if (target!=null) {
							for (int i = 0; i < nodeIds.length; i++) {
								FoxNode node = foxService.getFoxNodeById(nodeIds[i]);

								switch (location) {
								// Inserts at the target's current index so the new device lands
								// just above it in the same parent's list.
								case LOCATION_BEFORE:
									if (device!=null) {
										Device newDevice = new Device();
										newDevice.setGroupable(false);
										newDevice.setNode(node);
										if (parent!=null) {
											if (parent instanceof UserGroup) {
												int index=((UserGroup) parent).getDevices().indexOf(device);
												((UserGroup) parent).getDevices().add(index,newDevice);
											} else if (parent instanceof DeviceSwitch) {
												int index=((DeviceSwitch) parent).getDevices().indexOf(device);
												((DeviceSwitch) parent).getDevices().add(index,newDevice);
											} else if (parent instanceof DeviceSetting){
												int index=((DeviceSetting) parent).getDevices().indexOf(device);
												((DeviceSetting) parent).getDevices().add(index,newDevice);
											}
											
											
											zoneTreeViewer.refresh(parent);									
											expandLastExpanded();
											dirty.setDirty(true);
										}
									}
									
									break;
								// Inserts at index+1, directly below the target device in its
								// parent's list.
								case LOCATION_AFTER:
									if (device!=null) {
										Device newDevice = new Device();
										newDevice.setGroupable(false);
										newDevice.setNode(node);
										if (parent!=null) {
											if (parent instanceof UserGroup) {
												int index=((UserGroup) parent).getDevices().indexOf(device);
												((UserGroup) parent).getDevices().add(index+1,newDevice);
											} else if (parent instanceof DeviceSwitch) {
												int index=((DeviceSwitch) parent).getDevices().indexOf(device);
												((DeviceSwitch) parent).getDevices().add(index+1,newDevice);
											} else if (parent instanceof DeviceSetting){
												int index=((DeviceSetting) parent).getDevices().indexOf(device);
												((DeviceSetting) parent).getDevices().add(index+1,newDevice);
											}
											
											zoneTreeViewer.refresh(parent);									
											expandLastExpanded();
											dirty.setDirty(true);
										}
									}
									
									break;
								// Dropping onto a container appends to it; dropping onto a device
								// behaves like LOCATION_AFTER.
								case LOCATION_ON:
									if (target instanceof UserGroup) {
										Device newDevice = new Device();
										newDevice.setGroupable(false);
										newDevice.setNode(node);
										((UserGroup) target).addDevice(newDevice);
									} else if (target instanceof DeviceSwitch) {
										Device newDevice = new Device();
										newDevice.setNode(node);
										((DeviceSwitch) target).addDevice(newDevice);
									} else if (target instanceof DeviceSetting) {
										Device newDevice = new Device();
										newDevice.setNode(node);
										((DeviceSetting) target).addDevice(newDevice);
									} else if (target instanceof Device) {
										Device newDevice = new Device();
										newDevice.setGroupable(false);
										newDevice.setNode(node);
										if (parent!=null) {
											if (parent instanceof UserGroup) {
												int index=((UserGroup) parent).getDevices().indexOf(device);
												((UserGroup) parent).getDevices().add(index+1,newDevice);
											} else if (parent instanceof DeviceSwitch) {
												int index=((DeviceSwitch) parent).getDevices().indexOf(device);
												((DeviceSwitch) parent).getDevices().add(index+1,newDevice);
											} else if (parent instanceof DeviceSetting){
												int index=((DeviceSetting) parent).getDevices().indexOf(device);
												((DeviceSetting) parent).getDevices().add(index+1,newDevice);
											}
										}
									}
									
									// refresh, not setInput, so only the affected subtree is
									// rebuilt; re-expansion then restores branches the refresh may
									// have collapsed.
									zoneTreeViewer.refresh(parent!=null ? parent : target);									
									expandLastExpanded();
									dirty.setDirty(true);
									
									break;
								}
							}
							
						}
					}
					super.drop(event);
				}
	
				// Returns true without acting; the model was already changed in drop.
				@Override
				public boolean performDrop(Object data) {			    
			        return true;
				}
	
				// Accepts every target, operation and transfer type, so the location cases in drop
				// decide what, if anything, happens.
				@Override
				public boolean validateDrop(Object target, int operation,
						TransferData transferType) {
					return true;
				}
		    });

		// Double-clicking a device with a node reveals that node, by id, in the tree foxService
		// manages; other rows are ignored.
		zoneTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
		    @Override
			public void doubleClick(DoubleClickEvent event)
		    {
		        IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
		        if (thisSelection != null) {
		        	Object sel = thisSelection.getFirstElement();
		        	if (sel instanceof Device) {
		        		Device device=(Device)sel;
		        		if (device.getFoxNode()!=null) 
		        			foxService.revealFoxNodeInTree(device.getFoxNode().getId());
		        	}
		        }

		    }
		});
		
		// Keeps expandedElements in step with the user's expand and collapse actions so
		// expandLastExpanded can restore them later.
		zoneTreeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				expandedElements.add(event.getElement());
			}
			
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				expandedElements.remove(event.getElement());			
			}
		});
		
		// All three columns share one label provider; the number passed to ZoneGroupEditingSupport
		// (0 name, 1 id, 2 flags/settings) picks the edited column.
		TreeViewerColumn nameViewerColumn = new TreeViewerColumn(zoneTreeViewer,SWT.NONE);
		TreeColumn nameColumn = nameViewerColumn.getColumn();
		nameColumn.setText(Loc.get("name"));
		nameColumn.setWidth(200);
		nameViewerColumn.setLabelProvider(zglp);
		nameViewerColumn.setEditingSupport(new ZoneGroupEditingSupport(zoneTreeViewer,0,dirty));

		TreeViewerColumn idViewerColumn = new TreeViewerColumn(zoneTreeViewer,SWT.NONE);
		TreeColumn idColumn = idViewerColumn.getColumn();
		idColumn.setText(Loc.get("id"));
		idColumn.setWidth(100);
		idViewerColumn.setLabelProvider(zglp);
		idViewerColumn.setEditingSupport(new ZoneGroupEditingSupport(zoneTreeViewer,1,dirty));

		TreeViewerColumn settingsViewerColumn = new TreeViewerColumn(zoneTreeViewer,SWT.NONE);
		TreeColumn settingsColumn = settingsViewerColumn.getColumn();
		settingsColumn.setText(Loc.get("flags_settings"));
		settingsColumn.setWidth(100);
		settingsViewerColumn.setLabelProvider(zglp);
		settingsViewerColumn.setEditingSupport(new ZoneGroupEditingSupport(zoneTreeViewer,2,dirty));

		// Input is set only after every column exists; updateButtons then disables up, down and
		// delete for the empty starting selection.
		zoneTreeViewer.setInput(userGroups);
		updateButtons();
	}
	
	/**
	 * Finds the container owning a device by equality test, searching user groups, then device
	 * switches, then device settings, and returns the first hit. Custom switches are not searched.
	 * Returns null when the model, every list or every match is missing.
	 */
	private Object getParent(Device device) {
		if (userGroups!=null) {
			if (userGroups.getUserGroups()!=null) 
				for (UserGroup ug : userGroups.getUserGroups()) {
					if (ug.getDevices()!=null)
					if (ug.getDevices().contains(device)) return ug;
				}
			if (userGroups.getDeviceSwitches()!=null) 
				for (DeviceSwitch devSw : userGroups.getDeviceSwitches()) {
					if (devSw.getDevices()!=null)
					if (devSw.getDevices().contains(device)) return devSw;
				}
			if (userGroups.getDeviceSettings()!=null) 
				for (DeviceSetting devSe : userGroups.getDeviceSettings()) {
					if (devSe.getDevices()!=null)
					if (devSe.getDevices().contains(device)) return devSe;
				}
		}
		return null;		
	}
	
	/**
	 * With no selection all three buttons are off. Otherwise delete is on, and up/down only when
	 * allSelectedSameType holds.
	 */
	private void updateButtons() {
		IStructuredSelection sel=(IStructuredSelection)zoneTreeViewer.getSelection();
		if (sel.getFirstElement()==null) {
			updateButtons(false,false);			
		} else {
			updateButtons(allSelectedSameType(sel),true);
		}		
	}
	
	/**
	 * Counts device rows and non-device rows and fails as soon as both counts are non-zero.
	 * Example: [UserGroup, Device] gives rootSel 1, then chilSel 1, so false. Any mix of
	 * non-device kinds, such as a UserGroup with a DeviceSwitch, still counts as one type.
	 */
	private boolean allSelectedSameType(IStructuredSelection sel) {
		if (sel.getFirstElement()==null) {
			return false;
		}
		int rootSel=0;
		int chilSel=0;
		for (Object o : sel.toArray()) {
			if (o instanceof Device) 
				chilSel++;
			else
				rootSel++;
			if (rootSel!=0 && chilSel!=0) return false;
		}
		return true;
	}
	
	/**
	 * Maps a container to its device list; any other object, including null from getParent, yields
	 * null, and callers then skip the move.
	 */
	private List<Device> getDevicesOf(Object parent) {
		if (parent instanceof UserGroup) return ((UserGroup) parent).getDevices();
		if (parent instanceof DeviceSwitch) return ((DeviceSwitch) parent).getDevices();
		if (parent instanceof DeviceSetting) return ((DeviceSetting) parent).getDevices();
		return null;
	}
	
	private void updateButtons(boolean upDownEnabled,boolean deleteEnabled) {
		upButton.setEnabled(upDownEnabled);
		downButton.setEnabled(upDownEnabled);
		deleteButton.setEnabled(deleteEnabled);
	}
	
	/**
	 * Moves each selected item one place up within its own list. An item already first, or whose
	 * predecessor is also selected, stays. Example: list A, B, C with B and C selected becomes B,
	 * A, C after B, then B, C, A after C. The whole input is then reset and the part marked dirty.
	 */
	private void up() {
		IStructuredSelection sel=(IStructuredSelection)zoneTreeViewer.getSelection();
		if (sel.getFirstElement()!=null) {
			for (Object o : sel.toArray()) {
				if (o instanceof UserGroup) {
					int index = userGroups.getUserGroups().indexOf(o);
					// Skipping items whose predecessor is selected keeps a selected block from
					// swapping with itself: with A at 0 and A, B selected, neither moves.
					if (index>0 && !sel.toList().contains(userGroups.getUserGroups().get(index-1))) {
						userGroups.removeUserGroup ((UserGroup)o);
						userGroups.getUserGroups().add(index-1,(UserGroup)o);
					}
				}
				else if (o instanceof CustomSwitch) {
					int index = userGroups.getCustomSwitches().indexOf(o);
					if (index>0 && !sel.toList().contains(userGroups.getCustomSwitches().get(index-1))) {
						userGroups.removeCustomSwitch ((CustomSwitch)o);
						userGroups.getCustomSwitches().add(index-1,(CustomSwitch)o);
					}
				}
				else if (o instanceof DeviceSwitch) {
					int index = userGroups.getDeviceSwitches().indexOf(o);
					if (index>0 && !sel.toList().contains(userGroups.getDeviceSwitches().get(index-1))) {
						userGroups.removeDeviceSwitch ((DeviceSwitch)o);
						userGroups.getDeviceSwitches().add(index-1,(DeviceSwitch)o);
					}
				}
				else if (o instanceof DeviceSetting) {
					int index = userGroups.getDeviceSettings().indexOf(o);
					if (index>0 && !sel.toList().contains(userGroups.getDeviceSettings().get(index-1))) {
						userGroups.removeDeviceSetting ((DeviceSetting)o);
						userGroups.getDeviceSettings().add(index-1,(DeviceSetting)o);
					}
				}
				else if (o instanceof Device) {
					List<Device> devices = getDevicesOf(getParent((Device) o));
					if (devices != null) {
						int index = devices.indexOf(o);
						if (index > 0 && !sel.toList().contains(devices.get(index - 1))) {
							// Removal by index followed by insertion one slot earlier swaps the
							// device with its unselected predecessor.
							devices.remove(index);
							devices.add(index - 1, (Device) o);
						}
					}
				}
			}
			
			// setInput rebuilds the whole tree, which collapses it; expandLastExpanded reopens the
			// remembered branches.
			zoneTreeViewer.setInput(userGroups);
			expandLastExpanded();
			dirty.setDirty(true);
		}
			
	}
	
	/**
	 * Mirror of up: each selected item moves one place down unless it is last or its successor is
	 * also selected.
	 */
	private void down() {
		IStructuredSelection sel=(IStructuredSelection)zoneTreeViewer.getSelection();
		if (sel.getFirstElement()!=null) {
			// walk the selection backwards so neighbouring items keep their order
			Object[] objectArray = sel.toArray();
			Object[] reverseArray = new Object[objectArray.length];
			for (int i = 0; i < reverseArray.length; i++) {
				// Example: list A, B, C with A and B selected and handled in tree order. B is
				// handled first: A, C, B, then A: C, A, B, so the pair keeps its order. Going
				// front to back would skip A, whose successor B is selected, and split the pair.
				reverseArray[i] = sel.toArray()[objectArray.length - 1 - i];
			}

			for (Object o : reverseArray) {
				if (o instanceof UserGroup) {
					int index = userGroups.getUserGroups().indexOf(o);
					if (index<userGroups.getUserGroups().size()-1 && !sel.toList().contains(userGroups.getUserGroups().get(index+1))) {
						userGroups.removeUserGroup ((UserGroup)o);
						userGroups.getUserGroups().add(index+1,(UserGroup)o);
					}
				}
				else if (o instanceof CustomSwitch) {
					int index = userGroups.getCustomSwitches().indexOf(o);
					if (index<userGroups.getCustomSwitches().size()-1 && !sel.toList().contains(userGroups.getCustomSwitches().get(index+1))) {
						userGroups.removeCustomSwitch ((CustomSwitch)o);
						userGroups.getCustomSwitches().add(index+1,(CustomSwitch)o);
					}
				}
				else if (o instanceof DeviceSwitch) {
					int index = userGroups.getDeviceSwitches().indexOf(o);
					if (index<userGroups.getDeviceSwitches().size()-1 && !sel.toList().contains(userGroups.getDeviceSwitches().get(index+1))) {
						userGroups.removeDeviceSwitch ((DeviceSwitch)o);
						userGroups.getDeviceSwitches().add(index+1,(DeviceSwitch)o);
					}
				}
				else if (o instanceof DeviceSetting) {
					int index = userGroups.getDeviceSettings().indexOf(o);
					if (index<userGroups.getDeviceSettings().size()-1 && !sel.toList().contains(userGroups.getDeviceSettings().get(index+1))) {
						userGroups.removeDeviceSetting ((DeviceSetting)o);
						userGroups.getDeviceSettings().add(index+1,(DeviceSetting)o);
					}
				}
				else if (o instanceof Device) {

					List<Device> devices = getDevicesOf(getParent((Device) o));
					if (devices != null) {
						int index = devices.indexOf(o);
						// The bound size()-1 stops the last device; an index of -1 for a device
						// missing from its list passes this test too.
						if (index < devices.size() - 1 && !sel.toList().contains(devices.get(index + 1))) {
							devices.remove(index);
							devices.add(index + 1, (Device) o);
						}
					}
				}
			}
			zoneTreeViewer.setInput(userGroups);
			expandLastExpanded();
			dirty.setDirty(true);
		}
		
			
	}
	
	/**
	 * Opens the add dialog over the active shell and, on OK, files the created object into the
	 * matching top-level collection of userGroups. Cancel or a null result changes nothing. A
	 * created object of another type is not stored, yet the tree is still reset and marked dirty.
	 */
	private void add() {
		AddDlg dlg = new AddDlg(Display.getCurrent().getActiveShell(),userGroups);
		if (dlg.open()==Window.OK) {
			Object createdObject = dlg.getObject();
			if (createdObject!=null) {
				if (createdObject instanceof UserGroup) {
					userGroups.addUserGroup((UserGroup)createdObject);
				} else if (createdObject instanceof CustomSwitch) {
					userGroups.addCustomSwitch((CustomSwitch)createdObject);
				} else if (createdObject instanceof DeviceSwitch) {
					userGroups.addDeviceSwitch((DeviceSwitch)createdObject);
				} else if (createdObject instanceof DeviceSetting) {
					userGroups.addDeviceSetting((DeviceSetting)createdObject);
				} 
				zoneTreeViewer.setInput(userGroups);
				expandLastExpanded();
				dirty.setDirty(true);
			}
		}
	}
	
	/**
	 * Deletes each selected row. Top-level items are removed from userGroups and trigger a full
	 * input reset. Devices are removed from the container found by getParent, and only that
	 * container is refreshed. A device with no parent is left alone, but the part is still marked
	 * dirty.
	 */
	private void delete() {
		IStructuredSelection sel=(IStructuredSelection)zoneTreeViewer.getSelection();
		Object parent;
		if (sel.getFirstElement()!=null) {
			boolean updateAll;
			for (Object o : sel.toArray()) {
				updateAll=false;
				if (o instanceof UserGroup) {
					userGroups.removeUserGroup ((UserGroup)o);
					updateAll=true;
				} else if (o instanceof Device) {
					Device device = (Device)o;
					parent=getParent(device);
					if (parent!=null) {
						if (parent instanceof UserGroup) {
							((UserGroup)parent).removeDevice(device);
						} else if (parent instanceof DeviceSwitch){
							((DeviceSwitch)parent).removeDevice(device);
						} else if (parent instanceof DeviceSetting) {
							((DeviceSetting)parent).removeDevice(device);
						}
						zoneTreeViewer.refresh(parent);
					}
				} else if (o instanceof CustomSwitch) {		
					userGroups.removeCustomSwitch((CustomSwitch)o);
					updateAll=true;
				} else if (o instanceof DeviceSwitch) {		
					userGroups.removeDeviceSwitch ((DeviceSwitch)o);
					updateAll=true;
				} else if (o instanceof DeviceSetting) {		
					userGroups.removeDeviceSetting((DeviceSetting)o);
					updateAll=true;
				}
				if (updateAll) {
					zoneTreeViewer.setInput(userGroups);
					expandLastExpanded();
				}
				dirty.setDirty(true);
			}
		}
	}

	/**
	 * Elements currently expanded in the tree, kept up to date by the tree listener and rebuilt by
	 * expandLastExpanded.
	 */
	private List<Object> expandedElements=new LinkedList<Object>();
	/**
	 * Re-expands every remembered element after a reset or refresh, then replaces the list with
	 * what the viewer reports as expanded. Elements no longer in the input therefore drop out
	 * instead of piling up.
	 */
	private void expandLastExpanded() {
		for (Object o : expandedElements) {
			zoneTreeViewer.setExpandedState(o, true);	
		}
		expandedElements=new LinkedList<Object>();
		for (Object element : zoneTreeViewer.getExpandedElements()) {
			expandedElements.add(element);
		}
	}

	// fox communication
	//-------------------------------------------------------------------------------
	@Inject @Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String datas) {
		// Payload is "nodeId;property;..." and must hold at least two fields. Only a "config"
		// update for this part's own node is handled; all others are ignored.
		String[] datasArray=datas.split(";");
		if (getPartNode().getId().equals(datasArray[0])) {
			if ("config".equals(datasArray[1])) {
				// The first matching notification after save is taken as the echo of that save:
				// the flag is cleared and the model is not re-read, so the viewer keeps its
				// current state and expansion.
				if (onSave) 
					onSave=false;
				else {
					// Any other config update replaces the model contents from JSON and resets the
					// viewer, which drops the current expansion and selection.
					userGroups.readJson();
					zoneTreeViewer.setInput(userGroups);
				}
			}
		}
	}
	
	/**
	 * Set by save just before sending and cleared by the next matching config notification.
	 */
	private boolean onSave;
	@Persist
	public void save(MDirtyable dirty) {
		// When serialization returns null nothing is sent and onSave stays unchanged, yet the part
		// is still marked clean below.
		String json=userGroups.writeUserGroupsToJson();
		if (json!=null) {
			// Raised before sending so the update notification the send triggers finds it already
			// set.
			onSave=true;
			foxService.sendUpdateProperty("config", json, getPartNode().getId());
		}
		dirty.setDirty(false);
	}

	//-------------------------------------------------------------------------------
	
	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
		// Keyboard focus goes to the tree, the only widget that takes input besides the buttons.
		zoneTreeViewer.getTree().setFocus();		
	}
	
}
