/*
 * Edits one node's IR device list and its IP address, both read from the node's "ipaddress" and
 * "conf" properties when the part is built. A master/detail pair of tables shows the devices on
 * the left and, on the right, the codes of whichever device is current in irDevices. That current
 * device also decides which buttons are enabled and where new codes go. Every edit marks the part
 * dirty, and save sends the changed address and the re-serialized device list back through
 * foxService. Incoming "updateProperty" events reload the part. Incoming "learn" events deliver a
 * code captured by the hardware, either into the open code dialog or into a new one.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcfgr.editors.irtrans.IIRTransLearnCode;
import com.cydalia.foxcfgr.editors.irtrans.IRTransConstants;
import com.cydalia.foxcfgr.editors.irtrans.IRTransDevice;
import com.cydalia.foxcfgr.editors.irtrans.IRTransDeviceDialog;
import com.cydalia.foxcfgr.editors.irtrans.IRTransDeviceFunction;
import com.cydalia.foxcfgr.editors.irtrans.IRTransDeviceFunctionDialog;
import com.cydalia.foxcfgr.editors.irtrans.IRTransDevices;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Implements IIRTransLearnCode so that addDeviceFunction can hand this part to the code dialog,
 * letting the dialog start learning through learnCode.
 */
public class IRTransEditorPart extends AbstractEditor implements IIRTransLearnCode {

	/**
	 * The edited address, compared against the stored "ipaddress" value both by its modify
	 * listener and by save.
	 */
	private Text ipAddressText;

	private TableViewer deviceTableViewer;

	private ImageButton scanButton;
	private ImageButton addDeviceButton;
	private ImageButton removeDeviceButton;

	private TableViewer deviceFunctionsTableViewer;
	private ImageButton removeDeviceFunctionButton;
	private ImageButton addDeviceFunctionButton;

	/**
	 * Model behind both tables; its current selection is the device shown in the codes table and
	 * the one that addDeviceFunction and removeDeviceFunction act on.
	 */
	private IRTransDevices irDevices;
	
	/**
	 * Non-null only while addDeviceFunction has its dialog open, so a learn event can fill that
	 * dialog instead of opening a second one.
	 */
	private IRTransDeviceFunctionDialog dlg;
	
	/**
	 * Set by save when it sends "conf", and consumed by the next "conf" notification so the part's
	 * own echo does not reload the list.
	 */
	private boolean onSave = false;

