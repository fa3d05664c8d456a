/*
 * Builds a dialog for editing one price definition: a price per unit plus a weekly schedule of
 * seven day rows, each with an included flag and a list of in-day time ranges stored as seconds
 * from midnight. The constructor loads an existing PTPriceDef's schedule into those WeekDay rows.
 * The price spinner writes the price field. Selecting rows in the week table sets
 * currentSelection, which the time table shows and which the include checkbox and the add and
 * delete buttons act on. A caller reads the result through getPrice and getWeekTimes, which groups
 * included days with identical ranges into PTInWeekTimeDef entries with weekday bitmasks.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class PTAddPriceDefDlg extends MyDialog{
	

	
	/**
	 * Lists the seven WeekDay rows; SWT.MULTI lets several days be selected and edited together.
	 */
	private TableViewer weekTableViewer; 
	/**
	 * Shows the ranges of the current selection: for one day its own DayTime list, for several
	 * days only the ranges they all share.
	 */
	private TableViewer timeTableViewer; 
	
	private ImageButton addTimeButton;
	private ImageButton deleteTimeButton;
	
	
	
	
	/**
	 * Starts disabled and is enabled only once a WeekDay is selected, so its listener never runs
	 * while currentSelection is still null.
	 */
	private Button includeCheckBox;
	
	private String unit;
	private String currency;
	
	/**
	 * Price in currency per unit, kept in step with the spinner by its modify listener and
	 * returned by getPrice.
	 */
	private double price;
	
	/**
	 * Holds Monday to Sunday in that order until getWeekTimes first moves Sunday to the front; the
	 * constructors rely on the Monday-first order when they map positions to weekday constants.
	 */
	private List<WeekDay> weekDays = new LinkedList<>();
	
	/**
	 * Null until the first week-table selection that contains a WeekDay; after that it is replaced
	 * on every such selection and is not cleared when the selection becomes empty.
	 */
	private Selection currentSelection;
	
	

	/**
	 * Starts a new definition with price 0 and all seven days excluded with no time ranges.
	 */
	public PTAddPriceDefDlg(Shell parentShell, String unit, String currency) {
		
		super(parentShell, Loc.get("add_price_definition"), "cmd_Add", new Point(600, 400));

		this.unit = unit;
		this.currency = currency;
		price = 0;
		
		weekDays.add(new WeekDay(Loc.get("monday")));
		weekDays.add(new WeekDay(Loc.get("tuesday")));
		weekDays.add(new WeekDay(Loc.get("wednesday")));
		weekDays.add(new WeekDay(Loc.get("thursday")));
		weekDays.add(new WeekDay(Loc.get("friday")));
		weekDays.add(new WeekDay(Loc.get("saturday")));
		weekDays.add(new WeekDay(Loc.get("sunday")));
				
	}
	
	
	/**
	 * Loads an existing definition: the price comes from priceDef, and each day takes its included
	 * flag and time ranges from the first PTInWeekTimeDef whose weekday mask contains that day's
	 * constant.
	 */
	public PTAddPriceDefDlg(Shell parentShell, String unit, String currency,  PTPriceDef priceDef) {
		
		super(parentShell, Loc.get("add_price_definition"), "cmd_Add", new Point(600, 400));

		this.unit = unit;
		this.currency = currency;
		
		price = priceDef.getCurrencyPerSIUnitHour();
			
		
		weekDays.add(new WeekDay(Loc.get("monday")));
		weekDays.add(new WeekDay(Loc.get("tuesday")));
		weekDays.add(new WeekDay(Loc.get("wednesday")));
		weekDays.add(new WeekDay(Loc.get("thursday")));
		weekDays.add(new WeekDay(Loc.get("friday")));
		weekDays.add(new WeekDay(Loc.get("saturday")));
		weekDays.add(new WeekDay(Loc.get("sunday")));
		
		
		// With no week definitions, every day stays excluded and only the price is loaded.
		if(priceDef.getTimeList() == null || priceDef.getTimeList().size() <= 0)
			return;
		
		// Maps each row, by its Monday-first position, to the PTPriceDef weekday constant that is
		// tested against each definition's bitmask.
		Map<WeekDay, Integer> weekDaysIds = new HashMap<WeekDay, Integer>();
		weekDaysIds.put(weekDays.get(0), PTPriceDef.MON);
		weekDaysIds.put(weekDays.get(1), PTPriceDef.TUE);
		weekDaysIds.put(weekDays.get(2), PTPriceDef.WED);
		weekDaysIds.put(weekDays.get(3), PTPriceDef.THU);
		weekDaysIds.put(weekDays.get(4), PTPriceDef.FRI);
		weekDaysIds.put(weekDays.get(5), PTPriceDef.SAT);
		weekDaysIds.put(weekDays.get(6), PTPriceDef.SUN);
		
		for(WeekDay weekDay: weekDays){
			for(PTInWeekTimeDef inTimeWeekDef: priceDef.getTimeList()){
				// A nonzero AND means the definition's mask includes this day's bit.
				if((inTimeWeekDef.getWeekdays() & weekDaysIds.get(weekDay)) > 0){
					
					weekDay.included = true;
					// A fresh list is set even when the definition has no in-day ranges, so the
					// day is included with an empty list, which the week table shows as "all".
					weekDay.dayTimes = new LinkedList<DayTime>();
					
					if(inTimeWeekDef.getInDayTimes() != null && inTimeWeekDef.getInDayTimes().size() > 0){
						
						for(PTInDayTimeRange idtr: inTimeWeekDef.getInDayTimes()){
							DayTime dayTime = new DayTime();
							dayTime.from = idtr.getFrom();
							dayTime.to = idtr.getTo();
							weekDay.dayTimes.add(dayTime);
						}
					}
					// only the first matching definition is used for a day
					break;
				}
			}
		}
				
	}
	

	
	
	/**
	 * Builds the price row, the week table on the left and, on the right, the include checkbox,
	 * add and delete buttons and the time table. The listeners share currentSelection and the
	 * WeekDay objects, so a change to a day is shown by refreshing weekTableViewer and resetting
	 * or refreshing timeTableViewer's input.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(3, false));
		
		
		Composite priceContainer = new Composite(container, SWT.NONE);
	    GridLayout priceContainerGL = new GridLayout(3, false);
	    priceContainerGL.marginWidth = 0;
	    priceContainerGL.marginHeight = 0;
	    priceContainer.setLayout(priceContainerGL);
	    priceContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
	    
	    Label defaultPriceLabel = new Label(priceContainer, SWT.NONE);
	    defaultPriceLabel.setText(Loc.get("price") + " (" + unit + ") : ");
	    defaultPriceLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
	    
	    final Spinner spinner = new Spinner(priceContainer, SWT.BORDER);
	    spinner.setMaximum(100000);
	    spinner.setMinimum(0);
	    spinner.setDigits(2);
	    // The spinner holds hundredths with two digits shown. For example, 12.34 becomes 1234, the
	    // value is rounded to whole hundredths, and the maximum of 100000 means 1000.00.
	    spinner.setSelection((int)Math.round(price * 100));
	    spinner.addModifyListener(new ModifyListener() {
	    	@Override
	    	public void modifyText(ModifyEvent e) {
	    		// Converts hundredths back to the price, for example 1234 becomes 12.34.
	    		price = spinner.getSelection()/(double)100;
	    	}
		});
	    spinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	    
	    Label currencyLabel = new Label(priceContainer, SWT.NONE);
	    currencyLabel.setText(" " + currency);
	    currencyLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	    
		Group timeTableGroup = new Group(container, SWT.NONE);
		timeTableGroup.setText(Loc.get("time_table"));
		timeTableGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		timeTableGroup.setLayout(new GridLayout(2, true));

		weekTableViewer = new TableViewer(timeTableGroup, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		weekTableViewer.getTable().setHeaderVisible(true);
		weekTableViewer.getTable().setLinesVisible(true);
		weekTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// One provider serves both columns: column 0 shows the day name and column 1 a summary of
		// its ranges, both black when the day is included and gray otherwise.
		CellLabelProvider lp = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (!(cell.getElement() instanceof WeekDay))
					return;
				WeekDay weekDay = (WeekDay) cell.getElement();
				if (cell.getColumnIndex() == 0) {
					cell.setText(weekDay.name);
					if (weekDay.included)
						cell.setForeground(ColorConstants.black);
					else
						cell.setForeground(ColorConstants.gray);

					cell.setImage(null);
				} else if (cell.getColumnIndex() == 1) {
					// With no ranges the summary is "all" for an included day and "none" for an
					// excluded one; any ranges replace it, whatever the included flag is.
					String text = weekDay.included ? Loc.get("all") : Loc.get("none");
					if (weekDay.dayTimes != null && weekDay.dayTimes.size() > 0) {
						text = "";
						int index = 0;
						for (DayTime dt : weekDay.dayTimes) {
							if (index > 0)
								text += ", ";
							// Each range is shown as HH:MM - HH:MM, so 28800 to 43200 reads "08:00
							// - 12:00", and several ranges are joined with ", ".
							text += getHour(dt.from) + ":" + getMinute(dt.from) + " - " + getHour(dt.to) + ":" + getMinute(dt.to);
							index++;
						}
					}

					cell.setText(text);
					if (weekDay.included)
						cell.setForeground(ColorConstants.black);
					else
						cell.setForeground(ColorConstants.gray);

					cell.setImage(null);
				}
			}
		};
		weekTableViewer.setLabelProvider(lp);
		// The input is the weekDays list itself, so the table shows the live WeekDay objects in
		// their current order.
		weekTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement == null)
					return null;
				@SuppressWarnings("unchecked")
				List<WeekDay> weekDays = (List<WeekDay>) inputElement;
				return weekDays.toArray();
			}
		});

		TableViewerColumn nameColumn = new TableViewerColumn(weekTableViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(100);
		nameColumn.setLabelProvider(lp);

		TableViewerColumn timeColumn = new TableViewerColumn(weekTableViewer, SWT.NONE);
		timeColumn.getColumn().setText(Loc.get("time"));
		timeColumn.getColumn().setWidth(100);
		timeColumn.setLabelProvider(lp);

		UIUtils.autoResizeColumns(weekTableViewer.getTable(), timeColumn.getColumn(), nameColumn.getColumn());

		weekTableViewer.setInput(weekDays);

		// Rebuilds currentSelection from all selected WeekDay rows, shows their common ranges in
		// the time table and sets the include checkbox from their combined included state.
		weekTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				IStructuredSelection sel = (IStructuredSelection) weekTableViewer.getSelection();
				
				// With nothing selected, the add button, delete button and checkbox are all
				// disabled, while the time table keeps its last input.
				if (sel == null || sel.getFirstElement() == null || !(sel.getFirstElement() instanceof WeekDay)){
					
					addTimeButton.setEnabled(false);
					deleteTimeButton.setEnabled(false);
					
					includeCheckBox.setEnabled(false);
					return;
				}
				
				
				// A new Selection object is built on each change; passing it to setInput makes the
				// time table compute its rows again.
				currentSelection = new Selection();

				List<WeekDay> selectedWeekDays = new LinkedList<WeekDay>();
				for (Object o : sel.toArray()) {
					if (o instanceof WeekDay) {
						selectedWeekDays.add((WeekDay) o);
					}
				}
				currentSelection.weekDays = selectedWeekDays;
				timeTableViewer.setInput(currentSelection);
				
				addTimeButton.setEnabled(true);
				
				// Mixed included flags give a null result, shown as a grayed, checked checkbox;
				// otherwise the checkbox shows the shared flag.
				if (currentSelection.getInclude() == null) {
					includeCheckBox.setGrayed(true);
					includeCheckBox.setSelection(true);
				} else {
					includeCheckBox.setGrayed(false);
					includeCheckBox.setSelection(currentSelection.getInclude());
				}
				includeCheckBox.setEnabled(true);
			}
		});
		
		
		
		Composite timesContainer = new Composite(timeTableGroup, SWT.NONE);
	    GridLayout timesContainerGL = new GridLayout(3, false);
	    timesContainerGL.marginWidth = 0;
	    timesContainerGL.marginHeight = 0;
	    timesContainer.setLayout(timesContainerGL);
	    timesContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    
	    
	    includeCheckBox = new Button(timesContainer, SWT.CHECK);
		includeCheckBox.setText(Loc.get("include"));
		includeCheckBox.setEnabled(false);
		includeCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		// Sets the checkbox's state as the included flag of every selected day and clears the
		// mixed (grayed) look.
		includeCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				List<WeekDay> selectedWeekDays = currentSelection.weekDays;
				if (selectedWeekDays != null && selectedWeekDays.size() > 0) {

					includeCheckBox.setGrayed(false);

					for (WeekDay weekDay : selectedWeekDays) {
						weekDay.included = includeCheckBox.getSelection();
					}
					weekTableViewer.refresh();
				}

				super.widgetSelected(e);
			}
		});

			    
	    
	    Label timeLabel = new Label(timesContainer, SWT.NONE);
	    timeLabel.setText(Loc.get("times") + " : ");
	    timeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
	    
	    
	    
	    
	    deleteTimeButton = new ImageButton(timesContainer, "Delete", Loc.get("delete"));
	    
	    // Removes the selected time rows. With several days selected, each row stands for matching
	    // ranges in all of them and is removed from each day; with one day, it is removed from
	    // that day's own list.
	    deleteTimeButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				
				
				// Each row here is a copy built by Selection.getDayTimes; its realDayTimes map
				// says which DayTime to remove from which day.
				if(currentSelection.isMultiSelection()){
					
					IStructuredSelection selTime = (IStructuredSelection) timeTableViewer.getSelection();

					if (selTime == null || selTime.getFirstElement() == null || !(selTime.getFirstElement() instanceof DayTime))
						return;

					List<DayTime> dayTimesToRemove = new LinkedList<DayTime>();
					
					for (Object o : selTime.toArray()) {
						if (o instanceof DayTime) {
							dayTimesToRemove.add((DayTime) o);
						}
					}
					
					// Every selected row is handled, although the time table allows only one row
					// to be selected.
					for(DayTime dayTime: dayTimesToRemove){
						if(dayTime.realDayTimes != null){
							for(WeekDay parent: dayTime.realDayTimes.keySet()){
								parent.dayTimes.remove(dayTime.realDayTimes.get(parent));
							}
						}
					}
					
					timeTableViewer.setInput(currentSelection);
					weekTableViewer.refresh();
					
					
				}else{
					
					IStructuredSelection sel = (IStructuredSelection) weekTableViewer.getSelection();
					
					if (sel == null || sel.getFirstElement() == null || !(sel.getFirstElement() instanceof WeekDay))
						return;
					
					WeekDay weekDay  = (WeekDay)sel.getFirstElement();
					
					IStructuredSelection selTime = (IStructuredSelection) timeTableViewer.getSelection();

					if (selTime == null || selTime.getFirstElement() == null || !(selTime.getFirstElement() instanceof DayTime))
						return;

					DayTime dt = (DayTime)selTime.getFirstElement();
					// In single selection the time table shows this same list, so removing dt from
					// it removes the shown row.
					weekDay.dayTimes.remove(dt);
					
					// Resetting the input makes the time table read the day's ranges again, and
					// refreshing the week table updates its summary column.
					timeTableViewer.setInput(currentSelection);
					weekTableViewer.refresh();
					
				}
								
				super.mouseDown(e);
			}
		});
	    
	    deleteTimeButton.setEnabled(false);	    
	    
	    addTimeButton = new ImageButton(timesContainer, "cmd_Add", Loc.get("add"));
		// Opens AddDayTimeDlg and, on OK, adds the chosen range to every selected day and marks
		// each of them included.
		addTimeButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {

				IStructuredSelection sel = (IStructuredSelection) weekTableViewer.getSelection();

				if (sel == null || sel.getFirstElement() == null || !(sel.getFirstElement() instanceof WeekDay))
					return;

				List<WeekDay> selectedWeekDays = currentSelection.weekDays;

				// Days that have never held ranges get an empty list first, so the add below has a
				// list to append to.
				for (WeekDay weekDay : selectedWeekDays) {
					if (weekDay.dayTimes == null)
						weekDay.dayTimes = new LinkedList<DayTime>();
				}

				AddDayTimeDlg dlg = new AddDayTimeDlg();
				if (dlg.open() == Window.OK) {

					// Each day gets its own DayTime object, so later edits to one day do not
					// change another.
					for (WeekDay weekDay : selectedWeekDays) {
						DayTime newDateTime = new DayTime();
						newDateTime.from = dlg.getFromSeconds();
						newDateTime.to = dlg.getToSeconds();
						weekDay.dayTimes.add(newDateTime);
						weekDay.included = true;
						includeCheckBox.setGrayed(false);
						includeCheckBox.setSelection(true);
					}

					timeTableViewer.setInput(currentSelection);
					weekTableViewer.refresh();
				}

				super.mouseDown(e);
			}

		});
		
		addTimeButton.setEnabled(false);
		
		
		// Single-selection table with From and To columns, both editable through
		// TimeEdittingSupport.
		timeTableViewer = new TableViewer(timesContainer, SWT.BORDER | SWT.FULL_SELECTION);
		timeTableViewer.getTable().setHeaderVisible(true);
		timeTableViewer.getTable().setLinesVisible(true);
		timeTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		
		// Shows both ends as HH:MM, so 30600 seconds appears as "08:30".
		CellLabelProvider timeLp = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (!(cell.getElement() instanceof DayTime))
					return;

				DayTime dayTime = (DayTime) cell.getElement();

				if (cell.getColumnIndex() == 0) {

					cell.setText(getHour(dayTime.from) + ":" + getMinute(dayTime.from));
					cell.setImage(null);

				} else if (cell.getColumnIndex() == 1) {

					cell.setText(getHour(dayTime.to) + ":" + getMinute(dayTime.to));
					cell.setImage(null);
				}
			}
		};
		timeTableViewer.setLabelProvider(timeLp);
		// A Selection input yields its shared ranges; when getDayTimes returns null, for example
		// for a day that has never held ranges, the table is shown empty.
		timeTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Selection) {
					Selection wd = (Selection) inputElement;

					List<DayTime> dayTimes = wd.getDayTimes();
					if (dayTimes == null)
						return new Object[] {};

					return dayTimes.toArray();
				} else {
					return null;
				}
			}
		});

		TableViewerColumn fromColumn = new TableViewerColumn(timeTableViewer, SWT.NONE);
		fromColumn.getColumn().setText(Loc.get("from"));
		fromColumn.getColumn().setWidth(100);
		fromColumn.setLabelProvider(timeLp);
		// Column index 0 edits a range's start and index 1 its end.
		fromColumn.setEditingSupport(new TimeEdittingSupport(timeTableViewer, 0));

		TableViewerColumn toColumn = new TableViewerColumn(timeTableViewer, SWT.NONE);
		toColumn.getColumn().setText(Loc.get("to"));
		toColumn.getColumn().setWidth(100);
		toColumn.setLabelProvider(timeLp);
		toColumn.setEditingSupport(new TimeEdittingSupport(timeTableViewer, 1));

		UIUtils.autoResizeColumns(timeTableViewer.getTable(), toColumn.getColumn(), fromColumn.getColumn());
	    
		
		
		// Delete is enabled only while a DayTime row is selected.
		timeTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				IStructuredSelection sel = (IStructuredSelection) timeTableViewer.getSelection();

				if (sel == null || sel.getFirstElement() == null || !(sel.getFirstElement() instanceof DayTime))
					deleteTimeButton.setEnabled(false);
				else
					deleteTimeButton.setEnabled(true);
			}
		});
	    
			
		
		return container;
	}
	
	
	/**
	 * Lets a time cell be edited as a whole number of seconds from midnight; index picks the start
	 * (0) or the end (1).
	 */
	private class TimeEdittingSupport extends EditingSupport {

		private TableViewer viewer;
		private int index;
		private CellEditor cellEditor;

		public TimeEdittingSupport(TableViewer viewer, int index) {
			super(viewer);
			this.viewer = viewer;
			this.index = index;
		}

		/**
		 * One TextCellEditor is created on first use and reused for every row of this column.
		 */
		@Override
		protected CellEditor getCellEditor(Object element) {

			if (!(element instanceof DayTime))
				return null;

			if (cellEditor == null)
				cellEditor = new TextCellEditor(viewer.getTable());
			return cellEditor;
		}

		@Override
		protected boolean canEdit(Object element) {

			if (!(element instanceof DayTime))
				return false;

			return true;
		}

		/**
		 * The editor shows the raw seconds value as text, for example "28800" for a cell that
		 * displays 08:00.
		 */
		@Override
		protected Object getValue(Object element) {
			if (!(element instanceof DayTime))
				return null;

			DayTime dt = (DayTime) element;
			if (index == 0)
				return dt.from + "";
			else if (index == 1)
				return dt.to + "";

			return null;
		}

		/**
		 * Writes the parsed seconds to the range; text that is not an integer throws in parseInt,
		 * so nothing is changed and neither table is refreshed.
		 */
		@Override
		protected void setValue(Object element, Object value) {
			if (!(element instanceof DayTime))
				return;

			try {

				// Rows shown for several days are copies, so the new value is written to each
				// day's matching real DayTime instead of the row itself.
				if (currentSelection.isMultiSelection()) {

					DayTime dt = (DayTime) element;
					if (dt.realDayTimes != null) {
						for (DayTime realDayTime : dt.realDayTimes.values()) {
							if (index == 0) {
								realDayTime.from = Integer.parseInt((String) value);
							} else if (index == 1) {
								realDayTime.to = Integer.parseInt((String) value);
							}
						}

					}
				}

				else {

					DayTime dt = (DayTime) element;
					if (index == 0) {
						dt.from = Integer.parseInt((String) value);
					} else if (index == 1) {
						dt.to = Integer.parseInt((String) value);
					}
				}

				// timeTableViewer.refresh asks the content provider for the rows again, which
				// rebuilds the shared-range copies from the days just changed.
				weekTableViewer.refresh();
				timeTableViewer.refresh();
			} catch (Exception e) {
			}

		}
	}
	
	
	/**
	 * Wraps the week days selected in the week table and gives their combined included state and
	 * their common time ranges.
	 */
	private class Selection {

		List<WeekDay> weekDays;

		/**
		 * Returns the shared included flag, or null when the selected days disagree or nothing is
		 * selected.
		 */
		private Boolean getInclude() {

			Boolean include = null;
			if (weekDays != null && weekDays.size() > 0) {
				include = weekDays.get(0).included;
				for (WeekDay weekDay : weekDays) {
					if (weekDay.included != include) {
						include = null;
						break;
					}
				}
			}
			return include;
		}

		/**
		 * With one day this returns that day's own list, so edits to it change the day directly.
		 * With several days it returns new DayTime copies, one for each range of the first day
		 * that has an exact from and to match in every other selected day. Each copy's
		 * realDayTimes maps every day to its matching DayTime.
		 */
		private List<DayTime> getDayTimes() {

			if (weekDays == null || weekDays.size() == 0)
				return null;

			if (weekDays.size() == 1)
				return weekDays.get(0).dayTimes;

			// Copies of the first day's ranges are the starting candidates, each pointing back to
			// its real DayTime.
			List<DayTime> newDayTimes = new LinkedList<DayTime>();

			if (weekDays.get(0).dayTimes != null) {
				for (DayTime dt : weekDays.get(0).dayTimes) {

					DayTime newDayTime = new DayTime();
					newDayTime.from = dt.from;
					newDayTime.to = dt.to;

					newDayTime.realDayTimes = new HashMap<WeekDay, DayTime>();
					newDayTime.realDayTimes.put(weekDays.get(0), dt);

					newDayTimes.add(newDayTime);
				}
			}

			// Index 0 is the first day, whose ranges are already the candidates, so only later
			// days narrow the list. A day with no ranges empties it, and an empty list ends the
			// loop.
			int index = 0;
			for (WeekDay weekDay : weekDays) {

				if (newDayTimes.size() == 0)
					break;

				if (index > 0) {
					if (weekDay.dayTimes == null || weekDay.dayTimes.size() == 0) {
						newDayTimes = new LinkedList<DayTime>();
					} else {
						List<DayTime> sameTimes = new LinkedList<DayTime>();
						for (DayTime dt : weekDay.dayTimes) {
							for (DayTime newDt : newDayTimes) {
								// Example: Mon has 8-12 and 14-18 and Tue has 8-12; only the 8-12
								// copy is kept, and it now maps Mon and Tue to their own 8-12
								// objects.
								if (dt.from == newDt.from && dt.to == newDt.to) {
									newDt.realDayTimes.put(weekDay, dt);
									sameTimes.add(newDt);
								}
							}
						}
						newDayTimes = sameTimes;
					}
				}

				index++;
			}
			return newDayTimes;
		}
		
		/**
		 * Two or more selected days count as a multi-selection.
		 */
		private boolean isMultiSelection() {
			if (weekDays == null || weekDays.size() < 2)
				return false;

			return true;
		}

		private WeekDay getFirstSelection() {
			if (weekDays == null || weekDays.size() == 0)
				return null;

			return weekDays.get(0);
		}

	}
	
	/**
	 * One row of the week table; dayTimes may be null until ranges are loaded or added.
	 */
	private class WeekDay {
		String name;
		List<DayTime> dayTimes;
		boolean included;

		private WeekDay(String name) {
			this.name = name;
			included = false;
		}
	}

	/**
	 * An in-day time range in seconds from midnight; realDayTimes is set only on the copies made
	 * for a multi-selection.
	 */
	private class DayTime {
		Map<WeekDay, DayTime> realDayTimes;
		int from;
		int to;
	}
	
	/**
	 * Whole hours of a seconds value, padded to two digits, so 5400 gives "01".
	 */
	private String getHour(int seconds) {
		int hour = seconds / 3600;
		if (hour < 10)
			return "0" + hour;
		return hour + "";
	}

	/**
	 * Minutes within the hour, padded to two digits, so 5400 gives "30"; leftover seconds are
	 * dropped.
	 */
	private String getMinute(int seconds) {
		int hourModulo = seconds % 3600;
		int minutes = hourModulo / 60;
		if (minutes < 10)
			return "0" + minutes;
		return minutes + "";
	}
	
	public double getPrice() {
		return price;
	}
	
	
	/**
	 * Asks for one range as from and to hours and minutes; its getters give both ends in seconds
	 * from midnight.
	 */
	private class AddDayTimeDlg extends MyDialog{
		
		
		/**
		 * Defaults give 00:00 to 01:00 when the dialog opens.
		 */
		private int fromHour = 0;
		private int fromMinute = 0;
		
		private int toHour = 1;
		private int toMinute = 0;
		
		
		
		/**
		 * Opens on the shell of the add button, so it must be created after createDialogArea has
		 * built that button.
		 */
		private AddDayTimeDlg() {
			super(addTimeButton.getShell(), Loc.get("add_time"), "cmd_Add", new Point(300, 150));		

		}
		
		
		@Override
		protected Control createDialogArea(Composite parent) {
			
			parent.setLayout(new GridLayout(1, false));
			
			
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container.setLayout(new GridLayout(4, false));
			
			
			Label fromLabel = new Label(container, SWT.NONE);
			fromLabel.setText(Loc.get("from"));
			fromLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			
			// Each spinner's modify listener stores its value and then checks the OK button again.
			final Spinner fromHourSpinner = new Spinner(container, SWT.NONE);
			fromHourSpinner.setMinimum(0);
			fromHourSpinner.setMaximum(23);
			fromHourSpinner.setSelection(fromHour);
			GridData fromHourGD =  new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			fromHourGD.widthHint = 30;
			fromHourSpinner.setLayoutData(fromHourGD);
			fromHourSpinner.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					fromHour = fromHourSpinner.getSelection();
					checkOkButton();
				}
			});
			
			Label fromDoublePointLabel = new Label(container, SWT.NONE);
			fromDoublePointLabel.setText(":");
			fromDoublePointLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			
			final Spinner fromMinuteSpinner = new Spinner(container, SWT.NONE);
			fromMinuteSpinner.setMinimum(0);
			fromMinuteSpinner.setMaximum(59);
			fromMinuteSpinner.setSelection(fromMinute);
			GridData fromMinuteGD =  new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			fromMinuteGD.widthHint = 30;
			fromMinuteSpinner.setLayoutData(fromMinuteGD);
			fromMinuteSpinner.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					fromMinute = fromMinuteSpinner.getSelection();
					checkOkButton();
				}
			});
			
			
						
			Label toLabel = new Label(container, SWT.NONE);
			toLabel.setText(Loc.get("to"));
			toLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			
			
			final Spinner toHourSpinner = new Spinner(container, SWT.NONE);
			toHourSpinner.setMinimum(0);
			toHourSpinner.setMaximum(23);
			toHourSpinner.setSelection(toHour);
			GridData toHourGD =  new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			toHourGD.widthHint = 30;
			toHourSpinner.setLayoutData(toHourGD);
			toHourSpinner.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					toHour = toHourSpinner.getSelection();
					checkOkButton();
				}
			});
			
			Label toDoublePointLabel = new Label(container, SWT.NONE);
			toDoublePointLabel.setText(":");
			toDoublePointLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			
			final Spinner toMinuteSpinner = new Spinner(container, SWT.NONE);
			toMinuteSpinner.setMinimum(0);
			toMinuteSpinner.setMaximum(59);
			toMinuteSpinner.setSelection(toMinute);
			GridData toMinuteGD =  new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			toMinuteGD.widthHint = 30;
			toMinuteSpinner.setLayoutData(toMinuteGD);
			toMinuteSpinner.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					toMinute = toMinuteSpinner.getSelection();
					checkOkButton();
				}
			});
			
			
			
			return container;
		}



		/**
		 * OK is enabled when the end is after the start, or when the end is 00:00. For example,
		 * 22:00 to 00:00 is accepted, while 10:00 to 09:30 is not.
		 */
		private void checkOkButton() {
			boolean okButtonEnabled = false;
			if (getToSeconds() > getFromSeconds() || getToSeconds() == 0)
				okButtonEnabled = true;

			getButton(IDialogConstants.OK_ID).setEnabled(okButtonEnabled);
		}
		
		
		/**
		 * Minutes past midnight times 60, for example 08:30 gives 30600.
		 */
		private int getFromSeconds() {
			return fromHour * 60 * 60 + fromMinute * 60;
		}

		private int getToSeconds() {
			return toHour * 60 * 60 + toMinute * 60;
		}
		
	}
	
	
	/**
	 * Records that Sunday has already been moved to the front of weekDays, so further calls do not
	 * rotate the list again.
	 */
	private boolean sunDayOnFirstPosiiton = false;
	
	/**
	 * Turns the included days into PTInWeekTimeDef entries, one for each distinct set of ranges,
	 * each with a bitmask of the days that share it. Excluded days are left out. The rotation
	 * changes the order of the list that is also the week table's input.
	 */
	public List<PTInWeekTimeDef> getWeekTimes(){
		
		// Sunday goes to position 0 so that it gets weekday bit 1
		if(!sunDayOnFirstPosiiton){
			
			WeekDay wd = weekDays.get(weekDays.size() - 1);
			weekDays.remove(weekDays.size() - 1);			
			weekDays.add(0, wd);
			
			sunDayOnFirstPosiiton = true;
		}
		
		List<PTInWeekTimeDef> weekDefs = new LinkedList<PTInWeekTimeDef>();
		
		int index = 0;
		for(WeekDay weekDay: weekDays){
			
			if(weekDay.included){
				// Bit for this day is 2 to the power of its position after the rotation. For
				// example, index 3 (Wednesday) gives 8, and Saturday at index 6 gives 64.
				int weekdayBit =  1;
				if(index > 0){
					for(int i = 0; i < index; i++){
						weekdayBit = weekdayBit  * 2;
					}
				}
				
				// Looks for an entry with the same set of ranges; if one exists, this day's bit is
				// added to that entry instead of creating a new one. For example, Mon and Tue both
				// at 08:00-12:00 share one entry with bits 2 and 4.
				boolean timeExist = false;
				for(PTInWeekTimeDef weekTimeDef: weekDefs){
					if(haveSameTimes(weekTimeDef, weekDay)){
						weekTimeDef.addWeekday(weekdayBit);
						timeExist = true;
						break;
					}
				}
				
				if(!timeExist){
								
					PTInWeekTimeDef weekTimeDef = new PTInWeekTimeDef();
					weekTimeDef.setWeekdays(weekdayBit);
					
					// A day with no ranges gets a null range list, and haveSameTimes groups such
					// days together.
					List<PTInDayTimeRange> days = null;
					if(weekDay.dayTimes != null && weekDay.dayTimes.size() > 0){
						days = new LinkedList<PTInDayTimeRange>();
						
						for(DayTime dt: weekDay.dayTimes){
							PTInDayTimeRange inDayTimeRange = new PTInDayTimeRange();
							inDayTimeRange.setFrom(dt.from);
							inDayTimeRange.setTo(dt.to);
							
							days.add(inDayTimeRange);
						}
					}
					
					weekTimeDef.setInDayTimes(days);
					weekDefs.add(weekTimeDef);
				}
			}
			
			index++;
		}
		
		return weekDefs;
	}
	
	/**
	 * Treats the entry's ranges and the day's ranges as equal when both are null or empty, or when
	 * they have the same count and each of the entry's ranges has a day range with the same from
	 * and to, in any order.
	 */
	private boolean haveSameTimes(PTInWeekTimeDef inWeekTimeDef, WeekDay weekDay){
		
		if(inWeekTimeDef.getInDayTimes() == null || inWeekTimeDef.getInDayTimes().size() == 0 ){
			if(weekDay.dayTimes == null || weekDay.dayTimes.size() == 0 )
				return true;
			else
				return false;
		}
		
		if(weekDay.dayTimes == null || weekDay.dayTimes.size() == 0 )
			return false;
		
		// Different counts cannot match, which also keeps a day with extra ranges out of an entry
		// that has fewer.
		if(inWeekTimeDef.getInDayTimes().size() != weekDay.dayTimes.size())
			return false;
		
		boolean exist;
		for(PTInDayTimeRange idtr: inWeekTimeDef.getInDayTimes()){
			
			exist = false;
			for(DayTime dt: weekDay.dayTimes){
				if(idtr.getFrom() == dt.from && idtr.getTo() == dt.to){
					exist = true;
					break;
				}
			}
			
			if(!exist)
				return false;
		}
		
		return true;
	}
	
	
		
}
