/*
 * Edits the list of dated, named calendar entries held in one configuration node's "data"
 * property, shown as a date-sorted table next to a calendar widget. The property string holds
 * comma-separated "YYYYMMDD:name" items. It is read at construction and on each matching
 * "updateProperty" event, parsed by setData and inserted in date order by add(CalendarEntry).
 * Adding, deleting and renaming entries marks the part dirty. save writes the list back in the
 * same format through foxService and sets onSave, so the echoed update is not parsed again. ICS
 * import reads a chosen file and sends its raw bytes to foxService as an import command for this
 * node.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.foxcfgr.editors.calendar.AddCalendarEntryDlg;
import com.cydalia.foxcfgr.editors.calendar.CalendarEntry;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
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
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

/*
 * Editor for Calendar entries
 */
public class CalendarEditorPart extends AbstractEditor {
	
	/**
	 * Backing list and viewer input, kept in ascending year, month, day order by
	 * add(CalendarEntry); the table shows changes only after setInput or refresh.
	 */
	private List<CalendarEntry> calendarEntries = new LinkedList<CalendarEntry>();
	private TableViewer tableViewer;
	private DateTime dateTime;
	/**
	 * Set by save and cleared by the next setData call, so exactly one incoming data update after
	 * each save is ignored.
	 */
	private boolean onSave = false;