	/** The device list as last loaded or saved, to tell unsaved device changes from none. */
	private String savedJson;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);
		
		// Must exist before the buttons below, whose initial enabled state reads its current
		// selection.
		this.irDevices = new IRTransDevices();
		
		parent.setLayout(new GridLayout(1, false));

		//////////////////
		// IP Composite //
		//////////////////
		Composite ipAddressComposite = new Composite(parent, SWT.NONE);
		ipAddressComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ipAddressComposite.setLayout(new GridLayout(2, false));

		Label ipAddressLabel = new Label(ipAddressComposite, SWT.NONE);
		ipAddressLabel.setText(Loc.get("ip_address") + " : ");
		ipAddressLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		this.ipAddressText = new Text(ipAddressComposite, SWT.BORDER);
		ipAddressText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// A missing property shows as empty text, and concatenation turns any non-String value
		// into text. The text is filled before the modify listener is attached, so loading does
		// not mark the part dirty.
		ipAddressText.setText( this.getPartNode().getPropertyValues().get("ipaddress")==null ? "" : ""+this.getPartNode().getPropertyValues().get("ipaddress"));
		ipAddressText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Dirty follows whether the text equals the stored address. Typing the stored
				// value back clears dirty, unless the devices hold unsaved changes. A null stored
				// value never matches, so any text counts as a change.
				if (ipAddressText.getText().equals(getPartNode().getPropertyValues().get("ipaddress")) && toJson().equals(savedJson)) {
					dirty.setDirty(false);
				} else {
					dirty.setDirty(true);
				}
			}
		});

		//////////////////////////
		// MASTER Detail On Top //
		//////////////////////////
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		SashForm containerSashForm = new SashForm(mainComposite, SWT.NONE);
		containerSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		//////////////
		// LEFT PAN //
		//////////////
		Composite deviceComposite = new Composite(containerSashForm, SWT.NONE);
		// Three columns hold the label and the two buttons; the device table added later spans all
		// three.
		deviceComposite.setLayout(UIUtils.getCustomGridLayout(3, false));

		Label devicesLabel = new Label(deviceComposite, SWT.NONE);
		devicesLabel.setText(Loc.get("devices"));
		devicesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		this.removeDeviceButton = new ImageButton(deviceComposite, "Delete", Loc.get("delete"));
		removeDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeDevice();
				super.mouseDown(e);
			}
		});
		// Each button that needs a device starts enabled only if one is current, and
		// deviceTableViewSelectionChange keeps them in step afterwards.
		this.removeDeviceButton.setEnabled(irDevices.getCurrentSelected() != null);

		this.addDeviceButton = new ImageButton(deviceComposite, "AddDevice", Loc.get("add_device"));
		addDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDevice();
				super.mouseDown(e);
			}
		});

		////////////
		// RIGHT //
		///////////
		Composite deviceFunctionComposite = new Composite(containerSashForm, SWT.NONE);
		// Five columns; the codes table added later spans all five.
		deviceFunctionComposite.setLayout(UIUtils.getCustomGridLayout(5, false));

		Label deviceFunctionsLabel = new Label(deviceFunctionComposite, SWT.NONE);
		deviceFunctionsLabel.setText(Loc.get("ir_codes"));
		deviceFunctionsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		scanButton = new ImageButton(deviceFunctionComposite, "cmd_Search.gif", Loc.get("scan"));
		scanButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				scan();
				super.mouseDown(e);
			}
		});
		scanButton.setEnabled(irDevices.getCurrentSelected() != null);

		ButtonBorder.setButtonBorder(deviceFunctionComposite);

		this.removeDeviceFunctionButton = new ImageButton(deviceFunctionComposite, "Delete", Loc.get("delete_ir_code"));
		removeDeviceFunctionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeDeviceFunction(); 
				super.mouseDown(e);
			}
		});
		removeDeviceFunctionButton.setEnabled(irDevices.getCurrentSelected() != null);

		this.addDeviceFunctionButton = new ImageButton(deviceFunctionComposite, "AddDevice", Loc.get("add_ir_code"));
		addDeviceFunctionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A null code opens an empty dialog, while learned codes arrive here through
				// getNotifiedDescsVals with the code filled in.
				addDeviceFunction(null);
				super.mouseDown(e);
			}
		});
		addDeviceFunctionButton.setEnabled(irDevices.getCurrentSelected() != null);

		//////////////////
		// Devices View //
		//////////////////
		this.deviceTableViewer = new TableViewer(deviceComposite, SWT.BORDER | SWT.FULL_SELECTION);
	    deviceTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
	    deviceTableViewer.getTable().setLinesVisible(true);
	    deviceTableViewer.getTable().setHeaderVisible(true);
	    
	    CellLabelProvider deviceLabelProvider = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// Rows that are not devices render blank rather than failing.
				if (cell.getElement() != null && cell.getElement() instanceof IRTransDevice) {
					IRTransDevice irDevice = (IRTransDevice) cell.getElement();
					cell.setText(irDevice.getName());
					cell.setImage(null);
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			}
	    };
	    
	    deviceTableViewer.setLabelProvider(deviceLabelProvider);
	    // The input is the IRTransDevices set at the end of createControls, and a null device list
	    // shows as an empty table.
	    deviceTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof IRTransDevices) {
					IRTransDevices devices = (IRTransDevices) inputElement;
					if (devices.getIRDevices() == null) {
						return new Object[0];
					} else {
						return devices.getIRDevices().toArray();
					}
				}
				return null;
			}
		});

	    // Every selection change, including a cleared one, makes the first selected row the
	    // current device.
	    deviceTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				deviceTableViewSelectionChange();
			}
		});

	    TableViewerColumn deviceNameColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
	    deviceNameColumn.getColumn().setText(Loc.get("name"));
	    deviceNameColumn.getColumn().setWidth(150);
	    deviceNameColumn.setLabelProvider(deviceLabelProvider);
	    deviceNameColumn.setEditingSupport(new DeviceTableEditingSupport(deviceTableViewer));

		/////////////////////////////
		// Functions View //
		/////////////////////////////
		this.deviceFunctionsTableViewer = new TableViewer(deviceFunctionComposite, SWT.BORDER | SWT.FULL_SELECTION);
		deviceFunctionsTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		deviceFunctionsTableViewer.getTable().setLinesVisible(true);
		deviceFunctionsTableViewer.getTable().setHeaderVisible(true);

		CellLabelProvider deviceFunctionLabelProvider = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() != null && cell.getElement() instanceof IRTransDeviceFunction) {
					IRTransDeviceFunction deviceFunction = (IRTransDeviceFunction) cell.getElement();

					// Column indexes match the three columns created below, in creation order: 0
					// is the name, 1 the generic code's display text, and 2 the raw code. These
					// are the same indexes given to each DeviceFunctionEditingSupport.
					if (cell.getColumnIndex() == 0) {
						cell.setText(deviceFunction.getName());
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(IRTransConstants.getGenericCodeText(deviceFunction.getGenericCode()));
					} else if (cell.getColumnIndex() == 2) {
						cell.setText(deviceFunction.getCode());
					} else {
						cell.setText("");
					}
				} else {
					cell.setText("");
				}
				cell.setImage(null);
			}
		};
		
		deviceFunctionsTableViewer.setLabelProvider(deviceFunctionLabelProvider);
		// The input is the current device, set from deviceTableViewSelectionChange,
		// addDeviceFunction and removeDeviceFunction.
		deviceFunctionsTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement != null && inputElement instanceof IRTransDevice) {
					IRTransDevice device = (IRTransDevice) inputElement;
					if (device.getIRDeviceFunctions() == null) {
						return new Object[0];
					} else {
						return device.getIRDeviceFunctions().toArray();
					}
				}
				return null;
			}
		});

		// Code removal is enabled only while a code row is selected.
		deviceFunctionsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				removeDeviceFunctionButton.setEnabled(sel.getFirstElement() != null);
			}
		});

	    TableViewerColumn nameColumn = new TableViewerColumn(deviceFunctionsTableViewer, SWT.NONE);
	    nameColumn.getColumn().setText(Loc.get("name"));
	    nameColumn.getColumn().setWidth(120);
	    nameColumn.setLabelProvider(deviceFunctionLabelProvider);
	    nameColumn.setEditingSupport(new DeviceFunctionEditingSupport(deviceFunctionsTableViewer, 0));

	    TableViewerColumn genericCodeMapColumn = new TableViewerColumn(deviceFunctionsTableViewer, SWT.NONE);
	    genericCodeMapColumn.getColumn().setText(Loc.get("generic_code"));
	    genericCodeMapColumn.getColumn().setWidth(100);
	    genericCodeMapColumn.setLabelProvider(deviceFunctionLabelProvider);
	    genericCodeMapColumn.setEditingSupport(new DeviceFunctionEditingSupport(deviceFunctionsTableViewer, 1));

	    TableViewerColumn codeMapColumn = new TableViewerColumn(deviceFunctionsTableViewer, SWT.NONE);
	    codeMapColumn.getColumn().setText(Loc.get("code"));
	    codeMapColumn.getColumn().setWidth(100);
	    codeMapColumn.setLabelProvider(deviceFunctionLabelProvider);
	    codeMapColumn.setEditingSupport(new DeviceFunctionEditingSupport(deviceFunctionsTableViewer, 2));

	    //////////////
	    // Shortcut // 
	    //////////////
	    scanButton.setKeyListener(new KeyListener(deviceFunctionsTableViewer, false, SWT.CTRL, 's') {
			@Override
			public void keyPressed() {
				scanButton.isEnabled();
			}
		});

	    // This shortcut and the three after it are each given both tables, and each calls the same
	    // method as its button.
	    addDeviceButton.setKeyListener(new KeyListener(new Control[]{deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable()}, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				addDevice();
			}
		});

	    removeDeviceButton.setKeyListener(new KeyListener(new Control[]{deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable()}, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				removeDevice();
			}
		});

	    addDeviceFunctionButton.setKeyListener(new KeyListener(new Control[]{deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable()}, true, KeyListener.STANDARD_ADD_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				addDeviceFunction(null);
			}
		});

	    removeDeviceFunctionButton.setKeyListener(new KeyListener(new Control[]{deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable()}, true, KeyListener.STANDARD_DELETE_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				removeDeviceFunction(); 
			}
		});

		// The device list is parsed first, then savedJson is taken from it, so the baseline equals
		// the loaded state. For example, renaming a device and renaming it back yields the same
		// JSON, which lets the address listener clear dirty again.
		irDevices.refreshDevices((String) this.getPartNode().getPropertyValues().get("conf"));
		savedJson = toJson();
		deviceTableViewer.setInput(irDevices);
		// A 1:2 weighting gives the device list a third of the width and the codes table two
		// thirds.
		containerSashForm.setWeights(new int[] {1, 2});
	}

	/**
	 * Renames devices in place, and marks the part dirty only when the committed name differs from
	 * the current one.
	 */
	private class DeviceTableEditingSupport extends EditingSupport {
	    
	    public DeviceTableEditingSupport(TableViewer viewer) {
	        super(viewer);
	    }
	 
	    @Override
	    protected CellEditor getCellEditor(Object element) {
			if (element instanceof IRTransDevice) {
				return new TextCellEditor(deviceTableViewer.getTable());
			} else {
				return null;
			}
	    }
	 
	    @Override
	    protected boolean canEdit(Object element) {
			return element instanceof IRTransDevice;
	    }
	 
	    @Override
	    protected Object getValue(Object element) {
			if (element instanceof IRTransDevice) {
			    IRTransDevice ird = (IRTransDevice) element;
				return ird.getName();
			} else {
				return "";
			}
	    }
	 
	    @Override
	    protected void setValue(Object element, Object value) {
			if (value != null && element instanceof IRTransDevice && value instanceof String) {
			    IRTransDevice ird = (IRTransDevice) element;
			    String valueString = (String) value;
			    // Committing an unchanged name, such as pressing Enter without typing, neither
			    // refreshes the row nor marks the part dirty.
			    if (!valueString.equals(ird.getName())) {
					ird.setName((String) value);
					deviceTableViewer.refresh(ird);
					dirty.setDirty(true);
				}
			}
	    }
	}
	 
	/**
	 * One instance is created per codes column, and columnIndex picks both the cell editor and the
	 * field that is read or written.
	 */
	private class DeviceFunctionEditingSupport extends EditingSupport {

		private int columnIndex;

	    public DeviceFunctionEditingSupport(TableViewer viewer, int columnIndex) {
	        super(viewer);
	        this.columnIndex = columnIndex;
	    }
	 
	    @Override
	    protected CellEditor getCellEditor(Object element) {
			if (element instanceof IRTransDeviceFunction) {
				if (columnIndex == 0) {
					return new TextCellEditor(deviceFunctionsTableViewer.getTable());
				} else if (columnIndex == 1) {
					// Combo items follow the order of getGenericCodes, so a combo index is a
					// position in that list. Both getValue and setValue rely on that mapping.
					String[] items = new String[IRTransConstants.getGenericCodes().size()];
					for (int i = 0; i < IRTransConstants.getGenericCodes().size(); i++) {
						items[i] = IRTransConstants.getGenericCodes().get(i).getGenericCodeText();
					}
					return new ComboBoxCellEditor(deviceFunctionsTableViewer.getTable(), items, SWT.READ_ONLY);
				} else if (columnIndex == 2) {
					return new TextCellEditor(deviceFunctionsTableViewer.getTable());
				}
			}
			return null;
	    }
	 
	    @Override
	    protected boolean canEdit(Object element) {
			return element instanceof IRTransDeviceFunction;
	    }
	 
	    @Override
	    protected Object getValue(Object element) {
			if (element instanceof IRTransDeviceFunction) {
			    IRTransDeviceFunction deviceFunction = (IRTransDeviceFunction) element;
				if (columnIndex == 0) {
					return deviceFunction.getName();
				} else if (columnIndex == 1) {
					// ComboBoxCellEditor works with an Integer index into its items, so this must
					// yield the position of the current generic code in getGenericCodes.
					return IRTransConstants.getIdOfGenericCode(deviceFunction.getGenericCode());
				} else if (columnIndex == 2) {
					String code = deviceFunction.getCode();
					// TextCellEditor only accepts a String, so a null code is shown as empty text.
					return code != null ? code : "";
				}
			}
			return "";
	    }
	 
	    @Override
	    protected void setValue(Object element, Object value) {
			if (value != null && element instanceof IRTransDeviceFunction) {
			    IRTransDeviceFunction deviceFunction = (IRTransDeviceFunction) element;
			    boolean update = false;
			    if (columnIndex == 0) {
				    String valueString = (String) value;
				    if (!valueString.equals(deviceFunction.getName())) {
						deviceFunction.setName((String) value);
						update = true;
				    }
			    } else if (columnIndex == 1) {
			    	// The value is the chosen combo index; for example, index 2 selects the third
			    	// entry of getGenericCodes, and that entry's generic code number is stored.
			    	int newGenericCode = IRTransConstants.getGenericCodes().get(((Integer) value)).getGenericCode();
				    if (newGenericCode != deviceFunction.getGenericCode()) {
						deviceFunction.setGenericCode(newGenericCode);
						update = true;
				    }
				} else if (columnIndex == 2) {
				    String valueString = (String) value;
				    if (!valueString.equals(deviceFunction.getCode())) {
						deviceFunction.setCode((String) value);
						update = true;
				    }
			    }
			    // Only a real change refreshes the row and marks the part dirty.
			    if (update) {
					deviceFunctionsTableViewer.refresh(deviceFunction);
					dirty.setDirty(true);
				}
			}
	    }
	}

	/**
	 * Opens the name dialog and, on OK, adds a device with an id from createAutomaticId. It then
	 * selects the last table row and calls the selection handler directly, because selecting a row
	 * from code raises no selection event.
	 */
	private void addDevice() {
		IRTransDeviceDialog dialog = new IRTransDeviceDialog(this.addDeviceButton.getShell());
		if (dialog.open() == IDialogConstants.OK_ID) {
			IRTransDevice ird = new IRTransDevice(irDevices.createAutomaticId(), dialog.getNameText());
			this.irDevices.addIRDevice(ird);
			deviceTableViewer.refresh();
			// An empty table leaves nothing to select.
			if (this.deviceTableViewer.getTable().getItems().length > 0) {
				this.deviceTableViewer.getTable().select(this.deviceTableViewer.getTable().getItems().length - 1);
				deviceTableViewSelectionChange();
			}
			this.dirty.setDirty(true);
		}
	}

	/**
	 * Removes the current device and marks the part dirty without checking that anything was
	 * removed.
	 */
	private void removeDevice() {
		this.irDevices.removeIRDevice(irDevices.getCurrentSelected());
		deviceTableViewer.refresh();
		this.dirty.setDirty(true);
	}
	
	/**
	 * Scanning is the same request as learnCode.
	 */
	private void scan() {
		learnCode();
	}

	/**
	 * The dialog gets this part as its learner and, through dlg, can receive learned codes while
	 * open. The new code's id comes from the whole device set. If no device is current, the new
	 * code is dropped and nothing is marked dirty. dlg is cleared whether the dialog was confirmed
	 * or cancelled.
	 */
	private void addDeviceFunction(String irCode) {
		dlg = new IRTransDeviceFunctionDialog(this.addDeviceFunctionButton.getShell(), irCode, this);
		if (dlg.open() == IDialogConstants.OK_ID) {
			IRTransDeviceFunction function = new IRTransDeviceFunction(irDevices.getNextAvailableId(), dlg.getNameText(), dlg.getGenericCodeText(), dlg.getCodeText());
			if (this.irDevices.getCurrentSelected() != null) {
				this.irDevices.getCurrentSelected().addIRDeviceFunction(function);
				if (this.deviceFunctionsTableViewer != null) {
					// Resetting the input re-reads the device's list so the new row appears.
					this.deviceFunctionsTableViewer.setInput(this.irDevices.getCurrentSelected());
				}
				this.dirty.setDirty(true);
			}
		}
		dlg = null;
	}

	private void removeDeviceFunction() {
		if (this.deviceFunctionsTableViewer != null) {
			// Only the first selected code row is removed.
			IStructuredSelection selection = (IStructuredSelection) this.deviceFunctionsTableViewer.getSelection();
			if (selection.getFirstElement() instanceof IRTransDeviceFunction) {
				IRTransDeviceFunction function = (IRTransDeviceFunction) selection.getFirstElement();
				if (this.irDevices != null && this.irDevices.getCurrentSelected() != null) {
					this.irDevices.getCurrentSelected().removeIRDeviceFunction(function);
					this.deviceFunctionsTableViewer.setInput(this.irDevices.getCurrentSelected());
					// Resetting the input leaves no code selected, so removal is disabled until
					// another row is picked.
					this.removeDeviceFunctionButton.setEnabled(false);
					this.dirty.setDirty(true);
				}
			}
		}
	}

	/**
	 * Makes the first selected device current (null when the selection is empty) and shows its
	 * codes. The device buttons are then enabled only when a device is current. Code removal ends
	 * disabled because the freshly loaded codes table has no selection.
	 */
	private void deviceTableViewSelectionChange() {
		IStructuredSelection sel = (IStructuredSelection) this.deviceTableViewer.getSelection();
		this.irDevices.changeCurrentSelected((IRTransDevice) sel.getFirstElement());

		this.deviceFunctionsTableViewer.setInput(this.irDevices.getCurrentSelected());

		this.scanButton.setEnabled(irDevices.getCurrentSelected() != null);
		this.removeDeviceButton.setEnabled(irDevices.getCurrentSelected() != null);
		this.addDeviceFunctionButton.setEnabled(irDevices.getCurrentSelected() != null);
		this.removeDeviceFunctionButton.setEnabled(irDevices.getCurrentSelected() != null);

		this.removeDeviceFunctionButton.setEnabled(false);
	}
	
	/**
	 * The address is sent only if it differs from the stored value. The device list is sent
	 * whenever it serializes, and onSave is set before sending so the resulting "conf"
	 * notification is skipped. Dirty is cleared even if serialization failed.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		if (!ipAddressText.getText().equals(this.getPartNode().getPropertyValues().get("ipaddress"))) {
			this.foxService.sendUpdateProperty("ipaddress", ipAddressText.getText(), this.getPartNode().getId());
		}
		String json = toJson();
		if (json != null) {
			onSave = true;
			// Updating the baseline here lets later edits be compared against what was just saved.
			savedJson = json;
			this.foxService.sendUpdateProperty("conf", json, this.getPartNode().getId());
		}
		dirty.setDirty(false);
	}

	/**
	 * Serializes the device list with a streaming generator, writing fields in a fixed order so
	 * equal lists give equal strings for the savedJson comparisons. For example, one device gives
	 * {"devices":[{"id":1,"name":"TV","codes":[{"id":3,"name":"On","rem":5,"code":"x"}]}]}. It
	 * returns null if writing fails.
	 */
	private String toJson() {
		
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();

	        JsonGenerator jg = jFactory.createGenerator(sw);
	        jg.writeStartObject();

	        jg.writeFieldName("devices");
	        jg.writeStartArray();
	        for (IRTransDevice device : irDevices.getIRDevices()) {
	        	jg.writeStartObject();
	        	jg.writeNumberField("id", device.getId());
	        	jg.writeStringField("name", device.getName());
		        jg.writeFieldName("codes");
		        jg.writeStartArray();
	        	for (IRTransDeviceFunction function : device.getIRDeviceFunctions()) {
		        	jg.writeStartObject();
		        	jg.writeNumberField("id", function.getId());
		        	jg.writeStringField("name", function.getName());
		        	// A generic code below zero leaves the "rem" key out of that code's object.
		        	if (function.getGenericCode() > -1) {
			        	jg.writeNumberField("rem", function.getGenericCode());
		        	}
		        	jg.writeStringField("code", function.getCode());
		        	jg.writeEndObject();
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
	 * The payload is split on ";" into the node id (field 0) and the property key (field 1), and
	 * only notifications for this part's node are handled.
	 */
	@Inject @Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String datas) {
		String[] datasArray = datas.split(";");
		if (this.getPartNode().getId().equals(datasArray[0])) {
			if ("conf".equals(datasArray[1])) {
				// One "conf" notification after our own save is skipped and clears the flag. Any
				// other "conf" change reloads the device list from the node and shows it. The
				// selected device leaves with the old list, and the selection event this raises
				// empties the codes table.
				if (onSave) {
					onSave = false;
				} else {
					this.irDevices.refreshDevices((String) this.getPartNode().getPropertyValues().get("conf"));
					savedJson = toJson();
					deviceTableViewer.refresh();
				}
			} else if ("ipaddress".equals(datasArray[1])) {
				// The modify listener runs here too. Because the text now equals the stored value,
				// the part is marked not dirty, unless the devices hold unsaved changes.
				ipAddressText.setText(this.getPartNode().getPropertyValues().get("ipaddress")==null ? "" : ""+this.getPartNode().getPropertyValues().get("ipaddress"));
			}
		}
	}

	/**
	 * Handles "learn" events for this node, reading the learned code from the "#" value. Scan is
	 * re-enabled on any such event. The code goes into the open dialog if there is one; otherwise
	 * a non-blank code opens the add dialog pre-filled, and a blank one is ignored.
	 */
	@Inject @Optional
	private void getNotifiedDescsVals(@UIEventTopic("updateEvent") FoxEvent foxEvent) {
		if (foxEvent != null && foxEvent.getNode().getId().equals(this.getPartNode().getId()) && foxEvent.getKey().equals("learn")) {
			String learnCode = (String) foxEvent.getValues().get("#");
			scanButton.setEnabled(true);
			if (dlg != null) {
				dlg.setCode(learnCode);
			} else if (learnCode != null && !learnCode.trim().equals("")) {
				addDeviceFunction(learnCode);
			}
		}
	}

	@Override
	public void dispose() {
	}

	/**
	 * A blank address gets the focus first; otherwise the focus goes to the device table.
	 */
	@Override
	public void setFocus() {
		if (ipAddressText.getText().trim().equals("")) {
			ipAddressText.setFocus();
		} else {
			deviceTableViewer.getTable().setFocus();
		}
	}

	/**
	 * Scan stays disabled from this request until the next "learn" event for this node re-enables
	 * it. The command is sent for this part's node, and both the scan button and the code dialog
	 * reach it.
	 */
	@Override
	public void learnCode() {
		this.scanButton.setEnabled(false);
		this.foxService.sendCmd(this.getPartNode().getId(), "learn");
	}
}
