/*
 * Shows a dialog that lists the controllers returned by a ControllerScanner in a three-column
 * table (name, IP, MAC) and lets the user pick one. createDialogArea builds the table and starts
 * scanDevices. scanDevices fetches the list on a worker thread and hands it to the UI thread,
 * which fills the table, collapses the busy bar and reports the count. Row selection is mirrored
 * into the selected field and enables the Config and Select buttons. Select or a double-click
 * writes the controller's current IP into the LoginPart and closes the dialog; Config opens a
 * settings dialog and rescans unless it was cancelled.
 */
package com.cydalia.foxcfgr.search.fox;

import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SearchFoxControllersDlg extends MyDialog {
	/**
	 * One scanner instance serves the scans here and is also handed to the settings dialog opened
	 * from Config.
	 */
	private ControllerScanner cs = new ControllerScanner();
	private Table table;
	private TableViewer tableViewer;
	/**
	 * Row chosen in the table, or null when nothing is selected; the selection listener keeps it
	 * current and the Config handler reads it.
	 */
	private ControllerData selected = null;
	private Button configButton;
	private Button selectButton;
	private Label searchLabel;
	private ProgressBar searchBar;
	/**
	 * Receives the chosen controller's IP; may be null, in which case selecting only closes the
	 * dialog.
	 */
	private LoginPart loginPart;
	
	public SearchFoxControllersDlg(Shell parentShell, LoginPart loginPart) {
		super(parentShell, Loc.get("controls_search_controllers"), "searchDevices", new Point(500, 500), true, true, true);
		this.loginPart = loginPart;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: the label and progress bar share the first row, and the table below spans
		// both.
		container.setLayout(new GridLayout(2, false));

		searchLabel = new Label(container, SWT.NONE);
		searchLabel.setText(Loc.get("controls_search_controllers"));

		// INDETERMINATE makes the bar show activity only; no progress value is ever set on it.
		searchBar = new ProgressBar(container, SWT.SMOOTH | SWT.BORDER | SWT.HORIZONTAL | SWT.INDETERMINATE);
		searchBar.setToolTipText(Loc.get("controls_search_controllers"));
		searchBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Composite tableComposite = new Composite(container, SWT.NONE);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableComposite.setLayout(tableColumnLayout);
		GridData tableCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableComposite.setLayoutData(tableCompositeGridData);

		tableViewer = new TableViewer(tableComposite, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDevice = tableViewerColumn.getColumn();
		// Widths are managed by the TableColumnLayout on tableComposite: 155 pixels to start,
		// resizable, with trim added. The order in which the columns are created fixes indexes 0,
		// 1 and 2, which TableLabelProvider switches on.
		tableColumnLayout.setColumnData(tblclmnDevice, new ColumnPixelData(155, true, true));
		tblclmnDevice.setText(Loc.get("device"));

		TableViewerColumn tableViewerColumnIP = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnIp = tableViewerColumnIP.getColumn();
		tableColumnLayout.setColumnData(tblclmnIp, new ColumnPixelData(100, true, true));
		tblclmnIp.setText(Loc.get("ip_address"));

		TableViewerColumn tableViewerColumnMac = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnMac = tableViewerColumnMac.getColumn();
		tableColumnLayout.setColumnData(tblclmnMac, new ColumnPixelData(100, true, true));
		tblclmnMac.setText(Loc.get("mac_address"));

		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ContentProvider());

		UIUtils.autoResizeColumns(table, tblclmnMac, tblclmnIp, tblclmnDevice);
		
		// Fires on every selection change, including a cleared one. The buttons it toggles are
		// created in createButtonsForButtonBar, which JFace runs after createDialogArea, so they
		// exist before any row can be selected.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		        if (sel != null && sel.getFirstElement() != null) {
		            selected = (ControllerData)sel.getFirstElement();
		            configButton.setEnabled(true);
		            selectButton.setEnabled(true);
		        } else {
		            selected = null;
		            configButton.setEnabled(false);
		            selectButton.setEnabled(false);
		        }
		    }
        });
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				selectController();
			}
		});
		// Display.getCurrent() is the UI thread's display, because createDialogArea runs on that
		// thread.
		scanDevices(Display.getCurrent());
		return container;
	}

	/**
	 * Runs cs.getDevices() on a new thread so the UI thread is not held while it runs. syncExec
	 * then applies the result on the display's UI thread, where SWT widgets may be touched. Each
	 * call starts its own thread; the Config handler calls this again after a settings change.
	 */
	public void scanDevices(final Display display) {
		Thread thread = new Thread() {
			@Override
			public void run() {
	    		final List<ControllerData> controllerDatas = cs.getDevices();
	    		display.syncExec(new Runnable() {
					@Override
					public void run() {
						// The dialog may have closed while the scan ran, and touching disposed
						// widgets throws SWTException, so the result is dropped.
						if (table.isDisposed()) {
							return;
						}
						tableViewer.setInput(controllerDatas);
						// collapse the progress bar once the scan is done
						GridData gd = (GridData)searchBar.getLayoutData();
						gd.widthHint = 0;
						gd.heightHint = 0;
						// Message by count: 0 gives no_controller_found, 1 gives
						// one_controller_found, and for example 3 gives controllers_found with 3
						// passed as the argument.
						if(controllerDatas.size() == 0){
							searchLabel.setText(Loc.get("no_controller_found"));
						} else if (controllerDatas.size() == 1){
							searchLabel.setText(Loc.get("one_controller_found"));
						} else {
							searchLabel.setText(Loc.get("controllers_found", controllerDatas.size()));
						}
						// New layout hints take effect only when the parent lays out again, so
						// this call is what actually shrinks the bar.
						searchBar.getParent().layout();
					}	    			
	    		});				
			}
		};
		thread.start();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		configButton = createButton(parent, FREE_DIALOG_BUTTON_ID_1, Loc.get("config"), false);
		configButton.setEnabled(false);
		configButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(selected != null){					
					ControllerSettingsDlg dlg = new ControllerSettingsDlg(getParentShell(), selected, cs);
					int ret = dlg.open();
					// Any result other than CANCEL triggers a fresh fetch of the controller list.
					if(ret != Window.CANCEL){
						scanDevices(Display.getCurrent());
					}
				}
				super.widgetSelected(e);
			}
		});

		// Passing true makes Select the default button, so Enter triggers it once it is enabled.
		selectButton = createButton(parent, FREE_DIALOG_BUTTON_ID_2, Loc.get("select"), true);
		selectButton.setEnabled(false);
		selectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectController();
				super.widgetSelected(e);
			}
		});
	}
	
	/**
	 * Reads the viewer's selection directly rather than the selected field. When there is both a
	 * controller and a loginPart, it copies the controller's getCurIp value (not the getIp1 shown
	 * in the table) into the login host field, then closes the dialog.
	 */
	private void selectController() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        if (sel != null) {
            selected = (ControllerData)sel.getFirstElement();
            if(selected != null && loginPart != null){
            	loginPart.setHostText(selected.getCurIp());
            }
            close();
        } else {
            selected = null;
        }
	}

	/**
	 * Maps a ControllerData row to the columns by index; indexes above 2 get an empty string, and
	 * no column has an image.
	 */
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			ControllerData ctrlData = (ControllerData) element;
			if (columnIndex == 0) {
				return ctrlData.getName();
			}

			if (columnIndex == 1) {
				return ctrlData.getIp1();
			}

			if (columnIndex == 2) {
				return ctrlData.getMacHex();
			}
			return "";
		}

	}

	/**
	 * The input must be a List of ControllerData; a null input yields an empty table.
	 */
	private static class ContentProvider implements IStructuredContentProvider {

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getElements(Object inputElement) {
			List<ControllerData> devices = (List<ControllerData>)inputElement;
			if (devices != null) {
				return devices.toArray();
			}
			return new Object[0];
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
