/*
 * Provides the editor for one scheduler node: the user defines its schedule entries and the
 * commands it fires when an entry starts and when it ends. On creation it builds a tabbed upper
 * area (two action tables and a painted week timeline) and a lower table of schedule definitions
 * bound to a ScheduleEntries model decoded from the node's "data" property. The two action tables
 * show SchedCmdObject lists rebuilt from the node's outgoing "fire" connections, where source
 * sub-key ":1" means start, ":0" means end and any other value marks a boolean command held in
 * both lists. Edits, drops and deletions mark the part dirty. Saving deletes the node's "fire"
 * connections, sends one new connection per action and sends the schedule list as JSON through
 * "setdata".
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.editors.scheduler.SchedCmdContentProvider;
import com.cydalia.foxcfgr.editors.scheduler.SchedCmdLabelProvider;
import com.cydalia.foxcfgr.editors.scheduler.SchedCmdObject;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleData;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntries;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntry;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntryDlg;
import com.cydalia.foxcfgr.editors.scheduler.SchedulerUtils;
import com.cydalia.foxcfgr.editors.scheduler.SchedulesContentProvider;
import com.cydalia.foxcfgr.editors.scheduler.SchedulesLabelProvider;
import com.cydalia.foxcfgr.editors.sequence.SelectCmdDlg;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

//# class SchedulerEditorPart
public class SchedulerEditorPart extends AbstractEditor {

	/**
	 * Widget of the lower schedule-definition table; tableViewer drives it and the delete and add
	 * key bindings listen on it.
	 */
	private Table table;
	private TableViewer tableViewer;

	/**
	 * Bean holding the schedule entries shown in the lower table; add, delete, cell edits and
	 * external reloads all go through this object, and save serializes it.
	 */
	private ScheduleEntries schedules;
	private Table tableStart;
	private Table tableEnd;
	private TableViewer viewerStart;
	private TableViewer viewerEnd;
	private TableViewerColumn tableViewerColumnActionEnd;
	private TableViewerColumn tableViewerColumnObjectEnd;
	private TableViewerColumn tableViewerColumnObjectStart;
	private TableViewerColumn tableViewerColumnActionStart;

	/**
	 * Commands fired at an entry's start time; viewerStart shows this exact list and its
	 * DropListener inserts into it. A boolean command is the same instance in this list and in
	 * schedObjectsEnd, which the delete handlers, the canEdit checks and writeSchedulerData rely
	 * on.
	 */
	private List<SchedCmdObject> schedObjectsStart = new ArrayList<>();
	/**
	 * Commands fired at an entry's end time; the mirror of schedObjectsStart for viewerEnd.
	 */
	private List<SchedCmdObject> schedObjectsEnd = new ArrayList<>();

	/**
	 * Enabled by the definition table's selection listener only while a row is selected.
	 */
	private ImageButton deleteButton;

	/**
	 * Widgets are built first and given their label and content providers before any input is set;
	 * the action-table helpers then attach drop and editing support, and createActionTableModel
	 * fills the two lists last.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);

		parent.setLayout(new FillLayout(SWT.HORIZONTAL));

		// This sash form seperates the top (actions and timeline) and lower part (schedule definition table)
		SashForm mainSashForm = new SashForm(parent, SWT.VERTICAL);

		// Create the main tab folder to show either actions or timeline
		final TabFolder tabFolder = new TabFolder(mainSashForm, SWT.NONE);

		{
			// Actions tab
			TabItem tbtmObjects = new TabItem(tabFolder, SWT.NONE);
			tbtmObjects.setText(Loc.get("actions"));

			Composite objectsComposite = new Composite(tabFolder, SWT.NONE);
			tbtmObjects.setControl(objectsComposite);
			// Two equal columns: the first row holds the start and end labels, the second row puts
			// the start table on the left and the end table on the right.
			objectsComposite.setLayout(new GridLayout(2, true));

			Label onStartLabel = new Label(objectsComposite, SWT.NONE);
			onStartLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
			onStartLabel.setText(Loc.get("on_start_time") + " : ");

			Label onEndLabel = new Label(objectsComposite, SWT.NONE);
			onEndLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
			onEndLabel.setText(Loc.get("on_end_time") + " : ");

			viewerStart = new TableViewer(objectsComposite, SWT.BORDER | SWT.FULL_SELECTION);
			// Double-clicking a start action reveals its target node in the node tree; rows whose
			// node is null are ignored.
			viewerStart.addDoubleClickListener(new IDoubleClickListener() {

				@Override
				public void doubleClick(DoubleClickEvent event) {

					IStructuredSelection thisSelection = (IStructuredSelection) viewerStart
							.getSelection();
					if (thisSelection != null) {
						Object sel = thisSelection.getFirstElement();
						if (sel instanceof SchedCmdObject) {
							SchedCmdObject schedObject = (SchedCmdObject) sel;
							if (schedObject.node != null) {
								foxService.revealFoxNodeInTree(schedObject.node.getId());
							}
						}
					}
				}
			});
			tableStart = viewerStart.getTable();
			tableStart.setHeaderVisible(true);
			tableStart.setLinesVisible(true);
			tableStart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// Column 0 shows the object and column 1 the action; the action column's editing
			// support reads its text from the label provider at index 1.
			tableViewerColumnObjectStart = new TableViewerColumn(viewerStart, SWT.NONE);
			TableColumn tblclmnObjectStart = tableViewerColumnObjectStart.getColumn();
			tblclmnObjectStart.setWidth(110);
			tblclmnObjectStart.setText(Loc.get("object"));

			tableViewerColumnActionStart = new TableViewerColumn(viewerStart, SWT.NONE);
			TableColumn tblclmnActionStart = tableViewerColumnActionStart.getColumn();
			tblclmnActionStart.setWidth(153);
			tblclmnActionStart.setText(Loc.get("action"));

			// End-time table, built the same way as the start table and filling the right grid
			// cell.
			viewerEnd = new TableViewer(objectsComposite, SWT.BORDER | SWT.FULL_SELECTION);
			viewerEnd.addDoubleClickListener(new IDoubleClickListener() {

				@Override
				public void doubleClick(DoubleClickEvent event) {

					IStructuredSelection thisSelection = (IStructuredSelection) viewerEnd
							.getSelection();
					if (thisSelection != null) {
						Object sel = thisSelection.getFirstElement();
						if (sel instanceof SchedCmdObject) {
							SchedCmdObject schedObject = (SchedCmdObject) sel;
							if (schedObject.node != null) {
								foxService.revealFoxNodeInTree(schedObject.node.getId());
							}
						}
					}
				}
			});
			tableEnd = viewerEnd.getTable();
			tableEnd.setHeaderVisible(true);
			tableEnd.setLinesVisible(true);
			tableEnd.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			tableViewerColumnObjectEnd = new TableViewerColumn(viewerEnd, SWT.NONE);
			TableColumn tblclmnObjectEnd = tableViewerColumnObjectEnd.getColumn();
			tblclmnObjectEnd.setWidth(122);
			tblclmnObjectEnd.setText("Object");

			tableViewerColumnActionEnd = new TableViewerColumn(viewerEnd, SWT.NONE);
			TableColumn tblclmnActionEnd = tableViewerColumnActionEnd.getColumn();
			tblclmnActionEnd.setWidth(147);
			tblclmnActionEnd.setText("Action");
		}

		// The timeline tab has no model of its own; everything on it is drawn by the paint
		// listener added further down.
		TabItem tbtmTimeline = new TabItem(tabFolder, SWT.NONE);
		tbtmTimeline.setText("Timeline");

		Canvas canvas = new Canvas(tabFolder, SWT.NONE);
		tbtmTimeline.setControl(canvas);
		canvas.setBackground(SWTResourceManager.getColor(SWT.COLOR_LIST_BACKGROUND));

		// Three grid columns: the label, the delete button and the add button share the first row,
		// and the table below spans all three.
		Composite grpScheduleDefinition = new Composite(mainSashForm, SWT.NONE);
		grpScheduleDefinition.setLayout(new GridLayout(3, false));

		Label grpScheduleDefinitionLabel = new Label(grpScheduleDefinition, SWT.NONE);
		grpScheduleDefinitionLabel.setText(Loc.get("schedule_definitions") + " : ");
		grpScheduleDefinitionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		deleteButton = new ImageButton(grpScheduleDefinition, "Delete", Loc.get("delete"));
		// A mouse press on the delete button removes the selected definitions at once, without
		// waiting for release.
		deleteButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {

				delete();
				super.mouseDown(e);
			}
		});

		ImageButton addButton = new ImageButton(grpScheduleDefinition, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {

				add();
				super.mouseDown(e);
			}
		});

		tableViewer = new TableViewer(grpScheduleDefinition, SWT.BORDER | SWT.FULL_SELECTION);

		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Keeps the delete button enabled only while the definitions table has a first selected
		// element.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel != null && sel.getFirstElement() != null) {
					deleteButton.setEnabled(true);
				} else {
					deleteButton.setEnabled(false);
				}
			}
		});
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// Routes the STANDARD_DELETE key binding on the definitions table to the same delete() as
		// the button.
		deleteButton.setKeyListener(new KeyListener(
				new Control[] { tableViewer.getTable() },
				true,
				KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {

				delete();
			}

		});

		// Routes the STANDARD_ADD key binding on the definitions table to add().
		addButton.setKeyListener(new KeyListener(
				new Control[] { tableViewer.getTable() },
				true,
				KeyListener.STANDARD_ADD) {

			@Override
			public void keyPressed() {

				add();
			}

		});

		// Each column index from 0 to 8 goes to setEditingSupportSchedDef, which passes it to
		// ScheduleEntryDlg and to the label provider's getColumnText, so the order of these
		// columns has to match those indexes.
		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnId = tableViewerColumn.getColumn();
		tblclmnId.setWidth(26);
		tblclmnId.setText(Loc.get("id"));
		setEditingSupportSchedDef(tableViewerColumn, 0);

		TableViewerColumn tableViewerColumnStart = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnStartTime = tableViewerColumnStart.getColumn();
		tblclmnStartTime.setWidth(66);
		tblclmnStartTime.setText(Loc.get("start_time"));
		setEditingSupportSchedDef(tableViewerColumnStart, 1);

		TableViewerColumn tableViewerColumnEnd = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnEntTime = tableViewerColumnEnd.getColumn();
		tblclmnEntTime.setWidth(69);
		tblclmnEntTime.setText(Loc.get("end_time"));
		setEditingSupportSchedDef(tableViewerColumnEnd, 2);

		TableViewerColumn tableViewerColumnDur = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDuration = tableViewerColumnDur.getColumn();
		tblclmnDuration.setWidth(60);
		tblclmnDuration.setText(Loc.get("duration"));
		setEditingSupportSchedDef(tableViewerColumnDur, 3);

		TableViewerColumn tableViewerColumnWd = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnWeekdays = tableViewerColumnWd.getColumn();
		tblclmnWeekdays.setWidth(80);
		tblclmnWeekdays.setText(Loc.get("weekdays"));
		setEditingSupportSchedDef(tableViewerColumnWd, 4);

		TableViewerColumn tableViewerColumnDays = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDays = tableViewerColumnDays.getColumn();
		tblclmnDays.setWidth(37);
		tblclmnDays.setText(Loc.get("days"));
		setEditingSupportSchedDef(tableViewerColumnDays, 5);

		TableViewerColumn tableViewerColumnMonths = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnMonths = tableViewerColumnMonths.getColumn();
		tblclmnMonths.setWidth(60);
		tblclmnMonths.setText(Loc.get("months"));
		setEditingSupportSchedDef(tableViewerColumnMonths, 6);

		TableViewerColumn tableViewerColumnYears = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnYears = tableViewerColumnYears.getColumn();
		tblclmnYears.setWidth(48);
		tblclmnYears.setText(Loc.get("years"));
		setEditingSupportSchedDef(tableViewerColumnYears, 7);

		TableViewerColumn tableViewerColumnCal = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCalendar = tableViewerColumnCal.getColumn();
		tblclmnCalendar.setWidth(100);
		tblclmnCalendar.setText(Loc.get("calendar"));
		setEditingSupportSchedDef(tableViewerColumnCal, 8);
		// Splits the vertical sash between the tab area and the definitions area in the ratio 255
		// to 139.
		mainSashForm.setWeights(new int[] { 255, 139 });

		// Paints a fixed grid that does not depend on the canvas size: seven 20-pixel day rows
		// from y=30, with 25 hour ticks above them.
		canvas.addPaintListener(new PaintListener() {

			public void paintControl(final PaintEvent e) {

				int rX = 25;
				int rY = 30;
				// Grid width is 582 - 25 - 5 = 552 pixels, so the rectangles run from x=25 to
				// x=577.
				int rW = 582 - rX - 5;
				int rH = 20;

				int rYi = rY;

				// One outlined row per weekday, Monday first, each row 20 pixels below the
				// previous one.
				for (int i = 0; i < 7; i++) {
					e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
					String weekDay = "";
					switch (i) {
					case 0: {
						weekDay = "MO";
						break;
					}
					case 1: {
						weekDay = "TU";
						break;
					}
					case 2: {
						weekDay = "WE";
						break;
					}
					case 3: {
						weekDay = "TH";
						break;
					}
					case 4: {
						weekDay = "FR";
						break;
					}
					case 5: {
						weekDay = "SA";
						break;
					}
					case 6: {
						weekDay = "SU";
						break;
					}
					}
					// The day label sits at x=5, 7 pixels below the row's top edge, in the margin
					// left of the rectangles.
					e.gc.drawText(weekDay, 5, rYi + 7);

					e.gc.drawRectangle(rX, rYi, rW, rH);

					rYi += rH;
				}

				// Pixels per hour: 552 / 24 = 23, so the tick for hour 24 lands at 25 + 24 * 23 =
				// 577, exactly on the right edge.
				int t24 = rW / 24;

				int tX = rX;
				int tY = 5;

				e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
				// Runs 25 times, not 24, so that both the 0h and the 24h boundaries get a tick.
				for (int i = 0; i < 25; i++) {
					// Only even hours get a label, to keep the text from overlapping.
					if (i % 2 == 0) {
						String text = i + "h";
						// The label width is the sum of its character widths; half of it is
						// subtracted from the tick position so the text is centred on the tick.
						char[] chars = new char[text.length()];
						text.getChars(0, text.length(), chars, 0);
						int tW = 0;
						for (int j = 0; j < chars.length; j++) {
							tW += e.gc.getCharWidth(chars[j]);
						}
						e.gc.drawText(text, tX - tW / 2, tY);
					}

					// Ticks at 6h, 12h and 18h run down through all seven rows, to y = 30 + 20 * 7
					// = 170; the other ticks are only the 5 pixels above the grid.
					if (i == 6 || i == 12 || i == 18) {
						e.gc.drawLine(tX, rY - 5, tX, rY + rH * 7);
					} else {
						e.gc.drawLine(tX, rY - 5, tX, rY);
					}
					tX = tX + t24;
				}
			}
		});

		viewerStart.setLabelProvider(new SchedCmdLabelProvider(foxService, true));
		viewerStart.setContentProvider(new SchedCmdContentProvider());

		viewerEnd.setLabelProvider(new SchedCmdLabelProvider(foxService, false));
		viewerEnd.setContentProvider(new SchedCmdContentProvider());

		// The viewers get the live lists. Later code changes these lists directly and calls
		// setInput again with the same list to refresh them.
		viewerStart.setInput(schedObjectsStart);
		viewerEnd.setInput(schedObjectsEnd);

		// The node's "data" property is parsed into ScheduleData and then into ScheduleEntry
		// objects; getNotifiedProperty repeats the same steps on external updates.
		String data = (String) getPartNode().getPropertyValues().get("data");
		List<ScheduleData> scheduleData = SchedulerUtils.createSchedulerList(data);
		List<ScheduleEntry> scheduleEntries = SchedulerUtils.createScheduleEntries(
				scheduleData,
				foxService);

		schedules = new ScheduleEntries();
		schedules.setScheduleEntries(scheduleEntries);

		tableViewer.setContentProvider(new SchedulesContentProvider());
		tableViewer.setLabelProvider(new SchedulesLabelProvider());
		// The viewer's input is an observable over the scheduleEntries bean property of schedules,
		// not the list itself, so replacing that property later changes what the table shows.
		IObservableList input = BeanProperties.list(ScheduleEntries.class, "scheduleEntries")
				.observe(schedules);
		tableViewer.setInput(input);

		// Drop and editing support must be attached before createActionTableModel fills the lists.
		createActionTableStart();
		createActionTableEnd();

		createActionTableModel();
	}

	/**
	 * Removes every selected definition from schedules, casting each element to ScheduleEntry. An
	 * empty selection removes nothing but still marks the part dirty.
	 */
	private void delete() {

		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel != null) {
			for (Object o : sel.toArray()) {
				schedules.removeScheduleEntry((ScheduleEntry) o);
			}
			dirty.setDirty(true);
			return;
		}
	}

	/**
	 * Opens ScheduleEntryDlg on a fresh entry, with column index 1 passed as for the start-time
	 * column. The entry is added and the part marked dirty only on OK; on cancel the new entry is
	 * discarded.
	 */
	private void add() {

		ScheduleEntry se = new ScheduleEntry();

		ScheduleEntryDlg dlg = new ScheduleEntryDlg(
				tableViewer.getControl().getShell(),
				se,
				1,
				foxService);
		if (dlg.open() == IDialogConstants.OK_ID) {
			schedules.addScheduleEntry(se);
			dirty.setDirty(true);
			return;
		}
	}

	/**
	 * Gives a definition column a dialog-based cell editor. The dialog works on a copy so that
	 * cancelling leaves the entry untouched. On OK, changeValues moves the copy's values into the
	 * original inside schedules, and the refresh redraws the row; setValue is left empty because
	 * the change is already applied by then.
	 */
	private void setEditingSupportSchedDef(TableViewerColumn column, final int col) {

		column.setEditingSupport(new EditingSupport(tableViewer) {

			@Override
			protected CellEditor getCellEditor(final Object element) {

				return new DialogCellEditor(tableViewer.getTable()) {

					@Override
					protected Object openDialogBox(Control cellEditorWindow) {

						ScheduleEntry se = (ScheduleEntry) element;
						ScheduleEntry copy = se.getCopy();
						System.out.println("copy:" + copy);

						ScheduleEntryDlg dlg = new ScheduleEntryDlg(
								cellEditorWindow.getShell(),
								copy,
								col,
								foxService);
						// Returning the original entry on OK and null on cancel tells the
						// DialogCellEditor whether a value was chosen.
						if (dlg.open() == IDialogConstants.OK_ID) {
							schedules.changeValues(se, copy);
							dirty.setDirty(true);
							tableViewer.refresh();
							return se;
						}

						return null;
					}
				};
			}

			@Override
			protected boolean canEdit(Object element) {

				// Every cell of every definition row opens the dialog.
				return true;
			}

			@Override
			protected Object getValue(Object element) {

				// The label the cell editor shows is the same text the label provider renders for
				// this column; any element that is not a ScheduleEntry shows "noValue".
				if (element instanceof ScheduleEntry) {
					ScheduleEntry entry = (ScheduleEntry) element;
					SchedulesLabelProvider lp = (SchedulesLabelProvider) tableViewer
							.getLabelProvider();
					return lp.getColumnText(element, col);
				}

				return "noValue";
			}

			@Override
			protected void setValue(Object element, Object value) {

			}
		});
	}

	//# method createActionTableStart()
	private void createActionTableStart() {

		// Accepts text drops, as copy or move, into the start table; DropListener reads the text
		// as ";"-separated node ids and inserts into schedObjectsStart.
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		viewerStart.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new DropListener(
				viewerStart,
				schedObjectsStart));

		// Edits the start action through SelectCmdDlg, preset with the row's node and current
		// command; on OK the chosen FoxCmdEntry becomes the value passed to setValue below, and on
		// cancel null is passed.
		tableViewerColumnActionStart.setEditingSupport(new EditingSupport(viewerStart) {

			@Override
			protected CellEditor getCellEditor(final Object element) {

				System.out.println("getCellEditor:" + element);
				return new DialogCellEditor(viewerStart.getTable()) {

					@Override
					protected Object openDialogBox(Control cellEditorWindow) {

						SchedCmdObject so = (SchedCmdObject) element;
						SelectCmdDlg dlg = new SelectCmdDlg(
								cellEditorWindow.getShell(),
								so.node,
								so.cmdEntry,
								foxService,
								true);
						if (dlg.open() == IDialogConstants.OK_ID) {
							return dlg.getCmdEntry();
						} else {
							return null;
						}
					}
				};
			}

			@Override
			protected boolean canEdit(Object element) {

				// A row also present in schedObjectsEnd is a boolean command and is read-only
				// here; the end table applies the mirror rule, so such a command cannot have its
				// action changed in either table.
				if (element instanceof SchedCmdObject) {
					if (schedObjectsEnd.contains(element)) {
						return false;
					}
					return true;
				}

				return false;
			}

			@Override
			protected Object getValue(Object element) {

				if (element instanceof SchedCmdObject) {
					SchedCmdObject object = (SchedCmdObject) element;
					SchedCmdLabelProvider lp = (SchedCmdLabelProvider) viewerStart
							.getLabelProvider();
					// Returns the label provider's column-1 text, the action name shown in the
					// row; anything that is not a SchedCmdObject gets "noVal".
					return lp.getColumnText(element, 1);
				}

				return "noVal";
			}

			@Override
			protected void setValue(Object element, Object value) {

				// Null from a cancelled dialog fails the instanceof check and leaves the row
				// unchanged.
				if (element instanceof SchedCmdObject) {
					SchedCmdObject so = (SchedCmdObject) element;

					if (value instanceof FoxCmdEntry) {
						so.cmdEntry = (FoxCmdEntry) value;
						// Key and name are copied from the new entry because writeSchedulerData
						// sends so.key and builds the sub-key from so.cmdEntry, and the label
						// provider renders the row from these fields.
						so.key = so.cmdEntry.getKey();
						so.name = so.cmdEntry.getName();
						dirty.setDirty(true);
						viewerStart.refresh();
					}
				}
			}
		});

		viewerStart.getTable().addKeyListener(new org.eclipse.swt.events.KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {

				// Reacts when Delete is released. Each selected object is removed from the start
				// list and, if it is a shared boolean command, from the end list too; only the
				// viewers whose list changed get their input set again.
				if (e.keyCode == SWT.DEL) {
					IStructuredSelection selection = (IStructuredSelection) viewerStart
							.getSelection();
					boolean updateEnd = false;
					for (Object o : selection.toList()) {
						System.out.println("remove:" + o);
						schedObjectsStart.remove(o);
						if (schedObjectsEnd.contains(o)) {
							schedObjectsEnd.remove(o);
							updateEnd = true;
						}

					}
					viewerStart.setInput(schedObjectsStart);
					if (updateEnd) {
						viewerEnd.setInput(schedObjectsEnd);
					}
					dirty.setDirty(true);
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}
		});

		// Reveals the node only when the selected element is itself a FoxNode.
		viewerStart.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {

				IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof FoxNode) {
						foxService.revealFoxNodeInTree(((FoxNode) sel).getId());
					}
				}
			}

		});
	}

	//# method createActionTableEnd()
	private void createActionTableEnd() {

		// Mirror of the start table's setup: text drops go into schedObjectsEnd through a second
		// DropListener.
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		viewerEnd.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new DropListener(
				viewerEnd,
				schedObjectsEnd));

		// Same dialog flow as the start action column, applied to the end table.
		tableViewerColumnActionEnd.setEditingSupport(new EditingSupport(viewerEnd) {

			@Override
			protected CellEditor getCellEditor(final Object element) {

				return new DialogCellEditor(viewerEnd.getTable()) {

					@Override
					protected Object openDialogBox(Control cellEditorWindow) {

						SchedCmdObject so = (SchedCmdObject) element;
						SelectCmdDlg dlg = new SelectCmdDlg(
								cellEditorWindow.getShell(),
								so.node,
								so.cmdEntry,
								foxService,
								true);
						if (dlg.open() == IDialogConstants.OK_ID) {
							return dlg.getCmdEntry();
						} else {
							return null;
						}
					}
				};
			}

			@Override
			protected boolean canEdit(Object element) {

				// Objects that are also in schedObjectsStart are boolean commands and stay
				// read-only in the end table.
				if (element instanceof SchedCmdObject) {
					if (schedObjectsStart.contains(element)) {
						return false;
					}
					return true;
				}

				return false;
			}

			@Override
			protected Object getValue(Object element) {

				if (element instanceof SchedCmdObject) {
					SchedCmdObject object = (SchedCmdObject) element;
					SchedCmdLabelProvider lp = (SchedCmdLabelProvider) viewerEnd.getLabelProvider();
					return lp.getColumnText(element, 1);
				}

				return "noVal";
			}

			@Override
			protected void setValue(Object element, Object value) {

				// Replaces the row's command and keeps key and name in step with it; a null value
				// from a cancelled dialog changes nothing.
				if (element instanceof SchedCmdObject) {
					SchedCmdObject so = (SchedCmdObject) element;
					System.out.println("SETVALUE:" + value);
					if (value instanceof FoxCmdEntry) {
						so.cmdEntry = (FoxCmdEntry) value;
						so.key = so.cmdEntry.getKey();
						so.name = so.cmdEntry.getName();
						dirty.setDirty(true);
						viewerEnd.refresh();
					}
				}
			}
		});

		viewerEnd.getTable().addKeyListener(new org.eclipse.swt.events.KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {

				// Delete removes the selection from the end list and also from the start list when
				// the object is shared there, so a boolean command disappears from both tables at
				// once.
				if (e.keyCode == SWT.DEL) {
					IStructuredSelection selection = (IStructuredSelection) viewerEnd.getSelection();
					boolean updateStart = false;
					for (Object o : selection.toList()) {
						schedObjectsEnd.remove(o);
						if (schedObjectsStart.contains(o)) {
							schedObjectsStart.remove(o);
							updateStart = true;
						}

					}
					viewerEnd.setInput(schedObjectsEnd);
					if (updateStart) {
						viewerStart.setInput(schedObjectsStart);
					}
					dirty.setDirty(true);
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}
		});

		// Reveals the node only when the selected element is itself a FoxNode.
		viewerEnd.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {

				IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof FoxNode) {
						foxService.revealFoxNodeInTree(((FoxNode) sel).getId());
					}
				}
			}

		});
	}

	@Override
	@Focus
	public void setFocus() {

	}

	@Override
	@PreDestroy
	public void dispose() {

	}

	//###################################################
	//# class DropListener
	private class DropListener extends ViewerDropAdapter {

		/**
		 * The list this listener's viewer shows, either schedObjectsStart or schedObjectsEnd. It
		 * is compared by identity to decide which other list also receives boolean commands.
		 */
		List<SchedCmdObject> cmdObjects;

		protected DropListener(Viewer viewer, List<SchedCmdObject> cmdObjects) {

			super(viewer);
			this.cmdObjects = cmdObjects;
		}

		@Override
		public void drop(DropTargetEvent event) {

			// Location and target are read from the event before super.drop runs.
			int location = this.determineLocation(event);
			System.out.println("event:" + event + ", determineTarget:" + this.determineTarget(event));
			Object o = this.determineTarget(event);
			String translatedLocation = "";

			switch (location) {
			case LOCATION_BEFORE: {
				translatedLocation = "Dropped before the target ";
				break;
			}
			case LOCATION_AFTER: {
				translatedLocation = "Dropped after the target ";
				break;
			}
			case LOCATION_ON: {
				translatedLocation = "Dropped on the target ";
				break;
			}
			case LOCATION_NONE: {
				translatedLocation = "Dropped into nothing ";
				break;
			}
			}

			Object source = event.getSource();
			System.out.println("source: " + source + ", class" + source.getClass());
			System.out.println("data: " + event.data + ", class:" + (event.data != null ? event.data.getClass() : null));
			System.out.println("target: " + o);
			System.out.println(translatedLocation);

			super.drop(event);

			// The dropped text is a ";"-separated list of node ids; ids with no matching node are
			// skipped.
			if (event.data != null && event.data instanceof String) {
				String[] ids = ((String) event.data).split(";");

				if (ids != null) {

					FoxCmdEntry cmdEntry = null;
					int offset = 0;

					// Both maps are keyed by descriptor id. Once the user ticks "use same" in a
					// dialog, later nodes with that descriptor get the same key and command entry
					// with no dialog.
					Map<String, String> descKeys = new HashMap<>();
					Map<String, FoxCmdEntry> descFoxCmdEntry = new HashMap<>();
					// Keeps the boolean choice from the most recent dialog; the reuse branch
					// applies it to every node it handles later.
					boolean isBoolean = false;
					for (int i = 0; i < ids.length; i++) {
						int numOfSame = 0;
						FoxNode fn = foxService.getFoxNodeById(ids[i]);
						String descId = fn != null ? fn.getDescId() : null;
						// numOfSame counts only later ids with the same descriptor. For three
						// dropped nodes sharing one descriptor, the dialogs get 2, then 1, then 0.
						for (int j = i + 1; j < ids.length; j++) {
							FoxNode cn = foxService.getFoxNodeById(ids[j]);
							String compId = cn != null ? cn.getDescId() : null;
							if (descId != null && descId.equals(compId)) {
								numOfSame++;
							}
						}

						if (fn != null) {
							if (descKeys.get(descId) != null) {
								// Objects built on this path share the remembered FoxCmdEntry
								// instance, not copies of it.
								SchedCmdObject so = new SchedCmdObject();
								so.node = fn;
								so.key = descKeys.get(descId);
								so.name = descFoxCmdEntry.get(descId).getName();
								so.cmdEntry = descFoxCmdEntry.get(descId);

								// A boolean command has its value cleared, and the same object is
								// put into the other list as well, so it fires at both start and
								// end.
								if (isBoolean) {
									so.isBoolean = true;
									so.cmdEntry.setValue(null);
									if (cmdObjects == schedObjectsStart) {
										schedObjectsEnd.add(so);
									} else {
										schedObjectsStart.add(so);
									}
								}

								// The index is recomputed for every item. Dropping x;y after A in
								// [A,B]: x goes to index 0 + 1, offset becomes 1, then y goes to
								// index 0 + 1 + 1 = 2, giving [A,x,y,B]. Dropping before A gives
								// [x,y,A,B], because indexOf(A) grows as items are inserted in
								// front of it.
								int index = cmdObjects.indexOf(o) + offset;

								if (location == LOCATION_BEFORE || location == LOCATION_ON) {
									cmdObjects.add(index, so);
								} else if (location == LOCATION_AFTER) {
									cmdObjects.add(index + 1, so);
									offset++;
								} else if (location == LOCATION_NONE) {
									// With no target, indexOf would be -1, so the item is appended
									// at the end instead.
									cmdObjects.add(cmdObjects.size(), so);
								}
							} else {
								// cmdEntry starts as null and afterwards holds the previous
								// dialog's choice, which becomes the preset of the next dialog.
								SelectCmdDlg dlg = new SelectCmdDlg(
										null,
										fn,
										cmdEntry,
										foxService,
										true);
								dlg.setNumOfSameDesc(numOfSame);
								if (dlg.open() == IDialogConstants.OK_ID) {
									cmdEntry = dlg.getCmdEntry();
									SchedCmdObject so = new SchedCmdObject();
									so.node = fn;
									so.key = cmdEntry.getKey();
									so.name = cmdEntry.getName();
									so.cmdEntry = cmdEntry;

									if (dlg.isBooleanSelected()) {
										System.out.println("Bool selected, val=" + so.cmdEntry.getValue());

										isBoolean = true;
										so.isBoolean = isBoolean;
										so.cmdEntry.setValue(null);
										if (cmdObjects == schedObjectsStart) {
											schedObjectsEnd.add(so);
										} else {
											schedObjectsStart.add(so);
										}
									} else {
										isBoolean = false;
									}
									// Prints the sub-key that createSubKey would produce from the
									// chosen entry.
									System.out.println("SUBKEY:" + createSubKey(so.cmdEntry));

									int index = cmdObjects.indexOf(o) + offset;

									if (location == LOCATION_BEFORE || location == LOCATION_ON) {
										cmdObjects.add(index, so);
									} else if (location == LOCATION_AFTER) {
										cmdObjects.add(index + 1, so);
										offset++;
									} else if (location == LOCATION_NONE) {
										cmdObjects.add(cmdObjects.size(), so);
									}
									// Remembers this choice for the node's descriptor only when
									// the user asked to reuse it.
									if (dlg.isUseSame()) {
										descKeys.put(descId, so.key);
										descFoxCmdEntry.put(descId, so.cmdEntry);
									}
									dirty.setDirty(true);
								} else {
									// Cancelling a dialog stops processing the remaining ids;
									// objects already inserted stay in the lists.
									break;
								}
							}

						}
					}
					// Both viewers are refreshed because a boolean command also lands in the list
					// of the other table.
					viewerStart.setInput(schedObjectsStart);
					viewerEnd.setInput(schedObjectsEnd);
				}
			}
		}

		@Override
		public boolean performDrop(Object data) {

			System.out.println("PerformDrop called:" + data);
			// Returning true reports success; the insertion itself happens in the drop override
			// above.
			return true;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {

			// Every target, operation and transfer type is accepted; drop sorts out where the
			// items go.
			return true;
		}
	}

	//# method createActionTableModel()
	private void createActionTableModel() {

		// Rebuilds both action lists from scratch out of the node's outgoing connections whose
		// source output key is "fire".
		schedObjectsStart.clear();
		schedObjectsEnd.clear();
		List<FoxConnection> fcs = getPartNode().getOutConns();
		if (fcs != null) {
			for (FoxConnection fc : fcs) {
				if ("fire".equals(fc.getSourceOutKey())) {
					SchedCmdObject so = new SchedCmdObject();
					// Each connection's target node, input key and target sub-key are turned into
					// a fresh command entry filled with the stored values.
					FoxNode target = foxService.getFoxNodeById(fc.getTargetId());
					so.node = target;
					so.key = fc.getTargetInKey();
					so.cmdEntry = createCmdEntry(target, so.key, fc.getTargetSubKey());
					// A connection whose command key is not found in the target's input model is
					// skipped and does not appear in either table.
					if (so.cmdEntry == null) {
						System.out.println("Command not found:" + so.key);
						continue;
					}
					// ":1" means start and ":0" means end; any other source sub-key, including
					// none, marks a boolean command, and the same object goes into both lists.
					if (":1".equals(fc.getSourceSubKey())) {
						schedObjectsStart.add(so);
					} else if (":0".equals(fc.getSourceSubKey())) {
						schedObjectsEnd.add(so);
					} else {
						so.isBoolean = true;
						schedObjectsStart.add(so);
						schedObjectsEnd.add(so);
					}
					so.name = so.cmdEntry.getName();
				}
			}
		}

		viewerStart.setInput(schedObjectsStart);
		viewerEnd.setInput(schedObjectsEnd);
	}

	/**
	 * Builds the sub-key string stored on a connection: ":" plus the main value, then "key:value"
	 * for each extra entry with a value, separated by commas, with quotes around values when the
	 * parent entry's type is string. A non-string entry with value 5 and extras a=1, b=null yields
	 * ":5,a:1"; without a main value it yields "a:1", and with no values at all an empty string.
	 */
	private String createSubKey(FoxCmdEntry cmdEntry) {

		StringBuilder sb = new StringBuilder();

		boolean isFirst = true;
		if (cmdEntry.getValue() != null) {
			sb.append(":");
			if (cmdEntry.getType() == Common.TYPE_STRING) {
				sb.append("\"");
			}
			sb.append(cmdEntry.getValue());
			if (cmdEntry.getType() == Common.TYPE_STRING) {
				sb.append("\"");
			}
			isFirst = false;
		}

		if (cmdEntry.getMoreEntries() != null) {
			for (FoxCmdEntry e : cmdEntry.getMoreEntries()) {
				if (e.getValue() != null) {
					if (!isFirst) {
						sb.append(",");
					}
					isFirst = false;
					sb.append(e.getKey());
					sb.append(":");
					if (cmdEntry.getType() == Common.TYPE_STRING) {
						sb.append("\"");
					}
					sb.append(e.getValue());
					if (cmdEntry.getType() == Common.TYPE_STRING) {
						sb.append("\"");
					}
				}
			}
		}

		return sb.toString();
	}

	//# method createCmdEntry(node, key, subKey)
	private FoxCmdEntry createCmdEntry(FoxNode node, String key, String subKey) {

		// Searches the categories of the target's input model for the command key. The break ends
		// only the inner loop, so when several categories contain the key, the match in the last
		// one is used.
		FoxCmdEntry entry = null;
		List<AbstractModelObject> objs = foxService.createInputModel(node);
		if (objs != null) {
			for (AbstractModelObject obj : objs) {
				if (obj instanceof FoxCmdCategory) {
					FoxCmdCategory cats = (FoxCmdCategory) obj;
					if (cats.getCmdObjects() != null) {
						for (FoxCmdEntry e : cats.getCmdObjects()) {
							if (e.getKey().equals(key)) {
								entry = createValueModel(e);
								break;
							}
						}
					}
				}
			}
		}

		// createValueModel returned a fresh copy, so the stored values are written onto that copy
		// rather than onto the input model.
		if (entry != null) {
			// The decoded sub-key sets values: the key "#" sets the main value, other keys set the
			// matching extra entry, and keys with no matching entry are ignored.
			Map<String, String> values = FoxUtils.decodeSubKey(subKey);
			if (values != null) {
				Set<String> keys = values.keySet();
				for (String k : keys) {
					String val = values.get(k);
					if ("#".equals(k)) {
						entry.setValue(val);
					} else {
						if (entry.getMoreEntries() != null) {
							for (FoxCmdEntry xe : entry.getMoreEntries()) {
								if (xe.getKey().equals(k)) {
									xe.setValue(val);
									break;
								}
							}
						}
					}
				}
			}
			return entry;
		} else {
			return null;
		}
	}

	//# method createValueModel(FoxCmdEntry)
	private FoxCmdEntry createValueModel(FoxCmdEntry selected) {

		// Copies the entry and each of its extra entries through createCopyOf, so the result holds
		// no stored values; null input gives null.
		if (selected != null) {
			FoxCmdEntry e = createCopyOf(selected);

			// Without extra entries, the copy's extra-entry list is left as FoxCmdEntry sets it by
			// default.
			if ((selected.getMoreEntries() != null) && !selected.getMoreEntries().isEmpty()) {
				List<FoxCmdEntry> entries = new ArrayList<>();
				for (FoxCmdEntry entry : selected.getMoreEntries()) {
					FoxCmdEntry copy = createCopyOf(entry);
					entries.add(copy);
				}
				e.setMoreEntries(entries);
			}
			return e;
		}
		return null;
	}

	//# method createCopyOf(FoxCmdEntry)
	private FoxCmdEntry createCopyOf(FoxCmdEntry e) {

		// Copies only the descriptive fields; the value and the extra entries are not copied, so
		// the copy starts empty.
		FoxCmdEntry copy = new FoxCmdEntry();
		copy.setEnumeration(e.getEnumeration());
		copy.setKey(e.getKey());
		copy.setName(e.getName());
		copy.setDesc(e.getDesc());
		copy.setUnit(e.getUnit());
		copy.setSubEntry(e.isSubEntry());
		copy.setType(e.getType());
		return copy;
	}

	/**
	 * Writes the connections and data first, then clears the injected dirty state.
	 */
	@Persist
	public void save(MDirtyable dirty) {

		writeSchedulerData();
		dirty.setDirty(false);
	}

	private void writeSchedulerData() {

		// Every existing "fire" connection is deleted before the new ones are added, so the node
		// ends up with exactly the connections in the two lists. The delete request is sent even
		// when none are found, as long as the connection list is not null.
		List<FoxConnection> fcs = getPartNode().getOutConns();
		List<FoxConnection> toDelete = new LinkedList<>();
		if (fcs != null) {
			for (FoxConnection fc : fcs) {
				if ("fire".equals(fc.getSourceOutKey())) {
					toDelete.add(fc);
				}
			}
			foxService.sendDeleteConnections(toDelete.toArray(new FoxConnection[] {}));
		}

		for (SchedCmdObject so : schedObjectsStart) {
			String srcSub = null;
			// A boolean command is sent once from the start list with a null source sub-key, which
			// createActionTableModel reads back as boolean.
			if (!so.isBoolean) {
				srcSub = ":1";
			}
			String sub = createSubKey(so.cmdEntry);
			System.out.println("subKey created:" + sub);
			foxService.sendAddConnection(getPartNode().getId(), "fire", srcSub, null, so.node
					.getId(), so.key, sub, null);

		}

		for (SchedCmdObject so : schedObjectsEnd) {
			// Boolean commands are skipped here because the start loop has already sent them.
			if (!so.isBoolean) {
				String srcSub = ":0";
				String sub = createSubKey(so.cmdEntry);
				System.out.println("subKey created:" + sub);
				foxService.sendAddConnection(getPartNode().getId(), "fire", srcSub, null, so.node
						.getId(), so.key, sub, null);
			}
		}

		// The schedule definitions are sent to the node as JSON through "setdata".
		String jsonData = SchedulerUtils.createJson(schedules.getScheduleEntries());
		foxService.sendCmd(new String[] { getPartNode().getId() }, "setdata", jsonData);
	}

	/**
	 * Handles "updateProperty" events and acts only for this editor's own node, rebuilding the
	 * schedule definitions from its new "data" property.
	 */
	@Optional
	@Inject
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {

		if (node.getId().equals(getPartNode().getId())) {
			String data = (String) node.getPropertyValues().get("data");
			List<ScheduleData> scheduleData = SchedulerUtils.createSchedulerList(data);
			List<ScheduleEntry> scheduleEntries = SchedulerUtils.createScheduleEntries(
					scheduleData,
					foxService);
			// With unsaved edits, the user is asked first: No keeps the local definitions, Yes
			// replaces them.
			if (dirty.isDirty()) {
				if (!MessageDialog.open(
						MessageDialog.QUESTION,
						tableViewer.getTable().getShell(),
						"Schedules changed",
						"Schedule entries were changed externally. Would you like to reload? Note: Unsaved changes on on this scheduler will be lost.",
						SWT.NONE)) {
					return;
				} else {
					System.out.println("overwrite...");
				}
			}
			// Only the schedule definitions are reloaded; the action lists and the dirty state are
			// left as they were.
			schedules.setScheduleEntries(scheduleEntries);
			tableViewer.refresh();
		}
	}
}
