/*
 * Shows the watch definitions of a DatabaseConfigStruct in a four-column table and turns add, edit
 * and delete actions into commands sent to one node through FoxService. The buttons never change
 * dbcs or the table directly. The list changes only when setWatchDefinitions supplies a new struct
 * and resets the viewer input. Table selection decides whether edit and delete are enabled, and
 * add and edit both open AddEditWatchDefDlg with the names from getAlreadyExistNames.
 */
package com.cydalia.foxcfgr.editors.database;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class WatchDefDlg extends MyDialog {
	private TableViewer tableViewer;
	private DatabaseConfigStruct dbcs;
	private FoxService foxService;
	private FoxNode node;
	
	public WatchDefDlg(Shell parentShell, FoxService foxService, DatabaseConfigStruct dbcs, FoxNode node) {
		super(parentShell, Loc.get("edit_watch_definitions"), "watch_def", new Point(500, 400), true, true, false);
		this.dbcs = dbcs;
		this.foxService = foxService;
		this.node = node;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Four columns: the label and three buttons share the first row, and the table below spans
		// all four.
		container.setLayout(new GridLayout(4, false));
		
		Label watchDefinitionsLabel = new Label(container, SWT.NONE);
		watchDefinitionsLabel.setText(Loc.get("watch_definitions") + " : ");
		
		// The label takes the spare horizontal space, which pushes the three buttons to the right
		// edge.
		watchDefinitionsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		final ImageButton deleteButton = new ImageButton(container, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (sel.getFirstElement() != null) {
					// Acts on every selected watch definition and sends one delwatchdef command
					// per item, with its id as the argument. It fires on mouse down with no
					// confirmation and leaves the table as it is.
					for (Object selObject : sel.toArray()) {
						if (selObject instanceof DBWatchDef) {
							DBWatchDef deleteWatchDef = (DBWatchDef) selObject;
							foxService.sendCmd(new String[] { node.getId() }, "delwatchdef", deleteWatchDef.getId() + "");
						}
					}
				}
			}
		});
		// Starts disabled because nothing is selected yet; the selection listener below turns it
		// on and off.
		deleteButton.setEnabled(false);
		
		final ImageButton editButton = new ImageButton(container, "Edit", Loc.get("edit"));
		editButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (sel.getFirstElement() != null) {
					// Only the first selected element is edited, even when several rows are
					// selected.
					if (sel.getFirstElement() instanceof DBWatchDef) {
						// The list of existing names includes the edited definition's own name.
						AddEditWatchDefDlg dlg = new AddEditWatchDefDlg(editButton.getShell(), (DBWatchDef) sel.getFirstElement(), getAlreadyExistNames());
						if (dlg.open() == Dialog.OK) {
							DBWatchDef editWatchDef = dlg.getDBWatchDef();
							Map<String, String> subValues = new HashMap<String, String>();
							subValues.put("name", editWatchDef.getName());
							subValues.put("minval", editWatchDef.getLowerLimit() + "");
							subValues.put("maxval", editWatchDef.getUpperLimit() + "");
							subValues.put("maxint", editWatchDef.getMaxIntervalSec() + "");
							// Uses the same command as add, but passes the definition's real id in
							// place of -1. The four sub-values carry the name, the lower and upper
							// limits and the max interval as strings.
							foxService.sendCmd(new String[] { node.getId() }, "addwatchdef", editWatchDef.getId() + "", subValues);
						}
					}
				}
			}
		});
		editButton.setEnabled(false);
		
		final ImageButton addButton = new ImageButton(container, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Add needs no selection, so it stays enabled at all times.
				AddEditWatchDefDlg dlg = new AddEditWatchDefDlg(addButton.getShell(), getAlreadyExistNames());
				if (dlg.open() == Dialog.OK) {
					DBWatchDef addWatchDef = dlg.getDBWatchDef();
					Map<String, String> subValues = new HashMap<String, String>();
					subValues.put("name", addWatchDef.getName());
					subValues.put("minval", addWatchDef.getLowerLimit() + "");
					subValues.put("maxval", addWatchDef.getUpperLimit() + "");
					subValues.put("maxint", addWatchDef.getMaxIntervalSec() + "");
					// id -1 asks the node to create a new definition
					foxService.sendCmd(new String[] { node.getId() }, "addwatchdef", "-1", subValues);
				}
			}
		});
		
		// MULTI allows several rows to be selected, which the delete handler loops over.
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

		TableViewerColumn nameColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);

		TableViewerColumn lowerLimitColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		lowerLimitColumn.getColumn().setText(Loc.get("minimum"));
		lowerLimitColumn.getColumn().setWidth(80);

		TableViewerColumn upperLimitColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		upperLimitColumn.getColumn().setText(Loc.get("maximum"));
		upperLimitColumn.getColumn().setWidth(80);		

		TableViewerColumn maxIntervalColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		maxIntervalColumn.getColumn().setText(Loc.get("interval") + " (" + Loc.get("seconds") + ")");
		maxIntervalColumn.getColumn().setWidth(200);		

		// Column indices follow the order the columns were created: 0 is the name, 1 the lower
		// limit, 2 the upper limit and 3 the max interval in seconds. Elements that are not
		// DBWatchDef leave the cell untouched.
		tableViewer.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() != null && cell.getElement() instanceof DBWatchDef) {
					DBWatchDef watchDef = (DBWatchDef) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						cell.setText(watchDef.getName());
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(watchDef.getLowerLimit() + "");
					} else if (cell.getColumnIndex() == 2) {
						cell.setText(watchDef.getUpperLimit() + "");
					} else if (cell.getColumnIndex() == 3) {
						cell.setText(watchDef.getMaxIntervalSec() + "");
					}
				}
			}
		});
		
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Only a DatabaseConfigStruct input produces rows, from its watch definitions
				// list. Any other input returns null.
				if (inputElement instanceof DatabaseConfigStruct) {
					DatabaseConfigStruct dcs = (DatabaseConfigStruct) inputElement;
					return dcs.getWatchDefs().toArray();
				}
				return null;
			}
		});
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				// Edit and delete are enabled while at least one row is selected and disabled when
				// the selection is empty.
				if (sel != null && sel.getFirstElement() != null) {
					editButton.setEnabled(true);
					deleteButton.setEnabled(true);
				} else {
					editButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
		});
		
		// The input is set after both providers are installed, so the viewer fills its rows at
		// once.
		tableViewer.setInput(dbcs);
		
		UIUtils.autoResizeColumns(tableViewer.getTable(), maxIntervalColumn.getColumn(), nameColumn.getColumn(), lowerLimitColumn.getColumn(), upperLimitColumn.getColumn());
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Close button is offered, bound to CANCEL_ID. Each action has already been sent to
		// the node when its button was pressed, so there is nothing to apply on close.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Collects the names of the current watch definitions in list order. It returns null, not an
	 * empty list, when dbcs has no watch definitions list or that list is empty.
	 */
	private List<String> getAlreadyExistNames() {
		List<String> existNames = null;
		if (dbcs.getWatchDefs() != null && dbcs.getWatchDefs().size() > 0) {
			existNames = new LinkedList<String>();
			for (DBWatchDef watchDef : dbcs.getWatchDefs()) {
				existNames.add(watchDef.getName());
			}
		}
		return existNames;
	}
	
	/**
	 * Swaps in the new struct and re-feeds the viewer. getAlreadyExistNames reads this struct from
	 * now on. It needs createDialogArea to have run first, since that is where tableViewer is
	 * created.
	 */
	public void setWatchDefinitions(DatabaseConfigStruct dbcs) {
		this.dbcs = dbcs;
		tableViewer.setInput(dbcs);
	}	
}
