/*
 * Editor for a DMX gateway node. It shows the gateway's IP address in a text field and its DMX
 * devices in a table, with buttons, keys, a context menu and drag-and-drop for sorting, adding,
 * deleting, renaming, revealing and connecting devices. Every change is sent as a request through
 * foxService, and the local model is not edited directly. The event-topic handlers refresh the
 * DMXDevices list and the table when the service reports a change. All other methods read the
 * gateway through dmxDevices and the widgets, so they depend on createControls having run first.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.dmx.DMXDevice;
import com.cydalia.foxcfgr.editors.dmx.DMXDevices;
import com.cydalia.foxcfgr.editors.dmx.DMXEditingSupport;
import com.cydalia.foxcfgr.editors.dmx.DMXGatewayTableContentProvider;
import com.cydalia.foxcfgr.editors.dmx.DMXGatewayTableLabelProvider;
import com.cydalia.foxcfgr.editors.enocean.DeleteNodeDialog;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.Iterator;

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
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DMXGatewayEditorPart extends AbstractEditor {
	private TableViewer tableViewer;
	private Text gatewayIPText;
	/**
	 * Created in createControls from the part's node; it holds the gateway node and the bean list
	 * the table observes.
	 */
	private DMXDevices dmxDevices;
	
	@PostConstruct
	public void createControls(final Composite parent, final MPart part) {
		setMPart(part);
		// Built before any widget because the IP field takes its initial text from the gateway
		// node held here.
		dmxDevices = new DMXDevices(foxService, getPartNode());
		
  	    GridData gridData;
  	    
 	    //-- Layout
		parent.setLayout(new GridLayout(2, true));

		//-- Gateway options: IP address and DMX device list
		Composite gatewayOptionsComposite = new Composite(parent , SWT.NONE);
		gatewayOptionsComposite.setLayoutData(new GridData(SWT.FILL , SWT.FILL , true, true));
		gatewayOptionsComposite.setLayout(new GridLayout(3 , false));

		Label lblIPAddress = new Label(gatewayOptionsComposite , SWT.NONE);
		lblIPAddress.setText(Loc.get("ip_address") + " : ");
		lblIPAddress.setLayoutData(new GridData (SWT.BEGINNING , GridData.CENTER , false , false ));
		
		gatewayIPText = new Text(gatewayOptionsComposite, SWT.BORDER);
		gridData = new GridData (SWT.FILL , SWT.BEGINNING , true, false );
		gridData.horizontalSpan = 2;
		gatewayIPText.setLayoutData(gridData);
		Object ipAdress = dmxDevices.getDMXNode().getPropertyValues().get("ipaddress");
		// A missing ipaddress property shows as an empty field, and any other value shows through
		// string concatenation.
		String ip = ipAdress == null ? "" : ipAdress + "";
		gatewayIPText.setText(ip);
		gatewayIPText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Dirty follows whether the text differs from the stored property, so typing the
				// stored value back clears dirty again.
				if (gatewayIPText.getText().equals(dmxDevices.getDMXNode().getPropertyValues().get("ipaddress")))
					dirty.setDirty(false);
				else
					dirty.setDirty(true);
			}
		});
		Composite buttonsComposite = new Composite(gatewayOptionsComposite, SWT.NONE);
		gridData = new GridData (SWT.FILL , SWT.FILL , true, false );
		gridData.horizontalSpan = 2;
		buttonsComposite.setLayoutData(gridData);
		buttonsComposite.setLayout(new GridLayout(4,false));
		
		Label dmxDevicesLabel = new Label( buttonsComposite , SWT.NONE );
		dmxDevicesLabel.setText(Loc.get("dmx_devices") + " : ");
		dmxDevicesLabel.setLayoutData(new GridData (SWT.BEGINNING , SWT.BEGINNING , true , false ));

		ImageButton sortDMXDevicesButton = new ImageButton(buttonsComposite , "Sort" , Loc.get("sort"));
		sortDMXDevicesButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				dmxDevices.sortDevices();
				// The viewer is refreshed explicitly after sorting so the table shows the new
				// order.
				tableViewer.refresh();
				super.mouseDown(e);
			}
		});
		ImageButton removeDMXDeviceButton = new ImageButton(buttonsComposite , "Delete" , Loc.get("delete"));
		removeDMXDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelected();
				super.mouseDown(e);
			}
		});
		// Stays disabled until the selection listener sees at least one selected row.
		removeDMXDeviceButton.setEnabled(false);
		ImageButton addDMXDeviceButton = new ImageButton(buttonsComposite , "cmd_Add" , Loc.get("add"));
		addDMXDeviceButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});

		// MULTI allows several rows to be selected, and deleteSelected processes every selected
		// row.
		tableViewer = new TableViewer(gatewayOptionsComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		tableViewer.getTable().setLayoutData(gridData);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
				if (sel.getFirstElement() != null) 
					removeDMXDeviceButton.setEnabled(true);
				else
					removeDMXDeviceButton.setEnabled(false);
			}
		});
		// Pressing the key handled by this listener runs the same deletion as the Delete button.
		removeDMXDeviceButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				deleteSelected();
			}
		});
		addDMXDeviceButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_ADD){
			@Override
			public void keyPressed() {
			    add();
			}
		});
		// The device list is loaded before bindUI so the viewer's first input already holds the
		// current devices.
		dmxDevices.refreshDevices();
		bindUI();
		
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};  
		// Dropped text is read as node ids separated by semicolons. For example, "a;b" looks up a
		// and b, and each node that exists and passes isDmxDevice gets a value-to-value connection
		// to the gateway. validateDrop accepts everything and performDrop does nothing, so all the
		// work happens in drop after super.drop.
		tableViewer.addDropSupport(DND.DROP_COPY|DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tableViewer) {
			
			@Override
		    public void drop(DropTargetEvent event)
		    {  
		        super.drop(event);
		        
		        FoxNode node = null;
		        if(event.data instanceof String)
		        {
		            String droppedData = (String)event.data;  
		            String[] split = droppedData.split(";");
		            if (split != null) {
		            	for (String nId : split) {
		            		node = foxService.getFoxNodeById(nId);
		                    if (node != null && isDmxDevice(node.getDescId())) {
								foxService.sendAddConnection(node.getId(), "value", dmxDevices.getDMXNode().getId(), "value");
		                    }
		            	}
					}
		        }
		    }  
			
			@Override
			public boolean validateDrop(Object target, int operation,
					TransferData transferType) {
				return true;
			}
			
			@Override
			public boolean performDrop(Object data) {
				return true;
			}
		});
		/* ****************************************
		 * Settings area
		 ******************************************/
		Composite settingsComposite = new Composite(parent, SWT.BORDER);
		settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		/* **********************
		 * Context menu of the device table
		 ***********************/
		UIUtils.createMenu(tableViewer, getRenameAction(), getJumpAction());
		// Double-clicking a row reveals that device's node, the same as the Jump menu action.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});

	    // F2 in the table renames the first selected device.
	    new KeyListener(tableViewer, true, SWT.F2) {
				
			@Override
			public void keyPressed() {
				rename();
			}
		};
	}
	
	/**
	 * Requests a new fox.dmx.device node named "DMX Device". The gateway id goes in as the second
	 * argument and again with the two "value" names at the end. The table is not touched here and
	 * changes only when a later event leads to refreshDevices.
	 */
	private void add() {
		foxService.sendAddNode("fox.dmx.device", dmxDevices.getDMXNode().getId(), "DMX Device", "", null,null,null,null,dmxDevices.getDMXNode().getId(),"value","value");
	}
	
	/**
	 * For each selected DMXDevice, the connection is deleted first in every case, and then a
	 * dialog asks whether the device node should be deleted too. Cancelling keeps the node, but
	 * its connection is already gone. Elements that are not DMXDevice are skipped, and an empty
	 * selection does nothing.
	 */
	private void deleteSelected() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		for (Object object : selection.toArray()) {
			if (object instanceof DMXDevice) {
				DMXDevice con = (DMXDevice)object;
				foxService.sendDeleteConnections(con.getFoxConnection());
				
				DeleteNodeDialog deleteNodeDialog = new DeleteNodeDialog(Display.getCurrent().getActiveShell(), con.getDeviceNode());
				if (deleteNodeDialog.open() == IDialogConstants.OK_ID) {
					foxService.sendDeleteNode(con.getDeviceNode().getId());
				}
			}
		}
	}

  	/**
  	 * Only the first selected device is renamed, even when several are selected. The name and
  	 * description from the dialog are sent to the service.
  	 */
  	private void rename() {
  		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
  		if (selection != null && selection.getFirstElement() instanceof DMXDevice) {
  			DMXDevice dev = (DMXDevice)selection.getFirstElement();
			RenameDlg dlg = new RenameDlg(Display.getCurrent().getActiveShell(), dev.getDeviceNode());
			if (dlg.open() == IDialogConstants.OK_ID)
				foxService.sendRenameNode(dev.getDeviceNode().getId(), dlg.getName() , dlg.getDesc());
  		}
  	}
  	
  	/**
  	 * Reveals the first selected device's node in the tree, and does nothing if that element is
  	 * not a DMXDevice.
  	 */
  	private void jump() {
  		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
  		if (thisSelection != null) {
  			Object sel = thisSelection.getFirstElement();
  			if (sel instanceof DMXDevice) {
  				DMXDevice dmxCon = (DMXDevice)sel;
  				foxService.revealFoxNodeInTree(dmxCon.getDeviceNode().getId());
  			}
  		}
  	}

  	private Action getRenameAction() {
  		Action renameAction = new Action() {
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
  	
  	private Action getJumpAction() {
  		Action jumpAction = new Action() {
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
  	
	@Override
	@PreDestroy
	public void dispose() {
	}
	
	/**
	 * The IP address is sent only when it differs from the stored value, but dirty is cleared
	 * either way.
	 */
	@Persist
	public void save(final MDirtyable dirty) {
		if (!gatewayIPText.getText().equals(dmxDevices.getDMXNode().getPropertyValues().get("ipaddress")))
			foxService.sendUpdateProperty("ipaddress", gatewayIPText.getText(), dmxDevices.getDMXNode().getId());
		dirty.setDirty(false);
	}

	@Inject
	@Optional
	private void getNotified(@UIEventTopic("connChanged") FoxNode node) {
		// connChanged events for other nodes are ignored, and only a change on this gateway
		// reloads the device list.
		if (node != null && node.getId().equals(dmxDevices.getDMXNode().getId())) {
			dmxDevices.refreshDevices();
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedRenamed(@UIEventTopic("nodeRenamed") FoxNode node) {
		// Refreshes on every rename without checking the id, because a renamed device's name
		// appears in the table.
		dmxDevices.refreshDevices();
	}
	
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
		// For another node, only the matching device row is refreshed, and the loop stops at the
		// first match. For the gateway itself, the IP text is reloaded. That setText fires the
		// modify listener, which compares the text with the stored value again.
		if (node != null) {
			if (!node.getId().equals(dmxDevices.getDMXNode().getId())) {
				Iterator iterator = dmxDevices.getDmxDevices().iterator();
				while (iterator.hasNext()) {
					DMXDevice device = (DMXDevice) iterator.next();
					if (device.getDeviceNode().getId().equals(node.getId())) {
						tableViewer.refresh(device);
						return;
					}
				}
			}
			else {
				Object ipAdress = dmxDevices.getDMXNode().getPropertyValues().get("ipaddress");
				gatewayIPText.setText(ipAdress == null ? "" : ipAdress + "");
			}
		}
	}

	/**
	 * Wires the content provider, the label provider and the columns to the viewer, and sets the
	 * observed device list as input.
	 */
	private void bindUI() {
		DMXGatewayTableContentProvider contentProvider = new DMXGatewayTableContentProvider();
		tableViewer.setContentProvider(contentProvider);

		// With an empty map array the label provider observes no device properties, so rows update
		// only through explicit refresh calls.
		IObservableMap[] maps = new IObservableMap[0];
		DMXGatewayTableLabelProvider labelProvider = new DMXGatewayTableLabelProvider(maps, foxService);
		createTableColumns(labelProvider);
		tableViewer.setLabelProvider(labelProvider);

		// observe the list of DMX devices
		IObservableList input = BeanProperties.list(DMXDevices.class,
				"dmxDevices").observe(dmxDevices);
		tableViewer.setInput(input);

	}

	/**
	 * Both columns share one label provider, and only the address column can be edited, through
	 * DMXEditingSupport.
	 */
	private void createTableColumns(final DMXGatewayTableLabelProvider labelProvider) {

		// Column for the DMX device name

		TableViewerColumn nameColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);
		nameColumn.setLabelProvider(labelProvider);

		TableViewerColumn addressColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		addressColumn.getColumn().setText(Loc.get("address"));
		addressColumn.getColumn().setWidth(50);
		addressColumn.setLabelProvider(labelProvider);
		addressColumn.setEditingSupport(new DMXEditingSupport(foxService, tableViewer));

	}
	
	@Override
	public void setFocus() {
		// An empty or whitespace-only IP address puts focus on the IP field; otherwise the table
		// gets focus.
		if (gatewayIPText.getText().trim().equals("")) {
			gatewayIPText.setFocus();
		}
		else {
			tableViewer.getTable().setFocus();
		}
	}
	
	/**
	 * Returns false for the gateway's own descriptor and for null. Any other id containing ".dmx."
	 * counts as a device: "fox.dmx.device" gives true and "fox.dmx.artnetgw" gives false.
	 */
	public static boolean isDmxDevice(final String id) {
		if ("fox.dmx.artnetgw".equals(id)) {
			return false;
		}
		else if (id != null && id.contains(".dmx.")) {
			return true;
		}
		return false;
	}
}
