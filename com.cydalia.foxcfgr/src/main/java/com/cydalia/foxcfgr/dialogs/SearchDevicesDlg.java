/*
 * Shows the results of a device search in a two-column table and lets the user add one found
 * device to the configuration. The dialog opens with an indeterminate progress bar. A caller later
 * passes the found DeviceData list to setDevices, which fills the table through ContentProvider
 * and TableLabelProvider, sets the status label and shrinks the bar away. Selecting a row stores
 * it in selected and enables the create button only when that device has a description id;
 * pressing the button sends an add-node request built from the row and closes the dialog.
 * setDevices needs createDialogArea to have run first, because it uses the label, viewer and bar
 * built there.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.DeviceData;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialogbox for Searching for new devices.
 * 
 */
public class SearchDevicesDlg extends MyDialog {

	/**
	 * Used both to look up icons for description ids and to send the add-node request.
	 */
	private FoxService foxService;
	private Table table;
	private TableViewer tableViewer;
	private Label searchLabel;

	/**
	 * Row chosen in the table, or null when nothing is selected; the create button's listener
	 * reads it.
	 */
	private DeviceData selected = null;
	private Button createButton;
	private ProgressBar progressBar;

	/**
	 * Create a new dialog.
	 * 
	 * @param parentShell
	 * @param foxService
	 */
	public SearchDevicesDlg(Shell parentShell, FoxService foxService) {
		// The title and an initial size of 700x500 are passed to MyDialog.
		super(parentShell, Loc.get("search_devices"), "searchDevices", new Point(
				700, 500), true, true, true);
		this.foxService = foxService;

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		// Spans two columns and takes all free space, so the inner two-column grid fills the
		// dialog, with the label and bar in its first row and the table below.
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,
				1));
		container.setLayout(new GridLayout(2, false));	
		
		// add label
		searchLabel = new Label(container, SWT.NONE);
		searchLabel.setText(Loc.get("search_devices"));

		// progressbar
		progressBar = new ProgressBar(container, SWT.BORDER | SWT.HORIZONTAL
				| SWT.INDETERMINATE | SWT.SMOOTH);
		progressBar.setToolTipText(Loc.get("controls_search_controllers"));
		// setDevices later sets this GridData's hints to zero, so the bar gets no room once
		// results arrive.
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Composite composite = new Composite(container, SWT.NONE);
		// Spans both columns so the table sits on its own row below the label and the progress
		// bar.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,
				1));
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// TableColumnLayout sizes the columns from the ColumnPixelData set below, and it needs the
		// table to be the only child of this composite.
		composite.setLayout(tableColumnLayout);

		tableViewer = new TableViewer(composite, SWT.BORDER
				| SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableViewerColumn deviceViewerColumn = new TableViewerColumn(tableViewer,
				SWT.NONE);
		TableColumn tblclmnDevice = deviceViewerColumn.getColumn();		
		// Device column is 200 px wide and the details column below is 400 px; both can be
		// resized.
		tableColumnLayout.setColumnData(tblclmnDevice, new ColumnPixelData(200,
				true, true));
		tblclmnDevice.setText(Loc.get("device"));

		TableViewerColumn detailsViewerColumn = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn tblclmnDetails = detailsViewerColumn.getColumn();
		tableColumnLayout.setColumnData(tblclmnDetails, new ColumnPixelData(
				400, true, true));
		tblclmnDetails.setText(Loc.get("details"));

		// Column 0 shows the name and icon, and column 1 shows the properties and data.
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ContentProvider());

		// auto resize columns
		UIUtils.autoResizeColumns(table, tblclmnDetails, tblclmnDevice);

		tableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection sel = (IStructuredSelection) event
								.getSelection();
						System.out.println("sel:" + sel);
						// An empty selection clears selected and disables the button, so create
						// never acts on a stale row.
						if (sel != null && !sel.isEmpty()) {
							selected = (DeviceData) sel.getFirstElement();							
							// Only devices whose description id is known can be created, because
							// sendAddNode is given that id.
							if (selected.getDescId() != null) {
								createButton.setEnabled(true);
							} else {
								createButton.setEnabled(false);
							}
						} else {
							selected = null;							
							createButton.setEnabled(false);
						}
					}

				});

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close uses the cancel id and is the default button.
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CLOSE_LABEL, true);
		// Starts disabled; the table selection listener turns it on.
		createButton = createButton(parent, 901, Loc.get("create_device"),
				false);
		createButton.setEnabled(false);
		createButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// selected is non-null here, because the button is enabled only while a row with a
				// description id is selected; the request takes that id, "root", the row's name,
				// an empty string and the row's properties.
				foxService.sendAddNode(selected.getDescId(), "root",
						selected.getName(), "", selected.getProperties());
				close();
				super.widgetSelected(e);
			}
		});
	}

	/**
	 * Inner, non-static class because it reads foxService to resolve description icons.
	 */
	private class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/*
		 * (non-Javadoc)
		 * 
		 * @copydoc
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java
		 * .lang.Object, int)
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			DeviceData devData = (DeviceData) element;
			// if after decoding descID exists:
			
			if (devData.getDescId() != null && columnIndex == 0) {
				FoxNodeDesc nd = foxService.getFoxNodeDescById(devData
						.getDescId());
				if (nd != null) {
					return nd.getIcon();
				} else {
					return null;
				}
			} else { 
				return null;
			}			
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @copydoc
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java
		 * .lang.Object, int)
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			DeviceData devData = (DeviceData) element;
			if (columnIndex == 0) {
				return devData.getName();
			} else {
				// Details text joins properties P and data D as "P, Data=D". A null or empty part
				// is left out, so data alone gives "Data=D" and neither part gives "".
				StringBuffer sb = new StringBuffer();
				// Records that properties were written, so the separator appears only when both
				// parts are present.
				boolean insertC = false;
				if (devData.getProperties() != null
						&& !devData.getProperties().isEmpty()) {
					sb.append(devData.getProperties().toString());
					insertC = true;
				}
				if (devData.getData() != null && !devData.getData().isEmpty()) {
					if (insertC) {
						sb.append(", ");
					}
					sb.append("Data=");
					sb.append(devData.getData().toString());
				}
				return sb.toString();
			}
		}
	}

	/**
	 * Static because it needs no dialog state; the input must be a List of DeviceData or null.
	 */
	private static class ContentProvider implements IStructuredContentProvider {

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getElements(Object inputElement) {
			List<DeviceData> devices = (List<DeviceData>) inputElement;
			if (devices != null) {
				return devices.toArray();
			} else {
				// A null input shows an empty table instead of failing.
				return new Object[0];
			}
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Set devices to be displayed in the list.
	 * 
	 * @param devices
	 */
	public void setDevices(List<DeviceData> devices) {
		// devices must not be null. A size of 0, 1 or more picks one of three message keys, and
		// for more than one the count is passed to Loc.
		if (devices.size() == 0) {
			searchLabel.setText(Loc.get("no_device_found"));
		} else if (devices.size()==1){
			searchLabel.setText(Loc.get("one_device_found"));
		} else {
			searchLabel.setText(Loc.get("devices_found",devices.size()));
		}
		// Replaces the whole table content; ContentProvider turns the list into an array.
		tableViewer.setInput(devices);
		// change the progressbars layout
		GridData gd = (GridData)progressBar.getLayoutData();
		// Zero hints make the grid give the bar no size, which hides it without disposing it.
		gd.widthHint=0;
		gd.heightHint=0;
		// These texts replace the ones set above, so the controller messages are the ones left on
		// the label.
		if (devices.size() == 0) {
			searchLabel.setText(Loc.get("no_controller_found"));
		} else if (devices.size()==1){
			searchLabel.setText(Loc.get("one_controller_found"));
		} else {
			searchLabel.setText(Loc.get("controllers_found",devices.size()));
		}

		// layout, to fill up the layout.
		progressBar.getParent().layout();
	}

}
