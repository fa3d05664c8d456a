/*
 * Edits a node's devices, their IR codes and the ports that reference those codes by id, plus the
 * node's IP address, and stores them back as node properties. The config property is loaded into
 * one shared GlobalCacheDevices model, shown in a bound device table and in a code table whose
 * input follows the selected device. Dialogs, in-cell editors and key shortcuts all change that
 * model and set the part's dirty flag. Saving serializes the model with toJson and sends it, plus
 * a changed IP address, through foxService. Notifications reload the model unless they echo this
 * part's own save, or add a received IR code.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDevice;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceContentProvider;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceDialog;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceEditingSupport;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceFunction;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceFunctionDlg;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceFunctionsContentProvider;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceFunctionsEditingSupport;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceFunctionsLabelProvider;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDeviceLabelProvider;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDevices;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheEditPortsDlg;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCachePort;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The getPartNode, dirty and foxService members used throughout are not declared here and come
 * from AbstractEditor.
 */
public class GlobalCacheEditorPart extends AbstractEditor{

	/**
	 * Despite the name, both viewers are flat tables; this one lists devices and drives what the
	 * code table shows.
	 */
	private TableViewer deviceTreeViewer;
	/**
	 * Has no input until a device is selected; its input is then the selected GlobalCacheDevice,
	 * or null when none is.
	 */
	private TableViewer deviceFunctionsTreeViewer;
	private Text ipAddressText;
	private ImageButton addDeviceButton;
	private ImageButton removeDeviceButton;
	private ImageButton removeDeviceFunctionButton;
	private ImageButton addDeviceFunctionButton;
	/**
	 * The one model instance is also handed to the dialogs, editing supports and label provider,
	 * so all of them see the same current selection and ports.
	 */
	private GlobalCacheDevices globalCacheDevices;
	
	/**
	 * Set by save and cleared by the next config notification for this node, so that notification
	 * is consumed without reloading the model just saved.
	 */
	private boolean onSave = false;