	/**
	 * The left sash pane holds the header label, the three buttons and the table in a four-column
	 * grid; the right pane holds the calendar. Stored entries are loaded last, once the table
	 * exists to receive them.
	 */
	@PostConstruct
	public void createPartControl(Composite parent, IEclipseContext context, MPart part) {

		setMPart(part);

		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite tableContainer = new Composite(sashForm, SWT.NONE);
		tableContainer.setLayout(new GridLayout(4, false));
		
		final Label headerLabel = new Label(tableContainer, SWT.NONE);
		headerLabel.setText(Loc.get("calendar_entries") + " : ");
		headerLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		ImageButton importICSButton = new ImageButton(tableContainer, "ImportICS", Loc.get("import_ics")); //$NON-NLS-1$ //$NON-NLS-2$
		importICSButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				importICS();
				super.mouseDown(e);
			}
		});

		final ImageButton deleteButton = new ImageButton(tableContainer, "Delete", Loc.get("delete_calendar_entry")); //$NON-NLS-1$ //$NON-NLS-2$
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});

		final ImageButton addButton = new ImageButton(tableContainer, "cmd_Add", Loc.get("add_calendar_entry")); //$NON-NLS-1$ //$NON-NLS-2$
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The add button presets the dialog with the date currently picked in the
				// calendar, as the context menu action does.
				final int year = dateTime.getYear();
				final int month = dateTime.getMonth();
				final int day = dateTime.getDay();
				add(true, year, month, day);
				super.mouseDown(e);
			}
		});

		// MULTI selection lets delete remove several rows in one step.
		tableViewer = new TableViewer(tableContainer, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@SuppressWarnings("unchecked")
			@Override
			public Object[] getElements(Object inputElement) {
				// The input is always the calendarEntries list, so toArray yields the rows in
				// their sorted order.
				if (inputElement == null) {
					return null;
				}
				List<CalendarEntry> calendarEntries = (List<CalendarEntry>) inputElement;
				return calendarEntries.toArray();
			}
		});
		final CellLabelProvider lp = new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof CalendarEntry) {
					final CalendarEntry ce = (CalendarEntry)cell.getElement();
					// Column 0 shows the date as "YYYY - DD.MM", column 1 the name; any other
					// column or element is blank.
					if (cell.getColumnIndex() == 0) {
						cell.setText(getDateStringOrdered(ce));
					} else if (cell.getColumnIndex() == 1) {
						cell.setText(ce.getName());
					} else {
						cell.setText(""); //$NON-NLS-1$
					}
				} else {
					cell.setText(""); //$NON-NLS-1$
				}
			}
		};
		tableViewer.setLabelProvider(lp);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Selecting a row moves the calendar to that entry's date. SWT DateTime months are
				// zero-based, so the entry's month is reduced by one.
				if (dateTime != null) {
					final IStructuredSelection sel = tableViewer.getStructuredSelection();
					if (sel.getFirstElement() != null && sel.getFirstElement() instanceof CalendarEntry) {
						final CalendarEntry ce = (CalendarEntry)sel.getFirstElement();
						dateTime.setDate(ce.getYear(), ce.getMonth() - 1, ce.getDay());
					}
				}
			}
		});

		TableViewerColumn tableViewerColumnDate = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDate = tableViewerColumnDate.getColumn();
		tblclmnDate.setWidth(100);
		tblclmnDate.setText(Loc.get("date")); //$NON-NLS-1$
		tableViewerColumnDate.setLabelProvider(lp);
		// Index 0 makes canEdit refuse the date column, so a date cannot be changed once created;
		// only names are editable in place.
		tableViewerColumnDate.setEditingSupport(new CalendarEntryEditingSupport(tableViewer, 0));

		TableViewerColumn tableViewerColumnName = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumnName.getColumn();
		tblclmnName.setWidth(100);
		tblclmnName.setText(Loc.get("name")); //$NON-NLS-1$
		tableViewerColumnName.setLabelProvider(lp);
		tableViewerColumnName.setEditingSupport(new CalendarEntryEditingSupport(tableViewer, 1));

		UIUtils.autoResizeColumns(tableViewer.getTable(), tblclmnName, tblclmnDate);

		Composite calendarContainer = new Composite(sashForm, SWT.NONE);
		calendarContainer.setLayout(new GridLayout(1, false));
		dateTime = new DateTime(calendarContainer, SWT.CALENDAR);
		dateTime.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

		dateTime.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Date date = new Date(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
				long dateLong = date.getTime();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// The calendar's context menu offers the same add action as the add button.
		UIUtils.createMenu(dateTime, new Action[] {getCreateAction()});
		sashForm.setWeights(new int[] {1, 1});

		// The standard delete key on the table acts only while the delete button is enabled.
		deleteButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				if (deleteButton.isEnabled()) {
					delete();
				}
			}
		});

		// The add key opens the dialog without a preset date, unlike the button and the menu.
		addButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_ADD) {

			@Override
			public void keyPressed() {
				if (addButton.isEnabled()) {
					add(false, 0, 0, 0);
				}
			}
		});

		// Initial load from the node's stored property; an empty or missing value leaves the list
		// empty.
		String data = Common.getAsString(getPartNode().getProperty("data")); //$NON-NLS-1$
		setData(data);
	}

	/**
	 * Supplies in-place editing for one column, chosen by index; each instance reuses a single
	 * TextCellEditor for every row.
	 */
	private class CalendarEntryEditingSupport extends EditingSupport {

		private int index;
		private TextCellEditor textCellEditor;

		public CalendarEntryEditingSupport(TableViewer tableViewer, int index) {
			super(tableViewer);
			this.index = index;
			this.textCellEditor = new TextCellEditor(tableViewer.getTable());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return textCellEditor;
		}

		@Override
		protected boolean canEdit(Object element) {
			if (index == 0) {
				return false;
			}
			return element instanceof CalendarEntry;
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof CalendarEntry) {
				final CalendarEntry ce = (CalendarEntry)element;
				if (index == 1) {
					return ce.getName();
				}
			}
			return ""; //$NON-NLS-1$
		}

		@Override
		protected void setValue(Object element, Object value) {
			// A renamed entry keeps its position, since ordering uses the date only; refresh(ce)
			// redraws just that row.
			if (element instanceof CalendarEntry) {
				final CalendarEntry ce = (CalendarEntry)element;
				if (index == 1 && value instanceof String) {
					final String valueString = (String)value;
					ce.setName(valueString);
					tableViewer.refresh(ce);
					dirty.setDirty(true);
				}
			}
		}
	}

	private Action getCreateAction() {
		final Action createAction = new Action() {
			@Override
			public void run() {
				super.run();
				add(true, dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
			}
		};
		createAction.setText(Loc.get("add_calendar_entry"));
		createAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Add.png"));
		return createAction;
	}
	
	/**
	 * Lets the user pick a .ics file and reads it fully into memory in 1 KB chunks. The bytes are
	 * sent as an "ics" import command, with this node's id under "calnodeid". If reading fails, an
	 * error dialog shows the exception message and nothing is sent.
	 */
	private void importICS() {
		final FileDialog dialog = new FileDialog(tableViewer.getTable().getShell());
		dialog.setFilterExtensions(new String[] {"*.ics"});
		String fileName = dialog.open();
		if (fileName != null) {
			// Cancelling the dialog returns null and ends the import. Otherwise the path is
			// rebuilt from the dialog's filter path and file name.
			final File file = new File(dialog.getFilterPath() + "/" + dialog.getFileName());  //$NON-NLS-1$
			if (file.exists()) {
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					final byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of file; a zero-length read just writes nothing.
					while ((len=fis.read(buf)) > -1) {
						os.write(buf, 0, len);
					}
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					// String.valueOf turns a null exception message into "null" instead of
					// failing.
					MessageDialog.openError(tableViewer.getTable().getShell(), Loc.get("import_ics"), String.valueOf(e.getMessage())); //$NON-NLS-1$
					return;
				}
				final Map<String, String> params = new HashMap<String, String>();
				params.put("calnodeid", getPartNode().getId()); //$NON-NLS-1$
				foxService.sendImportCmd("ics", params, os.toByteArray()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Opens the add dialog, preset to the given date only when dateSelected is true. Cancelling,
	 * or a name that is blank after trimming, adds nothing. Otherwise the new entry is inserted in
	 * date order, the table is reloaded, only the new row is selected, and the part becomes dirty.
	 */
	private void add(boolean dateSelected, int year, int month, int day) {

		final AddCalendarEntryDlg dlg;
		if (dateSelected) {
			dlg = new AddCalendarEntryDlg(tableViewer.getTable().getShell(), year, month, day);
		} else {
			dlg = new AddCalendarEntryDlg(tableViewer.getTable().getShell());
		}
		int result = dlg.open();
		if (result != IDialogConstants.OK_ID) {
			return;
		}
		if (dlg.getName() == null || dlg.getName().trim().equals("")) { //$NON-NLS-1$
			return;
		}
		final CalendarEntry newCe = new CalendarEntry(dlg.getYear(), dlg.getMonth(), dlg.getDay(), dlg.getName());
		final int addIndex = add(newCe);
		// Reloading the whole input keeps table rows aligned with list indices, so
		// select(addIndex) picks the new entry.
		tableViewer.setInput(calendarEntries);
		tableViewer.getTable().deselectAll();
		tableViewer.getTable().select(addIndex);
		setDirty(true);
	}

	/**
	 * Scans for the first entry dated on or after the new one and inserts before it, so equal
	 * dates put the newest first. Example: for dates 2023-01-05 and 2023-03-01, a new entry for
	 * 2023-02-10 stops at the second (month 3 > 2), giving index 1. An empty list gives index 0.
	 */
	private int add(CalendarEntry newCe) {

		int addIndex = 0;

		for (final CalendarEntry ce : calendarEntries)
		{
			if ((ce.getYear() > newCe.getYear()) ||
					(ce.getYear() == newCe.getYear() && ce.getMonth() > newCe.getMonth()) ||
					(ce.getYear() == newCe.getYear() && ce.getMonth() == newCe.getMonth() && ce.getDay() >= newCe.getDay())) {
				break;
			}
			++addIndex;
		}
		calendarEntries.add(addIndex, newCe);
		return addIndex;
	}

	/**
	 * Does nothing without a selection. The local list shadows the field, hence
	 * this.calendarEntries for removal and reload.
	 */
	private void delete() {
		final IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel == null || sel.getFirstElement() == null) {
			return;
		}
		final List<CalendarEntry> calendarEntries = new LinkedList<CalendarEntry>();
		for (Object o : sel.toArray()) {
			if (o instanceof CalendarEntry) {
				final CalendarEntry ce = (CalendarEntry)o;
				calendarEntries.add(ce);
			}
		}
		if (calendarEntries.size() > 0) {
    		for (CalendarEntry ce : calendarEntries) {
    			this.calendarEntries.remove(ce);
    		}
    		tableViewer.setInput(this.calendarEntries);
    		setDirty(true);
		}
	}

	@Persist
	public void save(MDirtyable dirty) {
		// Serialises each entry as "YYYYMMDD:name", joined by commas, with names appended as they
		// are. For example, 2023-03-01 named "Easter" becomes "20230301:Easter". An empty list
		// sends an empty string.
		final StringBuffer sb = new StringBuffer();
		if (calendarEntries != null && calendarEntries.size() > 0) {
			boolean first = true;
			for (CalendarEntry ce : calendarEntries) {
				if (!first) {
					sb.append(",");
				} else {
					first = false;
				}
				sb.append(getDateToString(ce));
				sb.append(":");
				sb.append(ce.getName());
			}
		}
		
		// The save echoes back through the updateProperty event into setData. This flag makes that
		// one call skip parsing, since the list already holds what was saved.
		onSave = true;
		foxService.sendUpdateProperty("data", sb.toString(), getPartNode().getId()); //$NON-NLS-1$
		// Clears the dirty state right after sending, without waiting for the echoed event.
		setDirty(false);
	}
	
	/**
	 * Zero-pads year to four digits and month and day to two, with no separators; for example 987,
	 * 3, 7 gives "09870307". Values with more digits are kept whole, not cut.
	 */
	private String getDateToString(CalendarEntry ce) {
		final StringBuffer sb = new StringBuffer();
		String year = ce.getYear() + ""; //$NON-NLS-1$
		if (year.length() < 4) {
			while(year.length() < 4) {
				year = "0" + year; //$NON-NLS-1$
			}
		}
		sb.append(year);
		String month = ce.getMonth() + ""; //$NON-NLS-1$
		if (month.length() < 2) {
			while(month.length() < 2) {
				month = "0" + month; //$NON-NLS-1$
			}
		}
		sb.append(month);
		String day = ce.getDay() + ""; //$NON-NLS-1$
		if (day.length() < 2) {
			while(day.length() < 2) {
				day = "0" + day; //$NON-NLS-1$
			}
		}
		sb.append(day);
		return sb.toString();
	}

	/**
	 * Display form "YYYY - DD.MM", with day before month; for example 2023, 3, 7 gives "2023 -
	 * 07.03".
	 */
	private String getDateStringOrdered(CalendarEntry ce) {
		final StringBuffer sb = new StringBuffer();
		String year = ce.getYear() + ""; //$NON-NLS-1$
		if (year.length() < 4) {
			while(year.length() < 4) {
				year = "0" + year; //$NON-NLS-1$
			}
		}
		sb.append(year);
		sb.append(" - ");
		String day = ce.getDay() + ""; //$NON-NLS-1$
		if (day.length() < 2) {
			while(day.length() < 2) {
				day = "0" + day; //$NON-NLS-1$
			}
		}
		sb.append(day);
		sb.append(".");
		String month = ce.getMonth() + ""; //$NON-NLS-1$
		if (month.length() < 2) {
			while(month.length() < 2) {
				month = "0" + month; //$NON-NLS-1$
			}
		}
		sb.append(month);
		return sb.toString();
	}
	
	/**
	 * Right after a save, this only resets onSave. Otherwise null or empty data leaves the current
	 * list unchanged, and any other data replaces it entirely. Each item passes through
	 * add(CalendarEntry), so the list ends up sorted whatever order the string holds.
	 */
	private void setData(String data) {
		
		if (!onSave) {
			if (data == null || data.length() == 0) {
				return;
			}
			calendarEntries.clear();
			final String[] splittedEntryData = data.split(","); //$NON-NLS-1$
			if (splittedEntryData != null && splittedEntryData.length > 0) {
				for (String entry : splittedEntryData) {
					if (entry != null && entry.length() > 0) {
						final String[] splittedEntry = entry.split(":"); //$NON-NLS-1$
						// An item must split into exactly two parts. A name containing ':' gives
						// more parts, and an empty name gives one part because split drops
						// trailing empty strings; such items are skipped.
						if (splittedEntry != null && splittedEntry.length == 2) {
							if (splittedEntry[0] != null && splittedEntry[0].length() == 8) {
								// Non-numeric date digits throw NumberFormatException, which skips
								// only that item.
								try {
									final String dateString = splittedEntry[0];
									final int year = Integer.parseInt(dateString.substring(0, 4));
									final int month = Integer.parseInt(dateString.substring(4, 6));
									final int day = Integer.parseInt(dateString.substring(6, 8));
									final String name = splittedEntry[1];
									CalendarEntry ce = new CalendarEntry(year, month, day, name);
									add(ce);
								} catch (Exception e) {
									continue;
								}
							}
						}
					}
				}
			}

			if (calendarEntries != null) {
				tableViewer.setInput(calendarEntries);
			}
		} else {
			onSave = false;
		}
	}

	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) { //$NON-NLS-1$
		if (data != null) {
			final String[] splittedProperty = data.split(";", 3); //$NON-NLS-1$
			// The event payload is "nodeId;property;value". Only a payload with all three parts for
			// this node's "data" property is applied; the value keeps any ';' it contains.
			if (splittedProperty != null && splittedProperty.length == 3) {
				if (splittedProperty[0].equals(getPartNode().getId())) {
					if (splittedProperty[1].equals("data")) {
						String dataString = splittedProperty[2];
						setData(dataString);
					}
				}
			}
		}
	}

	/**
	 * Nothing to release; SWT children are disposed with their parent.
	 */
	@Override
	@PreDestroy
	public void dispose() {}

	@Override
	@Focus
	public void setFocus() {
		// Focus goes to the table, where the add and delete key listeners are attached.
		tableViewer.getTable().setFocus();
	}
}
