/*
 * Renders EnOceanDevice rows in seven columns and places clickable image labels in column 6
 * through SWT TableEditors. A node-less device gets an add label that opens a node wizard and, on
 * OK, creates nodes linked to the gateway. An actuator gets a teach-in label that sends a "teach"
 * command. The pane, label and editor are cached per row element in three maps, so repeated
 * updates reuse them. disposeButton, called from EnOceanTableViewer.remove, disposes them and
 * clears the entries.
 */
package com.cydalia.foxcfgr.editors.enocean;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyWizardDialog;
import com.cydalia.foxcfgr.wizards.FoxDescriptionsLabelProvider;
import com.cydalia.foxcfgr.wizards.NewFoxNodeWizard;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class EnOceanTableLabelProvider extends ObservableMapCellLabelProvider {
	private FoxService foxService;
	private ECommandService commandService;
	private EHandlerService handlerService;
	
	/**
	 * The three maps are keyed by the row element, so lookups depend on EnOceanDevice's equals and
	 * hashCode.
	 */
	private Map<Object, TableEditor> editors = new HashMap<Object, TableEditor>();
	private Map<Object, Composite> buttonPanes = new HashMap<Object, Composite>();
	private Map<Object, Label> buttons = new HashMap<Object, Label>();
	private EnOceanDevices devices;
	
	/**
	 * Created once when the class loads and shared by every provider instance.
	 */
	private static final Image IMAGE_ADD = getImage("cmd_Add.png");
	private static final Image IMAGE_ADDHi = getImage("cmd_AddHi.png");
	private static final Image IMAGE_TeachIn = getImage("Arrow.png");
	private static final Image IMAGE_TeachInHi = getImage("ArrowHi.png");
	private static final Image IMAGE_ActiveLevelOne = getImage("Active.png");
	private static final Image IMAGE_ActiveLevelTwo = getImage("ActiveOrange.png");

	public EnOceanTableLabelProvider(FoxService foxService, ECommandService commandService, EHandlerService handlerService, IObservableMap[] map, EnOceanDevices devices) {
		super(map);
		this.foxService = foxService;
		this.commandService = commandService;
		this.handlerService = handlerService;
		this.devices = devices;
	}

	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof EnOceanDevice) {
			EnOceanDevice device = (EnOceanDevice)cell.getElement();
			switch (cell.getColumnIndex()) {
			case 0:
				if(device.getFoxNode() == null) {
					cell.setText("<New device>");
				}
				else {
					cell.setText(device.getFoxNode().getName());
					// The icon comes from the node's description, looked up by its description id.
					FoxNodeDesc nd = foxService.getFoxNodeDescById(device.getFoxNode().getDescId());
					cell.setImage(nd.getIcon());
				}
				break;
			case 1:
				if(device.getEep() != null) {
					cell.setText(device.getEep());
				}
				else{
					cell.setText("-");
				}
				break;
			case 2:
				if(device.getManuf() != null) {
					cell.setText(device.getManuf());
				}
				else{
					cell.setText("-");
				}
				break;
			case 3:
				// Shown only for clicked devices, and a dBm of 0 shows "-".
				if(device.isClicked()) {
					if(device.getDbm() != 0) {
						cell.setText(""+device.getDbm());
					}
					else{
						cell.setText("-");
					}
					cell.setImage(IMAGE_ActiveLevelOne);
					long now = System.currentTimeMillis();
					long difference = now - device.getTimestamp();
					// After 5000 ms the marker is cleared; before that, the newest device shows
					// the normal icon and others the orange one, so a non-newest device heard 3 s
					// ago shows orange.
					if(difference >= 5000) {
						cell.setImage(null);
					}
					else {
						if(device.getNewest()) {
							cell.setImage(IMAGE_ActiveLevelOne);
						}
						else {
							cell.setImage(IMAGE_ActiveLevelTwo);
						}
					}
				}
				break;
			case 4:
				if(device.getSid() != null) {
					cell.setText(device.getSid());
				}
				else{
					cell.setText("-");
				}
				break;
			case 5:
				if(device.getOffset() != null) {
					cell.setText(""+device.getOffset());
				}
				else{
					cell.setText("-");
				}
				break;
			case 6:
				updateButtons(cell);
				break;
			default:
				break;
			}
		}
	}
	
	private static Image getImage(String file) {
		// Icons are resolved under "icons/" in the bundle that contains
		// FoxDescriptionsLabelProvider.
		Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		return image.createImage();
	}
	
	/**
	 * Node-less devices get an add label, actuators a teach-in label, and other devices no widget.
	 */
	private void updateButtons(ViewerCell cell) {
		if(cell.getElement() instanceof EnOceanDevice) {
			final EnOceanDevice device = (EnOceanDevice)cell.getElement();
			if(device.getFoxNode() == null) {
				final TableItem item = (TableItem) cell.getItem();
				// An existing pane is reused only when a label is already cached for the element;
				// otherwise a new one is made on the table.
				Composite buttonPane = buttons.containsKey(cell.getElement()) ? buttonPanes.get(cell.getElement()) : new Composite(item.getParent(), SWT.NONE);
				buttonPanes.put(cell.getElement(), buttonPane);
				buttonPane.setLayout(new FillLayout());
				final Label addButton;
				// Label, listeners and editor are set up only on the first visit, so listeners are
				// attached once per element.
				if(buttons.containsKey(cell.getElement())) {
					addButton = buttons.get(cell.getElement());
				}
				else {
					addButton = new Label(buttonPane, SWT.FLAT);
					addButton.setToolTipText("Add device");
					addButton.setData(cell.getElement());
					addButton.setText("");
					addButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
					buttons.put(cell.getElement(), addButton);
					addButton.setImage(IMAGE_ADD);
					addButton.addMouseListener(new MouseListener() {
						
						@Override
						public void mouseUp(MouseEvent e) {
						}
						
						@Override
						public void mouseDown(MouseEvent e) {
							// The row is removed before the wizard opens, whatever the wizard's
							// result.
							EnOceanDevices enoceanDevices = devices;
							enoceanDevices.removeEnoceanDevice(device);
							
							Map<String, String> properties = new HashMap<String, String>();
							// The heard device's sid is passed as a property of each node created.
							properties.put("sid", device.getSid());
														
							NewFoxNodeWizard nfnw = new NewFoxNodeWizard(foxService,
									commandService, handlerService, false, enoceanDevices.getEnoceanGateWayNode(), 0, "fox.enocean.gateway", "fox.enocean");
							MyWizardDialog dialog = new MyWizardDialog(Display.getCurrent().getActiveShell(), nfnw);
							int result = dialog.open();
							if(result == Window.OK) {
								// One node is added per count chosen in the wizard, each given the
								// gateway id with the "enocean" keys on both connection ends.
								for (int i = 0; i < nfnw.getNumbers(); i++) {
									foxService.sendAddNode(
											nfnw.getSelectedFoxDesc()
													.getId(), 
											enoceanDevices.getEnoceanGateWayNode().getId(), 
											nfnw.getSelectedFoxDesc().getName(),
											"Created in EnOcean gateway editor",
											properties,
											enoceanDevices.getEnoceanGateWayNode().getId(),"enocean","enocean",
											enoceanDevices.getEnoceanGateWayNode().getId(),"enocean","enocean");
								}
								
							}
						}
						
						@Override
						public void mouseDoubleClick(MouseEvent e) {
						}
					});
					addButton.addMouseTrackListener(new MouseTrackListener() {
						
						@Override
						public void mouseHover(MouseEvent e) {
						}
						
						@Override
						public void mouseExit(MouseEvent e) {
							Label label = (Label)e.getSource();
							label.setImage(IMAGE_ADD);
							
						}
						
						@Override
						public void mouseEnter(MouseEvent e) {
							Label label = (Label)e.getSource();
							label.setImage(IMAGE_ADDHi);
						}
					});
					
					// The editor is created once per element; on later calls setEditor reattaches
					// the pane to the current item and column.
					TableEditor editor = editors.get(cell.getElement());
					if(editor == null) {
						editor = new TableEditor(item.getParent());
						editor.grabHorizontal = true;
						editor.grabVertical = true;
						editor.setEditor(buttonPane, item, cell.getColumnIndex());
						editor.layout();
						editors.put(cell.getElement(), editor);
					}
					else {
						editor.setEditor(buttonPane, item, cell.getColumnIndex());
					}
				}
			}
			else if(devices.isActuator(device.getFoxNode().getDescId())) {
				final TableItem item = (TableItem) cell.getItem();
				Composite buttonPane = buttons.containsKey(cell.getElement()) ? buttonPanes.get(cell.getElement()) : new Composite(item.getParent(), SWT.NONE);
				buttonPanes.put(cell.getElement(), buttonPane);
				buttonPane.setLayout(new FillLayout());
				final Label addButton;
				if(buttons.containsKey(cell.getElement())) {
					addButton = buttons.get(cell.getElement());
				}
				else {
					addButton = new Label(buttonPane, SWT.FLAT);
					addButton.setToolTipText("Teach in");
					addButton.setData(cell.getElement());
					addButton.setText("");
					addButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
					buttons.put(cell.getElement(), addButton);
					addButton.setImage(IMAGE_TeachIn);
					addButton.addMouseListener(new MouseListener() {
						
						@Override
						public void mouseUp(MouseEvent e) {
						}
						
						@Override
						public void mouseDown(MouseEvent e) {
							// Sends "teach" with argument "0" to the actuator's node as soon as
							// the mouse button goes down.
							foxService.sendCmd(new String[]{device.getFoxNode().getId()}, "teach", "0");
						}
						
						@Override
						public void mouseDoubleClick(MouseEvent e) {
						}
					});
					addButton.addMouseTrackListener(new MouseTrackListener() {
						
						@Override
						public void mouseHover(MouseEvent e) {
						}
						
						@Override
						public void mouseExit(MouseEvent e) {
							Label label = (Label)e.getSource();
							label.setImage(IMAGE_TeachIn);
							
						}
						
						@Override
						public void mouseEnter(MouseEvent e) {
							Label label = (Label)e.getSource();
							label.setImage(IMAGE_TeachInHi);
						}
					});
					
					TableEditor editor = editors.get(cell.getElement());
					if(editor == null) {
						editor = new TableEditor(item.getParent());
						editor.grabHorizontal = true;
						editor.grabVertical = true;
						editor.setEditor(buttonPane, item, cell.getColumnIndex());
						editor.layout();
						editors.put(cell.getElement(), editor);
					}
					else {
						editor.setEditor(buttonPane, item, cell.getColumnIndex());
					}
				}
			}
		}
	}
		
		
	/**
	 * Disposes the cached label, its parent pane, the cached pane and the editor for one device,
	 * then removes their map entries; an unknown device is skipped.
	 */
	public void disposeButton(EnOceanDevice ed) {
		Label l = buttons.get(ed);
		if(l != null) {
			Composite comp = l.getParent();
			l.dispose();
			comp.redraw();
			comp.dispose();
			buttons.remove(ed);
		}
		Composite buttonPane = buttonPanes.get(ed);
		if(buttonPane != null) {
			buttonPane.dispose();
			buttonPanes.remove(ed);
		}
		TableEditor editor = editors.get(ed);
		if(editor != null) {
			// Disposes the table item the editor sits on as well as the editor itself.
			editor.getItem().dispose();
			editor.dispose();
			editors.remove(ed);
		}		
	}
}
