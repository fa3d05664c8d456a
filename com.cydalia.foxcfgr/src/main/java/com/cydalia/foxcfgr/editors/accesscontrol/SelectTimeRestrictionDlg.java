/*
 * Lets the user pick a scheduler node as the time restriction for parentNode and edit that
 * scheduler's schedule entries in place. The left table always starts with an "anytime" row whose
 * id is null. The rows after it are either the nodes wired to parentNode through a "fire" output,
 * or every "fox.scheduler" node when Show All is checked. Selecting a row sets
 * selectedSchedulerNodeId, which drives the right-hand entry table; every entry add, delete or
 * cell edit writes the whole list back with a "setdata" command. Scheduler additions and removals
 * are reported to the listener alongside the node and connection commands sent through foxService,
 * and getSelectedSchedulerId turns the final choice into the number after "sch" in the
 * connection's input key.
 */
package com.cydalia.foxcfgr.editors.accesscontrol;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleData;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntries;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntry;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntryDlg;
import com.cydalia.foxcfgr.editors.scheduler.SchedulerUtils;
import com.cydalia.foxcfgr.editors.scheduler.SchedulesContentProvider;
import com.cydalia.foxcfgr.editors.scheduler.SchedulesLabelProvider;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.MyWizardDialog;
import com.cydalia.foxcfgr.wizards.FoxNodeEntry;
import com.cydalia.foxcfgr.wizards.NewFoxNodeWizard;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SelectTimeRestrictionDlg extends MyDialog {
	/**
	 * Shown for the Scheduler row whose id is null, the "anytime" choice.
	 */
	private static final Image ANYTIME_IMAGE = FoxService.getImage("Anytime.png");

	private FoxService foxService;
	/**
	 * commandService and handlerService are used here only to build the NewFoxNodeWizard in add.
	 */
	ECommandService commandService;
	EHandlerService handlerService;

	/**
	 * Gets addNewSchedDef and removeSchedDef calls whose numbers form the "sch"+number input keys
	 * on parentNode.
	 */
	private IAccessControlListener listener;
	/**
	 * Viewer input of the left table; updateSchedulersTableViewer swaps its schedulers list, so a
	 * plain refresh is enough once this object is the input.
	 */
	private SchedulerContainer container;
	/**
	 * Node id of the selected row, null when nothing or the anytime row is selected; read by
	 * changeSchedulerSelection, delete and getSelectedSchedulerId.
	 */
	private String selectedSchedulerNodeId;
	/**
	 * The node being restricted; a scheduler counts as linked when a connection runs from its
	 * "fire" output to this node on an input key starting with "sch".
	 */
	private FoxNode parentNode;

	private TableViewer tableViewer;
	private Button showAllCheckBox;
	private ImageButton deleteButton;

	private Composite grpScheduleDefinitionComposite;
	private Label grpScheduleDefinitionLabel;
	private TableViewer grpScheduleDefinitionTableViewer;
	private ImageButton grpScheduleDefintionDeleteButton;
	private ImageButton grpScheduleDefintionAddButton;

	/**
	 * Set by changeSchedulerSelection and used by saveNewJsonData; they keep their last values
	 * when the selection is cleared, but the entry controls are disabled then.
	 */
	private ScheduleEntries currentScheduleEntries;
	private FoxNode currentSchedulerNode;

	public SelectTimeRestrictionDlg(Shell parentShell, FoxService foxService, ECommandService commandService, EHandlerService handlerService,
			FoxNode parentNode, IAccessControlListener listener) {
		super(parentShell, Loc.get("select_time_restriction"), null, new Point(800, 500));
		this.foxService = foxService;
		this.commandService = commandService;
		this.handlerService = handlerService;
		this.parentNode = parentNode;
		this.listener = listener;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The field must exist before updateSchedulersTableViewer runs below, since that method
		// fills its schedulers list.
		container = new SchedulerContainer();

		parent.setLayout(new GridLayout(1, false));
		// This local composite shadows the field, so within this method "container" means the
		// composite, while the inner listeners and updateSchedulersTableViewer still use the
		// field.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, true));

		showAllCheckBox = new Button(container, SWT.CHECK);
		showAllCheckBox.setText(Loc.get("show_all"));
		showAllCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The input is already set when the user can click, so the list is rebuilt with
		// refresh=true.
		showAllCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateSchedulersTableViewer(showAllCheckBox.getSelection(), true);
				super.widgetSelected(e);
			}
		});

		SashForm sashForm = new SashForm(container, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite schedulesComposite = new Composite(sashForm, SWT.NONE);
		schedulesComposite.setLayout(new GridLayout(3, false));

		Label schedulesLabel = new Label(schedulesComposite, SWT.NONE);
		schedulesLabel.setText(Loc.get("schedulers") + " : ");
		schedulesLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		// Stays disabled until setTimeSettingsCompositeEnabled(true) runs for a selected scheduler
		// node that exists.
		deleteButton = new ImageButton(schedulesComposite, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});
		deleteButton.setEnabled(false);

		ImageButton addButton = new ImageButton(schedulesComposite, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});

		tableViewer = new TableViewer(schedulesComposite, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// Any Scheduler row enables OK, including the anytime row, which leaves
		// selectedSchedulerNodeId null so getSelectedSchedulerId returns null;
		// changeSchedulerSelection then loads or clears the right side.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (sel != null && sel.getFirstElement() != null) {
					if (sel.getFirstElement() instanceof Scheduler) {
						selectedSchedulerNodeId = ((Scheduler) sel.getFirstElement()).id;
						getButton(Dialog.OK).setEnabled(true);
					} else {
						selectedSchedulerNodeId = null;
						getButton(Dialog.OK).setEnabled(false);
					}
				} else {
					selectedSchedulerNodeId = null;
					getButton(Dialog.OK).setEnabled(false);
				}
				changeSchedulerSelection();
			}
		});
		tableViewer.setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				// A row whose node can no longer be found gets an empty cell; a node without a
				// descriptor shows its name with no icon.
				if (cell.getElement() != null && cell.getElement() instanceof Scheduler) {
					Scheduler scheduler = (Scheduler) cell.getElement();
					if (scheduler.id == null) {
						cell.setText(Loc.get("anytime"));
						cell.setImage(ANYTIME_IMAGE);
					} else {
						FoxNode fn = foxService.getFoxNodeById(scheduler.id);
						if (fn != null) {
							cell.setText(fn.getName());
							FoxNodeDesc fnd = foxService.getFoxNodeDescById(fn.getDescId());
							if (fnd != null) {
								cell.setImage(fnd.getIcon());
							} else {
								cell.setImage(null);
							}
						} else {
							cell.setText("");
							cell.setImage(null);
						}
					}
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			}
		});

		tableViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				// Returns container.schedulers, whose first element is the anytime row.
				if (inputElement != null && inputElement instanceof SchedulerContainer) {
					return ((SchedulerContainer) inputElement).schedulers.toArray();
				} else {
					return null;
				}
			}
		});

		// The first fill passes refresh=false, which makes the container the input; later calls
		// only refresh.
		updateSchedulersTableViewer(showAllCheckBox.getSelection(), false);

		Group timeSettingsGroup = new Group(sashForm, SWT.NONE);
		timeSettingsGroup.setLayout(new GridLayout(1, true));
		timeSettingsGroup.setText(Loc.get("time_settings"));
		createGrpScheduleDefinitionComposite(timeSettingsGroup);
		// The right side starts disabled, showing an empty entry list until a scheduler is
		// selected.
		setTimeSettingsCompositeEnabled(false);

		// The schedulers list gets one part of the width and the time settings two.
		sashForm.setWeights(new int[] { 1, 2 });
		return container;
	}

	/**
	 * Builds the right pane: a label and the delete and add buttons in a 3-column grid, with the
	 * entry table spanning all three columns below them and nine editable columns.
	 */
	private void createGrpScheduleDefinitionComposite(Group parent) {
		grpScheduleDefinitionComposite = new Composite(parent, SWT.NONE);
		grpScheduleDefinitionComposite.setLayout(new GridLayout(3, false));
		grpScheduleDefinitionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		grpScheduleDefinitionLabel = new Label(grpScheduleDefinitionComposite, SWT.NONE);
		grpScheduleDefinitionLabel.setText(Loc.get("schedule_definitions") + " : ");
		grpScheduleDefinitionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		grpScheduleDefintionDeleteButton = new ImageButton(grpScheduleDefinitionComposite, "Delete", Loc.get("delete"));
		grpScheduleDefintionDeleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteTimeDef();
				super.mouseDown(e);
			}
		});
		grpScheduleDefintionDeleteButton.setEnabled(false);

		grpScheduleDefintionAddButton = new ImageButton(grpScheduleDefinitionComposite, "cmd_Add", Loc.get("add"));
		grpScheduleDefintionAddButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addTimeDef();
				super.mouseDown(e);
			}
		});

		grpScheduleDefinitionTableViewer = new TableViewer(grpScheduleDefinitionComposite, SWT.BORDER | SWT.FULL_SELECTION);
		Table table = grpScheduleDefinitionTableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		grpScheduleDefinitionTableViewer.setContentProvider(new SchedulesContentProvider());
		LabelProvider lp = new SchedulesLabelProvider();
		grpScheduleDefinitionTableViewer.setLabelProvider(lp);

		// Deleting entries is possible only while at least one entry is selected.
		ISelectionChangedListener scheduleEntrySelectionListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel != null && sel.getFirstElement() != null) {
					grpScheduleDefintionDeleteButton.setEnabled(true);
				} else {
					grpScheduleDefintionDeleteButton.setEnabled(false);
				}
			}
		};
		grpScheduleDefinitionTableViewer.addSelectionChangedListener(scheduleEntrySelectionListener);

		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// keyPressed runs the same deleteTimeDef as a click, with the entry table given as the
		// control and STANDARD_DELETE as the key.
		grpScheduleDefintionDeleteButton.setKeyListener(new KeyListener(new Control[] { grpScheduleDefinitionTableViewer.getTable() }, true,
				KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				deleteTimeDef();
			}
		});

		grpScheduleDefintionAddButton.setKeyListener(new KeyListener(new Control[] { grpScheduleDefinitionTableViewer.getTable() }, true,
				KeyListener.STANDARD_ADD) {

			@Override
			public void keyPressed() {
				addTimeDef();
			}
		});

		// Each column passes its index 0 to 8, used both as the SchedulesLabelProvider column in
		// getValue and as the part ScheduleEntryDlg edits.
		TableViewerColumn tableViewerColumn = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnId = tableViewerColumn.getColumn();
		tblclmnId.setWidth(26);
		tblclmnId.setText(Loc.get("id"));
		setEditingSupportSchedDef(tableViewerColumn, 0);

		TableViewerColumn tableViewerColumnStart = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnStartTime = tableViewerColumnStart.getColumn();
		tblclmnStartTime.setWidth(66);
		tblclmnStartTime.setText(Loc.get("start_time"));
		setEditingSupportSchedDef(tableViewerColumnStart, 1);

		TableViewerColumn tableViewerColumnEnd = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnEntTime = tableViewerColumnEnd.getColumn();
		tblclmnEntTime.setWidth(69);
		tblclmnEntTime.setText(Loc.get("end_time"));
		setEditingSupportSchedDef(tableViewerColumnEnd, 2);

		TableViewerColumn tableViewerColumnDur = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnDuration = tableViewerColumnDur.getColumn();
		tblclmnDuration.setWidth(60);
		tblclmnDuration.setText(Loc.get("duration"));
		setEditingSupportSchedDef(tableViewerColumnDur, 3);

		TableViewerColumn tableViewerColumnWd = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnWeekdays = tableViewerColumnWd.getColumn();
		tblclmnWeekdays.setWidth(80);
		tblclmnWeekdays.setText(Loc.get("weekdays"));
		setEditingSupportSchedDef(tableViewerColumnWd, 4);

		TableViewerColumn tableViewerColumnDays = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnDays = tableViewerColumnDays.getColumn();
		tblclmnDays.setWidth(37);
		tblclmnDays.setText(Loc.get("days"));
		setEditingSupportSchedDef(tableViewerColumnDays, 5);

		TableViewerColumn tableViewerColumnMonths = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnMonths = tableViewerColumnMonths.getColumn();
		tblclmnMonths.setWidth(60);
		tblclmnMonths.setText(Loc.get("months"));
		setEditingSupportSchedDef(tableViewerColumnMonths, 6);

		TableViewerColumn tableViewerColumnYears = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnYears = tableViewerColumnYears.getColumn();
		tblclmnYears.setWidth(48);
		tblclmnYears.setText(Loc.get("years"));
		setEditingSupportSchedDef(tableViewerColumnYears, 7);

		TableViewerColumn tableViewerColumnCal = new TableViewerColumn(grpScheduleDefinitionTableViewer, SWT.NONE);
		TableColumn tblclmnCalendar = tableViewerColumnCal.getColumn();
		tblclmnCalendar.setWidth(100);
		tblclmnCalendar.setText(Loc.get("calendar"));
		setEditingSupportSchedDef(tableViewerColumnCal, 8);
	}

	/**
	 * A blank entry is edited with column index 1, the start time column; only on OK is it
	 * appended and the full list saved, while Cancel discards it.
	 */
	private void addTimeDef() {
		ScheduleEntry se = new ScheduleEntry();
		ScheduleEntryDlg dlg = new ScheduleEntryDlg(grpScheduleDefinitionTableViewer.getControl().getShell(), se, 1,
				foxService);
		if (dlg.open() == Dialog.OK) {
			currentScheduleEntries.addScheduleEntry(se);
			saveNewJsonData();
		}
	}

	/**
	 * Removes every selected entry first, then saves once; an empty selection saves the list
	 * unchanged.
	 */
	private void deleteTimeDef() {
		IStructuredSelection sel = (IStructuredSelection) grpScheduleDefinitionTableViewer.getSelection();
		if (sel != null) {
			for (Object o : sel.toArray()) {
				currentScheduleEntries.removeScheduleEntry((ScheduleEntry) o);
			}
			saveNewJsonData();
		}

	}

	/**
	 * Reads the node's "data" property, parses it into ScheduleData and then into ScheduleEntry
	 * objects, and binds the entry table to the "scheduleEntries" bean property of a new
	 * ScheduleEntries; a missing node disables the pane instead.
	 */
	private void changeSchedulerSelection() {
		if (selectedSchedulerNodeId == null) {
			setTimeSettingsCompositeEnabled(false);
		} else {
			currentSchedulerNode = foxService.getFoxNodeById(selectedSchedulerNodeId);
			if (currentSchedulerNode != null) {
				String data = (String) currentSchedulerNode.getPropertyValues().get("data");
				List<ScheduleData> scheduleData = SchedulerUtils.createSchedulerList(data);
				List<ScheduleEntry> scheduleEntries = SchedulerUtils.createScheduleEntries(scheduleData, foxService);
				currentScheduleEntries = new ScheduleEntries();
				currentScheduleEntries.setScheduleEntries(scheduleEntries);

				// The providers are set again before setInput, so the new observable list is shown
				// with the same label columns.
				grpScheduleDefinitionTableViewer.setContentProvider(new SchedulesContentProvider());
				LabelProvider lp = new SchedulesLabelProvider();
				grpScheduleDefinitionTableViewer.setLabelProvider(lp);

				IObservableList input = BeanProperties.list(ScheduleEntries.class, "scheduleEntries").observe(currentScheduleEntries);
				grpScheduleDefinitionTableViewer.setInput(input);
				setTimeSettingsCompositeEnabled(true);
			} else {
				setTimeSettingsCompositeEnabled(false);
			}
		}
	}

	/**
	 * Always sends the complete entry list as JSON, never a single change, so any edit rewrites
	 * the node's whole schedule.
	 */
	private void saveNewJsonData() {
		String jsonData = SchedulerUtils.createJson(currentScheduleEntries.getScheduleEntries());
		foxService.sendCmd(new String[] { currentSchedulerNode.getId() }, "setdata", jsonData);
	}

	/**
	 * The entry delete button is always turned off because the entry selection starts empty after
	 * a reload or clear.
	 */
	private void setTimeSettingsCompositeEnabled(boolean enabled) {
		deleteButton.setEnabled(enabled);
		grpScheduleDefinitionComposite.setEnabled(enabled);
		grpScheduleDefinitionLabel.setEnabled(enabled);
		grpScheduleDefinitionTableViewer.getTable().setEnabled(enabled);
		grpScheduleDefintionDeleteButton.setEnabled(false);
		grpScheduleDefintionAddButton.setEnabled(enabled);
		// Disabling puts an empty ScheduleEntries in place, so no rows of a previously selected
		// scheduler stay visible.
		if (!enabled) {
			IObservableList input = BeanProperties.list(ScheduleEntries.class, "scheduleEntries").observe(new ScheduleEntries());
			grpScheduleDefinitionTableViewer.setInput(input);
		}
	}

	/**
	 * Adds dialog-based editing to one column, where col selects the part of the entry the dialog
	 * opens on.
	 */
	private void setEditingSupportSchedDef(TableViewerColumn column, final int col) {
		column.setEditingSupport(new EditingSupport(grpScheduleDefinitionTableViewer) {
			@Override
			protected CellEditor getCellEditor(final Object element) {
				// The dialog edits a copy of the entry, with col choosing which part to edit. OK
				// returns the edited copy, which setValue puts in place of the original; Cancel
				// returns null.
				DialogCellEditor editor = new DialogCellEditor(grpScheduleDefinitionTableViewer.getTable()) {
					protected Object openDialogBox(Control cellEditorWindow) {
						ScheduleEntry se = (ScheduleEntry) element;
						ScheduleEntry copy = se.getCopy();

						ScheduleEntryDlg dlg = new ScheduleEntryDlg(cellEditorWindow.getShell(), copy, col, foxService);
						if (dlg.open() == Dialog.OK) {
							return copy;
						}
						return null;
					}
				};
				return editor;

			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				// The value is only the column text from SchedulesLabelProvider, shown in the
				// cell; the dialog edits a copy of the entry itself, not this text.
				if (element instanceof ScheduleEntry) {
					ScheduleEntry entry = (ScheduleEntry) element;
					SchedulesLabelProvider lp = (SchedulesLabelProvider) grpScheduleDefinitionTableViewer.getLabelProvider();
					return lp.getColumnText(element, col);
				}
				return "noValue";
			}

			@Override
			protected void setValue(Object element, Object value) {
				// Cancel yields null and is skipped. An edited copy replaces the original at its
				// index in a new list, and setScheduleEntries stores it before it is saved and the
				// table refreshed; an entry no longer in the list changes nothing.
				if (value instanceof ScheduleEntry && value != element) {
					List<ScheduleEntry> entries = new LinkedList<ScheduleEntry>(currentScheduleEntries.getScheduleEntries());
					int idx = entries.indexOf(element);
					if (idx >= 0) {
						entries.set(idx, (ScheduleEntry) value);
						currentScheduleEntries.setScheduleEntries(entries);
						saveNewJsonData();
						grpScheduleDefinitionTableViewer.refresh();
					}
				}
			}
		});
	}

	/**
	 * Holder used as the input of the left table.
	 */
	private class SchedulerContainer {
		List<Scheduler> schedulers;
	}

	/**
	 * One row of the left table; a null id stands for "anytime".
	 */
	private class Scheduler {
		String id;
	}

	/**
	 * Runs the node wizard for the "fox.scheduler" descriptor. If it created anything, Show All is
	 * switched on so the new nodes can show up as they arrive. Each entry gets a number from
	 * listener.addNewSchedDef, and sendAddNode is given parentNode's id, "fire" and "sch"+number;
	 * for example, a returned 3 gives the key "sch3", the same pattern that delete and
	 * getSelectedSchedulerId look for.
	 */
	private void add() {
		NewFoxNodeWizard wizard = new NewFoxNodeWizard(foxService, commandService, handlerService, foxService.getFoxNodeDescById("fox.scheduler"));
		MyWizardDialog dialog = new MyWizardDialog(Display.getCurrent().getActiveShell(), wizard);
		if (dialog.open() == Dialog.OK) {
			if (wizard.getEntries().size() > 0) {
				showAllCheckBox.setSelection(true);
				updateSchedulersTableViewer(true, true);
			}
			for (FoxNodeEntry ne : wizard.getEntries()) {
				String name = ne.getName();
				String desc = ne.getDesc();
				String foxdesc = wizard.getSelectedFoxDesc().getId();

				// Create new connection
				int id = listener.addNewSchedDef(name);
				foxService.sendAddNode(foxdesc, parentNode.getId(), name, desc, null, null, null, null, parentNode.getId(), "fire",
						"sch" + id);
			}
		}
	}

	/**
	 * Finds the first connection from the scheduler's "fire" output to parentNode on an "sch" key.
	 * If that is the node's only link, with no inputs and one output, the user chooses between
	 * deleting the node or just the connection. Otherwise only the connection goes. A node with no
	 * outputs can be deleted after confirmation without any listener call. Outputs that include no
	 * matching connection lead to no action.
	 */
	private void delete() {
		if (selectedSchedulerNodeId != null) {
			FoxNode schedulerNode = foxService.getFoxNodeById(selectedSchedulerNodeId);
			if (schedulerNode != null) {
				if (schedulerNode.getOutConns() != null && schedulerNode.getOutConns().size() > 0) {
					FoxConnection deleteConnection = null;
					for (FoxConnection con : schedulerNode.getOutConns()) {
						if (con.getSourceOutKey().equals("fire") && con.getTargetId().equals(parentNode.getId())
								&& con.getTargetInKey().startsWith("sch")) {
							deleteConnection = con;
							break;
						}
					}
					if (deleteConnection != null) {
						if ((schedulerNode.getInConns() == null || schedulerNode.getInConns().size() == 0) && schedulerNode.getOutConns().size() == 1) {
							if (MessageDialog.openQuestion(deleteButton.getShell(), Loc.get("delete_scheduler"), Loc.get("delete_scheduler_text"))) {
								// Delete processor
								listener.removeSchedDef(getSelectedSchedulerId(false));
								foxService.sendDeleteNode(schedulerNode.getId());
							} else {
								// only delete connection
								listener
										.removeSchedDef(getSelectedSchedulerId(false));
								foxService.sendDeleteConnections(deleteConnection);
							}
						} else {
							// Only delete this connection
							listener.removeSchedDef(getSelectedSchedulerId(false));
							foxService.sendDeleteConnections(deleteConnection);
						}
					}

				} else {
					// just delete processor
					if (MessageDialog.openQuestion(deleteButton.getShell(), Loc.get("delete_scheduler"), Loc.get("delete_scheduler_text"))) {
						// Delete processor
						foxService.sendDeleteNode(schedulerNode.getId());
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the row list with the anytime row first. Show All adds every "fox.scheduler" node.
	 * Otherwise it adds each source of parentNode's incoming connections whose output key is
	 * "fire" and whose node still exists, without checking the input key. A scheduler wired twice
	 * appears twice.
	 */
	private void updateSchedulersTableViewer(boolean showAll, boolean refresh) {
		container.schedulers = new LinkedList<Scheduler>();
		container.schedulers.add(new Scheduler());
		if (showAll) {
			List<FoxNode> schedulerNodes = foxService.getFoxNodesWithDescId("fox.scheduler");
			if (schedulerNodes != null) {
				for (FoxNode fn : schedulerNodes) {
					Scheduler scheduler = new Scheduler();
					scheduler.id = fn.getId();
					container.schedulers.add(scheduler);
				}
			}
		} else {
			List<FoxConnection> fcs = parentNode.getInConns();
			if (fcs != null) {
				for (FoxConnection fc : fcs) {
					if (fc.getSourceId() != null && fc.getSourceOutKey() != null && fc.getSourceOutKey().equals("fire")) {
						String sourceId = fc.getSourceId();
						FoxNode sourceNode = foxService.getFoxNodeById(sourceId);
						if (sourceNode != null) {
							Scheduler scheduler = new Scheduler();
							scheduler.id = sourceNode.getId();
							container.schedulers.add(scheduler);
						}
					}
				}
			}
		}

		// Before the input is set, refresh would have nothing to show, which is why the first call
		// sets the input.
		if (refresh) {
			tableViewer.refresh();
		} else {
			tableViewer.setInput(container);
		}
	}

	/**
	 * Meant for reading the choice after OK; when the chosen scheduler is not yet wired to
	 * parentNode, this also creates the connection.
	 */
	public Integer getSelectedSchedulerId() {
		return getSelectedSchedulerId(true);
	}

	/**
	 * Worked case: a "fire" connection to parentNode on key "sch12" gives substring(3) = "12" and
	 * returns 12. A key such as "schX" fails parsing and the loop goes on, but connectionExist is
	 * already true, so nothing is created and null comes back. With no matching connection and
	 * withAddNewSchedDef true, the listener hands out a new number, a connection on "sch"+number
	 * is sent and that number returned. The anytime row or a missing node returns null.
	 */
	private Integer getSelectedSchedulerId(boolean withAddNewSchedDef) {
		if (selectedSchedulerNodeId != null) {
			FoxNode node = foxService.getFoxNodeById(selectedSchedulerNodeId);
			if (node != null) {
				boolean connectionExist = false;
				for (FoxConnection con : node.getOutConns() != null ? node.getOutConns() : new LinkedList<FoxConnection>()) {
					if (con.getSourceOutKey().equals("fire") && con.getTargetId().equals(parentNode.getId())
							&& con.getTargetInKey().startsWith("sch")) {
						connectionExist = true;
						try {
							String idAsString = con.getTargetInKey().substring(3, con.getTargetInKey().length());
							return Integer.parseInt(idAsString);
						} catch (Exception e) {
							// do nothing
						}
					}
				}

				if (!connectionExist) {
					if (withAddNewSchedDef) {
						int id = listener.addNewSchedDef(node.getName());
						foxService.sendAddConnection(node.getId(), "fire", parentNode.getId(), "sch" + id);
						return id;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only Show All needs a rebuild here, since without it the list depends on connections, which
	 * connectionUpdated covers.
	 */
	public void schedulerAdded() {
		if (showAllCheckBox.getSelection()) {
			updateSchedulersTableViewer(true, true);
		}
	}

	/**
	 * Rebuilds in whichever mode the checkbox shows.
	 */
	public void connectionUpdated() {
		updateSchedulersTableViewer(showAllCheckBox.getSelection(), true);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts disabled; the left table's selection listener enables it once a row is picked.
		super.createButtonsForButtonBar(parent);
		getButton(Dialog.OK).setEnabled(false);
	}
}