	/** The devices and ports as last loaded or saved, to tell unsaved device changes from none. */
	private String savedJson;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {

		// Must run first, since getPartNode below reads the node through the part registered here.
		super.setMPart(part);
		
		this.globalCacheDevices = new GlobalCacheDevices();
		
		parent.setLayout(new GridLayout(1, false));
		Composite ipAddressComposite = new Composite(parent, SWT.NONE);
		ipAddressComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ipAddressComposite.setLayout(new GridLayout(2, false));
		
		Label ipAddressLabel = new Label(ipAddressComposite, SWT.NULL);
		ipAddressLabel.setText(Loc.get("ip_address")+" : ");
		ipAddressLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		ipAddressText = new Text(ipAddressComposite, SWT.BORDER);
		ipAddressText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// A missing ipaddress property shows as an empty field instead of the text "null".
		ipAddressText.setText(getPartNode().getPropertyValues().get("ipaddress")==null?"":getPartNode().getPropertyValues().get("ipaddress")+"");
		
		ipAddressText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Typing back the stored value clears the dirty flag, unless the devices or ports
				// hold unsaved changes. Any other text marks the part dirty.
				if(ipAddressText.getText().equals(getPartNode().getPropertyValues().get("ipaddress")) && toJson().equals(savedJson)){
					dirty.setDirty(false);
				} else {
					dirty.setDirty(true);
				}
			}
		});
		
		Composite mainComposite=new Composite(parent,SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		
		SashForm containerSashForm = new SashForm(mainComposite,SWT.NONE);
		containerSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite deviceComposite=new Composite(containerSashForm,SWT.NONE);
		deviceComposite.setLayout(UIUtils.getCustomGridLayout(3, false));
		
		Label devicesLabel= new Label (deviceComposite, SWT.NONE);
		devicesLabel.setText(Loc.get("devices"));
		devicesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));			
		
		removeDeviceButton = new ImageButton(deviceComposite,"Delete",Loc.get("delete"));
		removeDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeDevice();
				super.mouseDown(e);
			}
		});
		
		// No device is selected yet at this point, so the remove, add-code and remove-code buttons
		// start disabled and are turned on by deviceTreeViewSelectionChange.
		removeDeviceButton.setEnabled(globalCacheDevices.getCurrentSelected()!=null);
		
		addDeviceButton = new ImageButton(deviceComposite,"AddDevice",Loc.get("add_device"));
		addDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDevice();
				super.mouseDown(e);
			}
		});
		
		Composite deviceFunctionComposite=new Composite(containerSashForm,SWT.NONE);
		deviceFunctionComposite.setLayout(UIUtils.getCustomGridLayout(5, false));
		
		Label deviceFunctionsLabel= new Label (deviceFunctionComposite, SWT.NONE);
		deviceFunctionsLabel.setText(Loc.get("ir_codes"));
		deviceFunctionsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		ImageButton editPortsButton = new ImageButton(deviceFunctionComposite,"EditPort",Loc.get("edit_ports"));
		editPortsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				editPorts();
				super.mouseDown(e);
			}
		});
		
		// Called after the edit-ports button and before the code buttons are created, so it
		// applies to the composite's children as they stand at this point.
		ButtonBorder.setButtonBorder(deviceFunctionComposite);
		
		removeDeviceFunctionButton = new ImageButton(deviceFunctionComposite,"Delete",Loc.get("delete_ir_code"));
		removeDeviceFunctionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeDeviceFunction();
				super.mouseDown(e);
			}
		});
		removeDeviceFunctionButton.setEnabled(globalCacheDevices.getCurrentSelected() != null);

		addDeviceFunctionButton = new ImageButton(deviceFunctionComposite,"AddDevice",Loc.get("add_ir_code"));
		addDeviceFunctionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A null IR code opens the dialog empty; only getNotifiedEvent passes a received
				// code.
				addDeviceFunction(null);
				super.mouseDown(e);
			}
		});
		addDeviceFunctionButton.setEnabled(globalCacheDevices.getCurrentSelected() != null);
			
		deviceTreeViewer = new TableViewer(deviceComposite,SWT.BORDER | SWT.FULL_SELECTION);
		deviceTreeViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,3,1));
		deviceTreeViewer.getTable().setLinesVisible(true);
		deviceTreeViewer.getTable().setHeaderVisible(true);
		deviceTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Every selection change in the device table goes through this one handler, which
				// also runs by hand after programmatic selections.
				GlobalCacheEditorPart.this.deviceTreeViewSelectionChange();
			}
		});
		
		deviceFunctionsTreeViewer = new TableViewer(deviceFunctionComposite,SWT.BORDER | SWT.FULL_SELECTION);
		deviceFunctionsTreeViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,5,1));
		deviceFunctionsTreeViewer.getTable().setLinesVisible(true);
		deviceFunctionsTreeViewer.getTable().setHeaderVisible(true);
		deviceFunctionsTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)event.getSelection();
				// Removing a code needs a selected code row, independent of the device selection.
				removeDeviceFunctionButton.setEnabled(sel.getFirstElement()!=null);
			}
		});
		
		// The code table gets two thirds of the width, the device list one third.
		containerSashForm.setWeights(new int[]{1,2});
		
		// Each shortcut listens on both tables, so it works whichever table has focus; the
		// KeyListener constant picks the key combination, with the alternatives separating code
		// actions from device actions.
		addDeviceButton.setKeyListener(new KeyListener(new Control[]{deviceTreeViewer.getTable(),deviceFunctionsTreeViewer.getTable()},true,KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				addDevice();
			}
		});
		
		removeDeviceButton.setKeyListener(new KeyListener(new Control[]{deviceTreeViewer.getTable(),deviceFunctionsTreeViewer.getTable()},true,KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				removeDevice();
			}
		});
		
		addDeviceFunctionButton.setKeyListener(new KeyListener(new Control[]{deviceTreeViewer.getTable(),deviceFunctionsTreeViewer.getTable()},true,KeyListener.STANDARD_ADD_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				addDeviceFunction(null);
			}
		});
		
		removeDeviceFunctionButton.setKeyListener(new KeyListener(new Control[]{deviceTreeViewer.getTable(),deviceFunctionsTreeViewer.getTable()},true,KeyListener.STANDARD_DELETE_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				removeDeviceFunction();
			}
		});
		

		// Loading must come before savedJson is taken and before bindUI, so the baseline matches
		// the loaded data and the table binds to the filled list.
		globalCacheDevices.refreshDevices((String)getPartNode().getPropertyValues().get("config"));
		savedJson = toJson();

		bindUI();
	}
	
	/**
	 * Opens the name dialog and, on OK, adds a device with an id from createAutomaticId.
	 */
	private void addDevice(){
		GlobalCacheDeviceDialog dialog = new GlobalCacheDeviceDialog(addDeviceButton.getShell());
		
		if(dialog.open() == Window.OK){
			GlobalCacheDevice gcd = new GlobalCacheDevice(globalCacheDevices.createAutomaticId(),dialog.getNameText());
			globalCacheDevices.addGlobalCacheDevice(gcd);
			if(deviceTreeViewer.getTable().getItems().length>0){
				// Table.select does not fire a selection event, so the handler is called directly
				// to select the last row and show its codes.
				deviceTreeViewer.getTable().select(deviceTreeViewer.getTable().getItems().length-1);
				deviceTreeViewSelectionChange();
			}
			dirty.setDirty(true);
		}
	}
	
	/**
	 * Works on whichever device the model marks as selected.
	 */
	private void removeDevice(){
		// Its codes leave the ports too, so that a new code cannot take a freed id that a port still holds.
		if(globalCacheDevices.getCurrentSelected()!=null){
			for(GlobalCacheDeviceFunction function : globalCacheDevices.getCurrentSelected().getGlobalCacheDeviceFunctions()){
				for(GlobalCachePort port : globalCacheDevices.getGlobalCachePorts()){
					port.removeCmd(function.getId());
				}
			}
		}
		globalCacheDevices.removeGlobalCacheDevice(globalCacheDevices.getCurrentSelected());
		dirty.setDirty(true);
	}
	
	private void editPorts(){
		// The dialog gets the code viewer, model and dirty flag, so it can refresh the table and
		// mark the part dirty itself.
		GlobalCacheEditPortsDlg dlg = new  GlobalCacheEditPortsDlg(Display.getCurrent().getActiveShell(),deviceFunctionsTreeViewer,globalCacheDevices,dirty);
		dlg.open();
	}
	
	/**
	 * Builds a code from the dialog fields with the next free id from the model, e.g. id 7, and if
	 * a port was chosen adds 7 to that port's command list.
	 */
	private void addDeviceFunction(String ircode){
		
		GlobalCacheDeviceFunctionDlg dialog = new GlobalCacheDeviceFunctionDlg(addDeviceFunctionButton.getShell(),globalCacheDevices,ircode);
		
		if(dialog.open() == Window.OK){
			GlobalCacheDeviceFunction function = new GlobalCacheDeviceFunction(globalCacheDevices.getNextAvailableId(),dialog.getNameText(),dialog.getGenericCodeText(),dialog.getCodeText()); 
			if(dialog.getPort()!=null){
				dialog.getPort().addCmd(function.getId());
			}
			// The code is attached to the selected device only; the viewer input is reset so the
			// table shows the new row.
			if(globalCacheDevices.getCurrentSelected()!=null){
				globalCacheDevices.getCurrentSelected().addGlobalCacheDeviceFunction(function);
				if(deviceFunctionsTreeViewer!=null){
					deviceFunctionsTreeViewer.setInput(globalCacheDevices.getCurrentSelected());
				}
				dirty.setDirty(true);
			}
		}
	}	
	
	/**
	 * Stores the first selected device, or null for an empty selection, as the model's current
	 * device and points the code table at it.
	 */
	private void deviceTreeViewSelectionChange(){
		IStructuredSelection sel = (IStructuredSelection)deviceTreeViewer.getSelection();
		globalCacheDevices.changeCurrentSelected((GlobalCacheDevice)sel.getFirstElement());
		deviceFunctionsTreeViewer.setInput(globalCacheDevices.getCurrentSelected());
		removeDeviceButton.setEnabled(globalCacheDevices.getCurrentSelected()!=null);
		addDeviceFunctionButton.setEnabled(globalCacheDevices.getCurrentSelected()!=null);
		removeDeviceFunctionButton.setEnabled(globalCacheDevices.getCurrentSelected()!=null);
		// A freshly shown code list has no selected row, so the remove-code button ends disabled
		// whatever the device state.
		removeDeviceFunctionButton.setEnabled(false);
	}
	
	/**
	 * Removes the first selected code from the current device and drops its id from every port, so
	 * no port keeps a command that no longer exists.
	 */
	private void removeDeviceFunction() {
		if(deviceFunctionsTreeViewer!=null){
			IStructuredSelection selection = (IStructuredSelection)deviceFunctionsTreeViewer.getSelection();
			if(selection.getFirstElement() instanceof GlobalCacheDeviceFunction){
				GlobalCacheDeviceFunction function = (GlobalCacheDeviceFunction)selection.getFirstElement();
				if(globalCacheDevices!=null && globalCacheDevices.getCurrentSelected()!=null){
					globalCacheDevices.getCurrentSelected().removeGlobalCacheDeviceFunction(function);
					for(GlobalCachePort port : globalCacheDevices.getGlobalCachePorts()){
						port.removeCmd(function.getId());
					}
					deviceFunctionsTreeViewer.setInput(globalCacheDevices.getCurrentSelected());
					removeDeviceFunctionButton.setEnabled(false);
					dirty.setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Devices are bound first; the code table only gets its providers and columns here, and its
	 * input arrives through selection changes.
	 */
	private void bindUI() {
		bindUIForDevices();
		bindUIForDeviceFunctions();
	}
	
	private void bindUIForDevices() {
		GlobalCacheDeviceContentProvider contentProvider = new GlobalCacheDeviceContentProvider();
		deviceTreeViewer.setContentProvider(contentProvider);
		// Observing id and name on every element the content provider knows lets the labels
		// refresh when either bean property changes.
		IObservableMap idMap = BeanProperties.value("id").observeDetail(
				contentProvider.getKnownElements());
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(
				contentProvider.getKnownElements());
		
		IObservableMap maps[] = { idMap,nameMap};
		GlobalCacheDeviceLabelProvider  labelProvider = new GlobalCacheDeviceLabelProvider(maps);
		
		createDeviceTableColumns(labelProvider);
		
		deviceTreeViewer.setLabelProvider(labelProvider);

		// Binding to the globalCacheDevices list property makes the table follow additions and
		// removals in the model without manual refreshes.
		IObservableList input = BeanProperties.list(GlobalCacheDevices.class, "globalCacheDevices").observe(globalCacheDevices);
		
		deviceTreeViewer.setInput(input);
	}
	
	private void bindUIForDeviceFunctions() {
		GlobalCacheDeviceFunctionsContentProvider contentProvider = new GlobalCacheDeviceFunctionsContentProvider();
		deviceFunctionsTreeViewer.setContentProvider(contentProvider);

		GlobalCacheDeviceFunctionsLabelProvider labelProvider = new GlobalCacheDeviceFunctionsLabelProvider(globalCacheDevices);
		
		createDeviceFunctionsTableColumns(labelProvider);
		
		deviceFunctionsTreeViewer.setLabelProvider(labelProvider);

	}

	private void createDeviceTableColumns(GlobalCacheDeviceLabelProvider labelProvider) {
		TableViewerColumn nameColumn = new TableViewerColumn(deviceTreeViewer,SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);
		nameColumn.setLabelProvider(labelProvider);
		// Only the name column is shown and editable; the id is observed for labels but has no
		// column of its own.
		nameColumn.setEditingSupport(new GlobalCacheDeviceEditingSupport(deviceTreeViewer,dirty));
	}
	
	private void createDeviceFunctionsTableColumns(GlobalCacheDeviceFunctionsLabelProvider labelProvider) {
		TableViewerColumn nameColumn = new TableViewerColumn(deviceFunctionsTreeViewer,SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(120);
		nameColumn.setLabelProvider(labelProvider);
		// The trailing index, 0 to 4 in column order, tells the shared editing support and label
		// provider which field this column handles.
		nameColumn.setEditingSupport(new GlobalCacheDeviceFunctionsEditingSupport(deviceFunctionsTreeViewer,globalCacheDevices,0,dirty));

		TableViewerColumn genericCodeMapColumn = new TableViewerColumn(deviceFunctionsTreeViewer,SWT.NONE);
		genericCodeMapColumn.getColumn().setText(Loc.get("generic_code"));
		genericCodeMapColumn.getColumn().setWidth(100);
		genericCodeMapColumn.setLabelProvider(labelProvider);
		genericCodeMapColumn.setEditingSupport(new GlobalCacheDeviceFunctionsEditingSupport(deviceFunctionsTreeViewer,globalCacheDevices,1,dirty));

		TableViewerColumn portColumn = new TableViewerColumn(deviceFunctionsTreeViewer,SWT.NONE);
		portColumn.getColumn().setText(Loc.get("port"));
		portColumn.getColumn().setWidth(40);
		portColumn.setLabelProvider(labelProvider);
		portColumn.setEditingSupport(new GlobalCacheDeviceFunctionsEditingSupport(deviceFunctionsTreeViewer,globalCacheDevices,2,dirty));
		
		
		TableViewerColumn codeMapColumn = new TableViewerColumn(deviceFunctionsTreeViewer,SWT.NONE);
		codeMapColumn.getColumn().setText(Loc.get("code"));
		codeMapColumn.getColumn().setWidth(100);
		codeMapColumn.setLabelProvider(labelProvider);
		codeMapColumn.setEditingSupport(new GlobalCacheDeviceFunctionsEditingSupport(deviceFunctionsTreeViewer,globalCacheDevices,3,dirty));
		
		
		TableViewerColumn code2MapColumn = new TableViewerColumn(deviceFunctionsTreeViewer,SWT.NONE);
		code2MapColumn.getColumn().setText(Loc.get("code2"));
		code2MapColumn.getColumn().setWidth(100);
		code2MapColumn.setLabelProvider(labelProvider);
		code2MapColumn.setEditingSupport(new GlobalCacheDeviceFunctionsEditingSupport(deviceFunctionsTreeViewer,globalCacheDevices,4,dirty));


	}
	
	
	@Persist
	public void save(MDirtyable dirty) {
		if(!ipAddressText.getText().equals(getPartNode().getPropertyValues().get("ipaddress"))){
			foxService.sendUpdateProperty("ipaddress", ipAddressText.getText(), getPartNode().getId());
		}
		String json = toJson();
		if(json!=null){
			// Set before sending, so the config notification that follows is recognized as this
			// save's own and skipped.
			onSave = true;
			savedJson = json;
			foxService.sendUpdateProperty("config", json, getPartNode().getId());
		} 
		dirty.setDirty(false);
	}
	
	/**
	 * Builds the config JSON from the model, or returns null on an IOException. For device 1 named
	 * TV with code 3 named Power, generic code -1 and code abc, plus port 2 named p holding
	 * commands 3 and 5, the result is
	 * {"devices":[{"id":1,"name":"TV","codes":[{"id":3,"name":"Power","code":"abc"}]}],"ports":[{"id":2,"port":"p","cmds":"3,5"}]}.
	 */
	private String toJson(){
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			
			jg.writeStartObject(); //start main object
			{
				jg.writeFieldName("devices");
				jg.writeStartArray();//start deviceList
				{
					for(GlobalCacheDevice device : globalCacheDevices.getGlobalCacheDevices()){
						jg.writeStartObject(); //start device
						{
							jg.writeNumberField("id", device.getId());
							jg.writeStringField("name", device.getName());
							jg.writeFieldName("codes");
							jg.writeStartArray();
							for(GlobalCacheDeviceFunction function : device.getGlobalCacheDeviceFunctions()){
								jg.writeStartObject(); //start ircode
								{
									jg.writeNumberField("id", function.getId());
									jg.writeStringField("name", function.getName());
									// Negative generic codes mean none, so the rem field is left
									// out for them; code2 is likewise omitted when null or empty.
									if(function.getGenericCode()> -1){
										jg.writeNumberField("rem", function.getGenericCode());
									}
									jg.writeStringField("code", function.getCode());
									if(function.getCode2() != null && !function.getCode2().isEmpty())
										jg.writeStringField("code2", function.getCode2());
								}
								jg.writeEndObject();
							}
							jg.writeEndArray();
						}
						jg.writeEndObject();
					}
				} 
				jg.writeEndArray();
				jg.writeFieldName("ports");
				jg.writeStartArray();//start ports
				{
					for(GlobalCachePort port : globalCacheDevices.getGlobalCachePorts()){
						jg.writeStartObject();  //start port
						{
							jg.writeNumberField("id",port.getId());
							jg.writeStringField("port",port.getPort());
							// Port commands are stored as one comma-separated string, not a JSON
							// array.
							jg.writeStringField("cmds",getCmdsAsString(port));
						}
						jg.writeEndObject();
					}
				}
				jg.writeEndArray();
			}
			jg.writeEndObject();    
			// Closing the generator flushes its buffered output into the StringWriter; reading the
			// writer before this could return partial JSON.
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The counter only marks the first element, so a comma precedes every later one: commands [3,
	 * 5, 9] give "3,5,9", and an empty list gives "".
	 */
	private String getCmdsAsString(GlobalCachePort port){
		String cmdString = "";
		int id=0;
		for(Integer cmdInt : port.getCmds()){
			if(id!=0){
				cmdString+=",";
			}
			cmdString +=cmdInt+"";
			id++;
		}
		return cmdString;
	}

 
	@Inject @Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String datas) {
		String[] datasArray =datas.split(";");
		if(getPartNode().getId().equals(datasArray[0])){
			if("config".equals(datasArray[1])){
				if(onSave){
					onSave = false;
				} else {
					globalCacheDevices.refreshDevices((String)getPartNode().getPropertyValues().get("config"));
					savedJson = toJson();
					// The bound table swaps in the new devices without a selection event, so the
					// handler is called directly to drop the old device and its codes.
					deviceTreeViewSelectionChange();
				}
			} else if("ipaddress".equals(datasArray[1])){
				// The field is refilled from the stored property, which also fires the modify
				// listener and recomputes the dirty flag.
				ipAddressText.setText(getPartNode().getPropertyValues().get("ipaddress")==null?"":getPartNode().getPropertyValues().get("ipaddress")+"");
			}
		}
	}
	
	
	@Inject @Optional
	private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		if(event.getNode().getId().equals(getPartNode().getId())){
			if("ircode".equals(event.getKey())){
				String ircode = (String)event.getValues().get("#");
				if(ircode!=null){
					System.out.println("IRCode received:"+ircode);
					GlobalCacheDevice d = globalCacheDevices.getCurrentSelected();
					if(d==null){
						// A received code needs a device to attach to, so without a selection the
						// user is told instead and the code is not kept.
						MessageDialog.openInformation(null, "IR cmd received", "Please select a Device first!");
					} else {
						// Opens the add-code dialog prefilled with the received code; nothing is
						// added unless the user confirms.
						addDeviceFunction(ircode);
					}
				}
			}
		}
	}
	
	@Override
	@PreDestroy
	public void dispose() {
	}

	@Override
	public void setFocus() {
		// An empty or blank IP field gets focus first, since the address is entered before
		// devices; otherwise the device table takes focus.
		if(ipAddressText.getText().trim().equals("")){
			ipAddressText.setFocus();
		} else {
			this.deviceTreeViewer.getTable().setFocus();
		}
	}
}
