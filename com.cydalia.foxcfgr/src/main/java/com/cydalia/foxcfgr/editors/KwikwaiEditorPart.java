/*
 * Editor part that lists devices and, for the selected device, its named codes, and writes the
 * whole set back as a JSON "config" property. createControls builds two side-by-side tables with
 * add and remove buttons plus keyboard shortcuts, loads the devices from the part node's "config"
 * property and binds the tables to the shared devices model. Selecting a device row makes it the
 * current device in that model and feeds it to the codes table. Each edit marks the part dirty;
 * save serializes the model with toJson and sends it, and incoming "updateProperty" events reload
 * the model unless they echo this part's own save.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDevice;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceContentProvider;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceDialog;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceEditingSupport;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceFunction;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceFunctionDialog;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceFunctionsContentProvider;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceFunctionsEditingSupport;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceFunctionsLabelProvider;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDeviceLabelProvider;
import com.cydalia.foxcfgr.editors.kwikwai.KwikwaiDevices;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class KwikwaiEditorPart extends AbstractEditor {

	private TableViewer deviceTableViewer;
	private TableViewer deviceFunctionsTableViewer;
	private ImageButton addDeviceButton;
	private ImageButton removeDeviceButton;
	private ImageButton removeDeviceFunctionButton;
	private ImageButton addDeviceFunctionButton;
	/**
	 * Model shared by both tables and every action; its current selection decides which device the
	 * code buttons and the codes table work on.
	 */
	private KwikwaiDevices devices;

	/**
	 * Set by save just before sending the update, and cleared by the first matching
	 * "updateProperty" event, so this part does not reload the config it has just written.
	 */
	private boolean onSave = false;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {

		// Recorded first because getPartNode, used at the end of this method and in save, scan and
		// the event handler, relies on it.
		this.setMPart(part);

		devices = new KwikwaiDevices();
		parent.setLayout(new GridLayout(1, false));

		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		SashForm containerSashForm = new SashForm(mainComposite, SWT.NONE);
		containerSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite deviceComposite = new Composite(containerSashForm, SWT.NONE);
		deviceComposite.setLayout(UIUtils.getCustomGridLayout(4, false));

		Label devicesLabel = new Label(deviceComposite, SWT.NONE);
		devicesLabel.setText(Loc.get("devices"));
		devicesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		ImageButton scanButton = new ImageButton(deviceComposite, "cmd_Search.gif", Loc.get("scan"));
		scanButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				scan();
				super.mouseDown(e);
			}
		});

		removeDeviceButton = new ImageButton(deviceComposite, "Delete", Loc.get("delete"));
		removeDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeDevice();
				super.mouseDown(e);
			}
		});
		// Enabled only if a device is already current; deviceTableViewSelectionChange keeps this
		// and the code buttons in step after each selection.
		removeDeviceButton.setEnabled(devices.getCurrentSelected() != null);

		addDeviceButton = new ImageButton(deviceComposite, "AddDevice", Loc.get("add_device"));
		addDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDevice();
				super.mouseDown(e);
			}
		});
		Composite deviceFunctionComposite = new Composite(containerSashForm, SWT.NONE);
		deviceFunctionComposite.setLayout(UIUtils.getCustomGridLayout(3, false));

		Label deviceFunctionsLabel = new Label(deviceFunctionComposite, SWT.NONE);
		deviceFunctionsLabel.setText("Codes"); // TODO Loc
		deviceFunctionsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		removeDeviceFunctionButton = new ImageButton(deviceFunctionComposite, "Delete", Loc.get("delete_ir_code"));
		removeDeviceFunctionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeDeviceFunction();
				super.mouseDown(e);
			}
		});
		removeDeviceFunctionButton.setEnabled(devices.getCurrentSelected() != null);

		addDeviceFunctionButton = new ImageButton(deviceFunctionComposite, "AddDevice", Loc.get("add_ir_code"));
		addDeviceFunctionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDeviceFunction();
				super.mouseDown(e);
			}
		});
		addDeviceFunctionButton.setEnabled(devices.getCurrentSelected() != null);

		// The device table spans all four grid columns of its composite, below the label and its
		// three buttons.
		deviceTableViewer = new TableViewer(deviceComposite, SWT.FULL_SELECTION | SWT.BORDER);
		deviceTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		deviceTableViewer.getTable().setLinesVisible(true);
		deviceTableViewer.getTable().setHeaderVisible(true);
		deviceTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				deviceTableViewSelectionChange();
			}
		});

		deviceFunctionsTableViewer = new TableViewer(deviceFunctionComposite, SWT.FULL_SELECTION | SWT.BORDER);
		deviceFunctionsTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		deviceFunctionsTableViewer.getTable().setLinesVisible(true);
		deviceFunctionsTableViewer.getTable().setHeaderVisible(true);
		deviceFunctionsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				IStructuredSelection sel = ((IStructuredSelection) event.getSelection());
				removeDeviceFunctionButton.setEnabled(sel.getFirstElement() != null);
			}

		});

		// The device pane gets two thirds of the sash and the codes pane one third.
		containerSashForm.setWeights(new int[] { 2, 1 });

		// Each shortcut watches both tables and runs the same action as its button, so a key works
		// whichever table has focus.
		addDeviceButton.setKeyListener(new KeyListener(new Control[] { deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable() }, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				addDevice();
			}
		});

		removeDeviceButton.setKeyListener(new KeyListener(new Control[] { deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable() }, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				removeDevice();
			}
		});

		addDeviceFunctionButton.setKeyListener(new KeyListener(new Control[] { deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable() }, true, KeyListener.STANDARD_ADD_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				addDeviceFunction();
			}
		});

		removeDeviceFunctionButton.setKeyListener(new KeyListener(new Control[] { deviceTableViewer.getTable(), deviceFunctionsTableViewer.getTable() }, true, KeyListener.STANDARD_DELETE_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				removeDeviceFunction();
			}
		});

		// The model is filled from the part's stored config before binding, so the device table
		// shows the stored devices as soon as it is bound.
		devices.refreshDevices((String) getPartNode().getPropertyValues().get("config"));
		bindUI();
	}

	private void scan() {
		// Only sends the command with this part's node id; this method does not change the local
		// model.
		foxService.sendCmd(getPartNode().getId(), "scan");
	}

	private void addDevice() {
		// The dialog is parented to the button's shell so it opens over this editor's window.
		KwikwaiDeviceDialog dialog = new KwikwaiDeviceDialog(addDeviceButton.getShell());
		if (dialog.open() == Window.OK) {
			// The id comes from the model rather than the dialog, so the user never types it; the
			// other four fields are taken from the dialog as entered.
			KwikwaiDevice device = new KwikwaiDevice(devices.createAutomaticId(), dialog.getNameText(), dialog.getVendorId(), dialog.getDeviceType(),
					dialog.getOsdName());
			devices.addDevice(device);
			if (deviceTableViewer.getTable().getItems().length > 0) {
				// flush the function table (deviceTableViewSelectionChange => devices.changeCurrentSelected). Selection must happen after the item add.
				deviceTableViewer.getTable().select(deviceTableViewer.getTable().getItems().length - 1);
				// Selecting rows on the SWT table directly does not notify the viewer's selection
				// listeners, so the handler is called by hand to make the new device current.
				deviceTableViewSelectionChange();
			}
			dirty.setDirty(true);
		}
	}

	private void removeDevice() {
		// Acts on the model's current device; the device table sees the removal through the
		// observed "devices" list bound in bindUIForDevices, since no setInput is done here.
		devices.removeDevice(devices.getCurrentSelected());
		dirty.setDirty(true);
	}

	private void addDeviceFunction() {
		KwikwaiDeviceFunctionDialog dialog = new KwikwaiDeviceFunctionDialog(addDeviceFunctionButton.getShell());
		if (dialog.open() == Window.OK) {
			KwikwaiDeviceFunction function = new KwikwaiDeviceFunction(dialog.getName(), dialog.getCode());
			// A code is only attached when a device is current; with none, the dialog result is
			// dropped and the part stays clean.
			if (devices.getCurrentSelected() != null) {
				devices.getCurrentSelected().addDeviceFunction(function);
				if (deviceFunctionsTableViewer != null)
					deviceFunctionsTableViewer.setInput(devices.getCurrentSelected());
				dirty.setDirty(true);
			}

		}
	}

	private void deviceTableViewSelectionChange() {
		IStructuredSelection sel = ((IStructuredSelection) deviceTableViewer.getSelection());
		// An empty selection passes null, which clears the current device and, on the next line,
		// empties the codes table.
		devices.changeCurrentSelected((KwikwaiDevice) sel.getFirstElement());
		deviceFunctionsTableViewer.setInput(devices.getCurrentSelected());
		removeDeviceButton.setEnabled(devices.getCurrentSelected() != null);
		addDeviceFunctionButton.setEnabled(devices.getCurrentSelected() != null);
		removeDeviceFunctionButton.setEnabled(devices.getCurrentSelected() != null);
		// Whatever the device selection, the remove-code button ends up disabled here; only
		// selecting a row in the codes table re-enables it through that table's listener.
		removeDeviceFunctionButton.setEnabled(false);
	}

	private void removeDeviceFunction() {
		if (deviceFunctionsTableViewer != null) {
			IStructuredSelection selection = ((IStructuredSelection) deviceFunctionsTableViewer.getSelection());
			// The instanceof test also rules out an empty selection, where getFirstElement is
			// null, so nothing is removed or marked dirty then.
			if (selection.getFirstElement() instanceof KwikwaiDeviceFunction) {
				KwikwaiDeviceFunction function = (KwikwaiDeviceFunction) selection.getFirstElement();
				if (devices != null && devices.getCurrentSelected() != null) {
					devices.getCurrentSelected().removeDeviceFunction(function);
					// Re-setting the input refreshes the rows and clears the codes selection,
					// which is why the remove button is disabled right after.
					deviceFunctionsTableViewer.setInput(devices.getCurrentSelected());
					removeDeviceFunctionButton.setEnabled(false);
					dirty.setDirty(true);
				}
			}
		}
	}

	/**
	 * Devices are bound before codes; the codes table gets no input here and only receives one
	 * when a device becomes current.
	 */
	private void bindUI() {
		bindUIForDevices();
		bindUIForDeviceFunctions();
	}

	private void bindUIForDevices() {
		KwikwaiDeviceContentProvider contentProvider = new KwikwaiDeviceContentProvider();
		deviceTableViewer.setContentProvider(contentProvider);

		// The label provider watches id and name on every element the content provider knows, so
		// changes to those bean properties redraw the matching cells.
		IObservableMap idMap = BeanProperties.value("id").observeDetail(contentProvider.getKnownElements());
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(contentProvider.getKnownElements());
		IObservableMap[] maps = { idMap, nameMap };
		KwikwaiDeviceLabelProvider labelProvider = new KwikwaiDeviceLabelProvider(maps);

		createDeviceTableColumns(labelProvider);
		deviceTableViewer.setLabelProvider(labelProvider);
		// The viewer's input is an observable view of the model's "devices" property rather than a
		// plain list, so additions and removals made through the model can reach the table without
		// another setInput.
		IObservableList input = BeanProperties.list(KwikwaiDevices.class, "devices").observe(devices);
		deviceTableViewer.setInput(input);
	}

	private void bindUIForDeviceFunctions() {
		KwikwaiDeviceFunctionsContentProvider contentProvider = new KwikwaiDeviceFunctionsContentProvider();
		deviceFunctionsTableViewer.setContentProvider(contentProvider);

		KwikwaiDeviceFunctionsLabelProvider labelProvider = new KwikwaiDeviceFunctionsLabelProvider();

		createDeviceFunctionsTableColumns(labelProvider);
		deviceFunctionsTableViewer.setLabelProvider(labelProvider);
	}

	private void createDeviceTableColumns(KwikwaiDeviceLabelProvider labelProvider) {
		// The id column gets no editing support, so ids can only be set by the model when a device
		// is added.
		TableViewerColumn idColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		idColumn.getColumn().setText(Loc.get("id"));
		idColumn.getColumn().setWidth(50);
		idColumn.setLabelProvider(labelProvider);

		TableViewerColumn nameColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);
		nameColumn.setLabelProvider(labelProvider);
		// The last argument is the column index the editing support works on: 1 to 4 here for
		// name, vendor id, device type and OSD name, matching the column order.
		nameColumn.setEditingSupport(new KwikwaiDeviceEditingSupport(deviceTableViewer, dirty, 1));

		TableViewerColumn vendorIdColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		vendorIdColumn.getColumn().setText(Loc.get("vendor_id"));
		vendorIdColumn.getColumn().setWidth(150);
		vendorIdColumn.setLabelProvider(labelProvider);
		vendorIdColumn.setEditingSupport(new KwikwaiDeviceEditingSupport(deviceTableViewer, dirty, 2));

		TableViewerColumn deviceTypeColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		deviceTypeColumn.getColumn().setText(Loc.get("device_type"));
		deviceTypeColumn.getColumn().setWidth(150);
		deviceTypeColumn.setLabelProvider(labelProvider);
		deviceTypeColumn.setEditingSupport(new KwikwaiDeviceEditingSupport(deviceTableViewer, dirty, 3));

		TableViewerColumn osdNameColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		osdNameColumn.getColumn().setText(Loc.get("osd_name"));
		osdNameColumn.getColumn().setWidth(150);
		osdNameColumn.setLabelProvider(labelProvider);
		osdNameColumn.setEditingSupport(new KwikwaiDeviceEditingSupport(deviceTableViewer, dirty, 4));

	}

	private void createDeviceFunctionsTableColumns(KwikwaiDeviceFunctionsLabelProvider labelProvider) {
		TableViewerColumn nameColumn = new TableViewerColumn(deviceFunctionsTableViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);
		nameColumn.setLabelProvider(labelProvider);
		// Codes columns use indexes 0 for name and 1 for code; both are editable and mark the part
		// dirty through the shared dirty flag.
		nameColumn.setEditingSupport(new KwikwaiDeviceFunctionsEditingSupport(deviceFunctionsTableViewer, dirty, 0));

		TableViewerColumn codeMapColumn = new TableViewerColumn(deviceFunctionsTableViewer, SWT.NONE);
		codeMapColumn.getColumn().setText(Loc.get("code"));
		codeMapColumn.getColumn().setWidth(150);
		codeMapColumn.setLabelProvider(labelProvider);
		codeMapColumn.setEditingSupport(new KwikwaiDeviceFunctionsEditingSupport(deviceFunctionsTableViewer, dirty, 1));
	}

	@Persist
	public void save(MDirtyable dirty) {
		// If serialization fails toJson returns null; then nothing is sent, yet the dirty flag is
		// still cleared below.
		String json = toJson();
		if (json != null) {
			onSave = true;
			foxService.sendUpdateProperty("config", json, getPartNode().getId());
		}
		// Uses the MDirtyable the framework passes to this save call, not the field the edit
		// actions set.
		dirty.setDirty(false);
	}

	/**
	 * Produces
	 * {"devices":[{"id","name","vendor_id","device_type","osd_name","codes":[{"name","code"}]}]};
	 * for one device with one code that is a single object inside "devices" holding one entry in
	 * "codes", and with no devices it is {"devices":[]}.
	 */
	private String toJson() {
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);

			// Start object
			jg.writeStartObject();

			// Array
			jg.writeFieldName("devices");
			jg.writeStartArray();

			// Field order in each device object follows the write order below; a device with no
			// codes still gets an empty "codes" array.
			for (KwikwaiDevice device : devices.getDevices()) {
				jg.writeStartObject();
				jg.writeStringField("id", device.getId());
				jg.writeStringField("name", device.getName());
				jg.writeStringField("vendor_id", device.getVendor_id());
				jg.writeStringField("device_type", device.getDevice_type());
				jg.writeStringField("osd_name", device.getOsd_name());
				jg.writeFieldName("codes");
				jg.writeStartArray();
				for (KwikwaiDeviceFunction function : device.getDeviceFunctions()) {
					jg.writeStartObject();
					jg.writeStringField("name", function.getName());
					jg.writeStringField("code", function.getCode());
					jg.writeEndObject();
				}
				jg.writeEndArray();
				jg.writeEndObject();
			}
			jg.writeEndArray();

			jg.writeEndObject();
			// Closing the generator flushes its buffered output into the StringWriter; reading sw
			// before this could return incomplete JSON.
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, after the stack trace has been printed.
		return null;
	}

	@Inject @Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String datas) {
		// The payload is expected as node id and property name separated by ";", for example
		// "n1;config"; a payload without a ";" leaves a one-element array and datasArray[1]
		// throws.
		String[] datasArray = datas.split(";");
		// Events for other nodes, or for properties other than "config", are ignored.
		if (getPartNode().getId().equals(datasArray[0]) && "config".equals(datasArray[1])) {
			// The first matching event after a save is taken as the echo of that save and only
			// resets the flag; the model is not reloaded from the property.
			if (onSave) {
				onSave = false;
			} else {
				// Any other matching change reloads the model from the node's current "config"
				// value, so the device table follows through its observed list.
				devices.refreshDevices((String) getPartNode().getPropertyValues().get("config"));
			}
		}
	}

	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {
		// Focus goes to the device table, the control the keyboard shortcuts are registered on
		// along with the codes table.
		deviceTableViewer.getTable().setFocus();
	}

}
