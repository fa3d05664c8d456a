/*
 * A dialog that shows the event configuration as a checkbox tree and lets the user pick data
 * points (events) to add. The tree's roots are the configuration's cores; objects list their
 * in-events, then out-events, then sub-structures, and a search field filters the tree. One list
 * of chosen event descriptions holds the working selection. The constructors seed it from the
 * points the caller already has; the check listener changes it; the check provider works out every
 * row's checked and grayed state from it. After each change the OK button is enabled only if the
 * selection passes the count and unit limits, and getSelectedDataPoints returns just the newly
 * added points.
 */
package com.cydalia.foxcfgr.editors.charts;

import ch.qos.logback.classic.Logger;

import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.db.EventConfigStruct;
import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.Struct;
import com.cydalia.foxcfgr.editors.db.StructCore;
import com.cydalia.foxcfgr.editors.db.StructObj;
import com.cydalia.foxcfgr.ui.MyDialogWithInfo;
import com.cydalia.i18n.Loc;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.LoggerFactory;

/**
 * Check marks, gray marks and the OK button state are never stored on their own; each is worked
 * out again from selectedEventDescs whenever the tree refreshes.
 */
public class AddDataPointsDialog extends MyDialogWithInfo {
	Logger logger = (Logger) LoggerFactory
			.getLogger(getClass());


	/**
	 * Static, so it is loaded once when the class loads and shared by all dialogs; it is the icon
	 * shown on every core row.
	 */
	private static Image imgController = FoxService
			.getImage("fox.controller.png");

	/**
	 * Used in three ways: as the tree input (its cores are the roots), to map a preselected eid to
	 * an EventDesc, and to find the owning object of an EventDesc.
	 */
	private EventConfigStruct eventConfigStruct;
	private FoxService foxService;

	/**
	 * Only assigned in the non-empty branch of createDialogArea, so it stays null when no cores
	 * are available.
	 */
	private CheckboxTreeViewer treeViewer;

	/**
	 * Integer.MAX_VALUE means no count limit; only the second constructor lowers it.
	 */
	private int maxSelectedPoints = Integer.MAX_VALUE;
	private boolean onlyOneUnitAllowed = false;

	/**
	 * The caller's points that are already present; alreadyExist checks this list so
	 * getSelectedDataPoints reports only additions.
	 */
	private List<SelectedDataPoint> selectedDataPoints;
	/**
	 * Created at declaration so it is never null, even before setSelectedObjects runs or when
	 * nothing was preselected.
	 */
	private List<EventDesc> selectedEventDescs = new LinkedList<EventDesc>();

	/**
	 * Each constructor sets at most one limit: this one sets none, the next caps the point count,
	 * and the third allows only one unit.
	 */
	public AddDataPointsDialog(Shell parentShell,
			List<SelectedDataPoint> selectedDataPoints,
			EventConfigStruct eventConfigStruct, FoxService foxService) {
		super(parentShell, Loc.get("add_data_point"), "cmd_Add", new Point(800,
				500), true, true, false);
		this.eventConfigStruct = eventConfigStruct;
		this.foxService = foxService;
		this.selectedDataPoints = selectedDataPoints;
		// Must come after eventConfigStruct is assigned, because setSelectedObjects reads that
		// field and seeds nothing while it is null.
		setSelectedObjects(selectedDataPoints);
	}

	public AddDataPointsDialog(Shell parentShell,
			List<SelectedDataPoint> selectedDataPoints,
			EventConfigStruct eventConfigStruct, FoxService foxService, int maxSelectedPoints) {
		super(parentShell, Loc.get("add_data_point"), "cmd_Add", new Point(800,
				500), true, true, false);
		this.eventConfigStruct = eventConfigStruct;
		this.foxService = foxService;
		this.maxSelectedPoints = maxSelectedPoints;
		this.selectedDataPoints = selectedDataPoints;
		setSelectedObjects(selectedDataPoints);
	}
	
	public AddDataPointsDialog(Shell parentShell,
			List<SelectedDataPoint> selectedDataPoints,
			EventConfigStruct eventConfigStruct, FoxService foxService, boolean onlyOneUnitAllowed) {
		super(parentShell, Loc.get("add_data_point"), "cmd_Add", new Point(800,
				500), true, true, false);
		this.eventConfigStruct = eventConfigStruct;
		this.foxService = foxService;
		this.onlyOneUnitAllowed = onlyOneUnitAllowed;
		this.selectedDataPoints = selectedDataPoints;
		setSelectedObjects(selectedDataPoints);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// Builds either a gray placeholder label or a search field above a six-column checkbox
		// tree; both paths end with OK disabled and return parent itself as the dialog area.
		logger.info("createDialogArea");

		parent.setLayout(new GridLayout());

		// This guard matters because the content provider's getElements calls getCores().toArray()
		// with no null check.
		if (eventConfigStruct==null || eventConfigStruct.getCores()==null || eventConfigStruct.getCores().isEmpty()){
			Label noDataPointsAvailable = new Label(parent, SWT.NONE);
			noDataPointsAvailable.setText(Loc.get("no_data_points_available"));
			noDataPointsAvailable.setForeground(ColorConstants.gray);
			noDataPointsAvailable.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		} else {
			final Text searchTextField = new Text(parent,
					SWT.BORDER);
			searchTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			final StructViewerFilter filter = new StructViewerFilter();
			
			// On every keystroke the new text goes to the filter, refresh applies it again, and
			// expandAll shows matches that sit inside collapsed branches.
			searchTextField.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					filter.setSearchText(searchTextField.getText());
					treeViewer.refresh();
					treeViewer.expandAll();
				}
			});

			logger.info("create treeViewer");

			treeViewer = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
			treeViewer.getTree().setLinesVisible(true);
			treeViewer.getTree().setHeaderVisible(true);
			treeViewer.getTree().setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

			treeViewer.setFilters(new ViewerFilter[]{filter});
			// Hash lookup maps elements to tree items through the elements' equals and hashCode.
			treeViewer.setUseHashlookup(true);

			// Column indexes 0 to 5 are name, id, type, rows, first entry and last entry; the
			// label provider tests these numbers, so adding or reordering columns needs matching
			// changes there.
			TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer,
					SWT.NONE);
			nameColumn.getColumn().setText(Loc.get("name"));
			nameColumn.getColumn().setWidth(250);

			TreeViewerColumn idColumn = new TreeViewerColumn(treeViewer,
					SWT.NONE);
			idColumn.getColumn().setText(Loc.get("id"));
			idColumn.getColumn().setWidth(100);

			TreeViewerColumn TypeColumn = new TreeViewerColumn(treeViewer,
					SWT.NONE);
			TypeColumn.getColumn().setText(Loc.get("object_type"));
			TypeColumn.getColumn().setWidth(150);

			TreeViewerColumn rowsColumn = new TreeViewerColumn(treeViewer,
					SWT.NONE);
			rowsColumn.getColumn().setText(Loc.get("rows"));
			rowsColumn.getColumn().setWidth(80);

			TreeViewerColumn firstEntryColumn = new TreeViewerColumn(treeViewer,
					SWT.NONE);
			firstEntryColumn.getColumn().setText(Loc.get("first_entry"));
			firstEntryColumn.getColumn().setWidth(80);

			TreeViewerColumn lastEntryColumn = new TreeViewerColumn(treeViewer,
					SWT.NONE);
			lastEntryColumn.getColumn().setText(Loc.get("last_entry"));
			lastEntryColumn.getColumn().setWidth(80);

			logger.info("setContentProvider");

			treeViewer.setContentProvider(new ITreeContentProvider() {

				@Override
				public boolean hasChildren(Object element) {
					if (element instanceof StructObj) {
						StructObj obj = (StructObj) element;
						// This must agree with getChildren: an object has children when any of its
						// in-event, out-event or sub-structure lists is non-empty.
						if ((obj.getStructs() != null && obj.getStructs()
								.size() > 0)
								|| (obj.getOutEvents() != null && obj
										.getOutEvents().size() > 0)
								|| (obj.getInEvents() != null && obj
										.getInEvents().size() > 0))
							return true;
						else
							return false;
					} else if (element instanceof Struct) {
						Struct s = (Struct) element;
						if (s.getStructs() != null && !s.getStructs().isEmpty()) {
							return true;
						} else {
							return false;
						}
					}
					return false;
				}

				@Override
				public Object getParent(Object element) {
					// No parent links are given; the viewer walks the tree only downward from the
					// input.
					return null;
				}

				@Override
				public Object[] getElements(Object inputElement) {
					// Any input other than an EventConfigStruct gives no root elements.
					if (inputElement instanceof EventConfigStruct) {
						EventConfigStruct ecs = (EventConfigStruct) inputElement;
						return ecs.getCores().toArray();
					}
					return null;
				}

				@Override
				public Object[] getChildren(Object parentElement) {
					if (parentElement instanceof StructObj) {
						// Adding in-events, then out-events, then sub-structures sets the order in
						// which the rows appear under each object.
						List<Object> eventDescsAndStructures = new LinkedList<Object>();
						StructObj obj = (StructObj) parentElement;
						if (obj.getInEvents() != null) {
							for (EventDesc inDesc : obj.getInEvents()) {
								eventDescsAndStructures.add(inDesc);
							}
						}
						if (obj.getOutEvents() != null) {
							for (EventDesc outDesc : obj.getOutEvents()) {
								eventDescsAndStructures.add(outDesc);
							}
						}
						if (obj.getStructs() != null) {
							for (Struct s : obj.getStructs()) {
								eventDescsAndStructures.add(s);
							}
						}
						return eventDescsAndStructures.toArray();
					} else if (parentElement instanceof Struct) {
						Struct s = (Struct) parentElement;
						if (s.getStructs() != null) {
							return s.getStructs().toArray();
						} else {
							return null;
						}
					}
					return null;
				}

			});

			logger.info("setLabelProvider");

			treeViewer.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					if (cell.getElement() instanceof StructObj) {
						StructObj obj = (StructObj) cell.getElement();
						// The icon comes from the node description looked up by the object's type;
						// an unknown type gets no icon.
						if (cell.getColumnIndex() == 0) {
							cell.setText(obj.getName());
							FoxNodeDesc fnd = foxService
									.getFoxNodeDescById(obj.getType());
							if (fnd != null) {
								cell.setImage(fnd.getIcon());
							} else {
								cell.setImage(null);
							}
						} else if (cell.getColumnIndex() == 1) {
							cell.setText(obj.getId());
							cell.setImage(null);
						} else if (cell.getColumnIndex() == 2) {
							cell.setText(obj.getType());
							cell.setImage(null);
						} else {
							cell.setText("");
							cell.setImage(null);
						}
					} else if (cell.getElement() instanceof EventDesc) {
						EventDesc ed = (EventDesc) cell.getElement();
						if (cell.getColumnIndex() == 0) {
							String unitText = "";
							String fullName = null;
							// The event's full name comes from the parent's node description: the
							// code searches its out or in descriptions, chosen by the event's
							// direction, for a matching key.
							FoxNodeDesc fnd = foxService
									.getFoxNodeDescById(ed
											.getParent().getType());
							if (fnd != null) {
								if (ed.isDirOut() && fnd.getOutDescs() != null) {
									for (FoxEventDesc outEventDesc : fnd.getOutDescs()) {
										if (outEventDesc.getKey().equals(ed.getKey())){
											fullName = outEventDesc.getName();
											break;
										}
									}
								} else if (!ed.isDirOut() && fnd.getInDescs()!=null){
									for (FoxEventDesc inEventDesc : fnd.getInDescs()) {
										if (inEventDesc.getKey().equals(ed.getKey())){
											fullName = inEventDesc.getName();
											break;
										}
									}
								}
							}
							
							if (ed.getUnit() != null
									&& !ed.getUnit().trim()
											.equals("")) {
								unitText = " ("
										+ ed.getUnit() + ")";
							}
							// A blank name or unit is left out. With key "k", full name "Name" and
							// unit "V" the text is "k [Name] (V)"; with neither it is just "k".
							if (fullName!=null && !fullName.trim().equals("")){
								fullName = " ["+fullName+"]";
							} else {
								fullName = "";
							}
							cell.setText(ed.getKey()+fullName+unitText);
							cell.setImage(FoxService
									.getImageByTypeAndInOut(
											ed.getType(),
											ed.isDirOut(),
											cell.getControl()
													.getDisplay()));
						} else if (cell.getColumnIndex() == 1) {
							cell.setText(ed.getEid()+"");
							cell.setImage(null);
						} else if (cell.getColumnIndex() == 3) {
							cell.setText(ed.getRows()+"");
							cell.setImage(null);
						} else if (cell.getColumnIndex() == 4) {
							// A value of 0 shows an empty cell; any other value is formatted by
							// DateFormat as epoch milliseconds in day.month.year form. Column 2
							// falls through to the empty else branch.
							if (ed.getFrom() == 0) {
								cell.setText("");
							} else {
								SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
								cell.setText(sdf.format(ed.getFrom()));
							}
							cell.setImage(null);
						} else if (cell.getColumnIndex() == 5) {
							if (ed.getTo() == 0) {
								cell.setText("");
							} else {
								SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
								cell.setText(sdf.format(ed.getTo()));
							}
							cell.setImage(null);
						} else {
							cell.setText("");
							cell.setImage(null);
						}
					} else if (cell.getElement() instanceof StructCore) {
						StructCore core = (StructCore) cell.getElement();
						// Only column 0 is filled for cores, and no other column is set.
						if (cell.getColumnIndex() == 0) {
							String name = core.getName();
							// The core the login data names is marked with the localized "this
							// core" text. Any other core shows its id and host: name "A", id "c2",
							// host "h" gives "A (c2) (h)", and a core with no name gives "c2 (h)".
							if (core.getId()!=null && core.getId().equals(foxService.getLoginData().getCoreId())){
								if (name!=null && !name.isEmpty()){
									name += " "+Loc.get("this_core");
								} else {
									name = Loc.get("this_core");
								}
							} else {
								if (name!=null && !name.isEmpty()){
									name += " ("+core.getId()+")";
								} else {
									name = core.getId();
								}
								name += " ("+core.getHost()+")";
							}
							cell.setText(name);
							cell.setImage(imgController);
						}
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				}
			});

			logger.info("addCheckStateListener");

			// A structure is checked when any event below it is selected, and grayed when it is
			// checked but not every event below it is selected.
			treeViewer.setCheckStateProvider(new ICheckStateProvider() {

				@Override
				public boolean isGrayed(Object element) {
					if (element instanceof Struct) {
						return isStructGrayed((Struct) element);
					} else {
						return false;
					}
				}

				@Override
				public boolean isChecked(Object element) {
					if (element instanceof Struct) {
						return isStructChecked((Struct) element);
					}if (element instanceof EventDesc) {
						if (selectedEventDescs!=null){
							if (selectedEventDescs.contains((EventDesc) element)){
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
						
					} else {
						return false;
					}
				}
			});

			treeViewer.addCheckStateListener(new ICheckStateListener() {

				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {

					if (event.getElement() != null) {
						if (event.getElement() instanceof Struct) {
							// Checking or unchecking a structure adds or removes every event below
							// it, at any depth.
							selectFromStruct((Struct) event.getElement(),
									event.getChecked());
						} else if (event.getElement() instanceof EventDesc) {
							EventDesc eventDesc = (EventDesc) event
									.getElement();
							if (event.getChecked()) {
								// The contains test keeps the list free of duplicates.
								if (!selectedEventDescs.contains(eventDesc)) {
									selectedEventDescs.add(eventDesc);
								}
							} else {
								selectedEventDescs.remove(eventDesc);
							}
						}
					}

					// The refresh is needed so the check provider recomputes the checked and
					// grayed state of the parent structures after the list changed.
					treeViewer.refresh();
					
					// The count limit is tested before the unit limit. Both counts include the
					// preselected points, so with a limit of 4, three preselected points plus two
					// new ones (5 > 4) disable OK. The non-empty test also keeps
					// getSizeOfSelectedDataPoints from calling size on the null that
					// getAllSelectedDataPoints returns for an empty selection.
					if (selectedEventDescs!=null && selectedEventDescs.size()>0){
						if (getSizeOfSelectedDataPoints() > maxSelectedPoints){
							refreshInfoLabel(Loc.get("maximal_points_allowed")+" : "+maxSelectedPoints, ColorConstants.red);
							setOKButtonEnabled(false);
						} else if (onlyOneUnitAllowed && getUnitsSizeOfSelectedDataPoints() > 1){
							refreshInfoLabel(Loc.get("maximal_units_allowed")+" : 1", ColorConstants.red);
							setOKButtonEnabled(false);
						} else {
							setInfoLabelText("");
							setOKButtonEnabled(true);
						}
					} else {
						setOKButtonEnabled(false);
					}
					
				}
			});

			logger.info("setInput");

			// The input is set only after the content, label and check-state providers are in
			// place, so the first render uses them.
			treeViewer.setInput(eventConfigStruct);

			treeViewer.expandAll();
		}
		
		logger.info("done.");
		
		// OK starts disabled even when points were preselected; it becomes enabled only after a
		// check change passes the limits.
		setOKButtonEnabled(false);

		return parent;
	}
	
	/**
	 * Maps each preselected point to its EventDesc by eid. Any null entry added here is skipped
	 * later by getAllSelectedDataPoints and getSelectedDataPoints.
	 */
	private void setSelectedObjects(List<SelectedDataPoint> selectedDataPoints){
		if (eventConfigStruct!=null && selectedDataPoints!=null && selectedDataPoints.size()>0){
			for (SelectedDataPoint sdp : selectedDataPoints) {
				selectedEventDescs.add(eventConfigStruct.getEventDesc(sdp.getEid()));
			}
		}
	}

	/**
	 * Only StructObj nodes add events (through getAllDataPointEvents); a plain Struct only passes
	 * the call on to its sub-structures.
	 */
	private void selectFromStruct(Struct struct, boolean select) {
		if (struct instanceof StructObj){
			StructObj so = (StructObj)struct;
			List<EventDesc> allEventDescs = so.getAllDataPointEvents();
			if (allEventDescs!=null){
				for (EventDesc eventDesc : allEventDescs) {
					if (select){
						if (!selectedEventDescs.contains(eventDesc)){
							selectedEventDescs.add(eventDesc);
						}
					} else {
						selectedEventDescs.remove(eventDesc);
					}
				}
			}
		}
		if (struct.getStructs()!=null){
			for (Struct childrenStruct : struct.getStructs()) {
				selectFromStruct(childrenStruct, select);
			}
		}
	}

	/**
	 * Grayed means partly selected. With 3 events below the structure, 1 selected gives checked
	 * and grayed, 3 selected gives checked and not grayed, and 0 selected gives neither.
	 */
	private boolean isStructGrayed(Struct struct) {
		if (isStructChecked(struct)){
			List<EventDesc> eventDescsFromStruct = getAllEventDescsFromStruct(struct);
			for (EventDesc eventDesc : eventDescsFromStruct) {
				if (!selectedEventDescs.contains(eventDesc)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if any event below the structure is selected. The full event list is rebuilt on each
	 * call, and each refresh calls this for every structure row.
	 */
	private boolean isStructChecked(Struct struct) {
		List<EventDesc> eventDescsFromStruct = getAllEventDescsFromStruct(struct);
		for (EventDesc eventDesc : eventDescsFromStruct) {
			if (selectedEventDescs.contains(eventDesc)){
				return true;
			}
		}
		return false;
	}

	private List<EventDesc> getAllEventDescsFromStruct(Struct struct) {
		List<EventDesc> allEventDescsFromStruct = new LinkedList<EventDesc>();
		fillEventDescsFromStruct(struct, allEventDescsFromStruct);
		return allEventDescsFromStruct;
	}
	
	/**
	 * Appends the events of this node first, then those of each sub-structure in turn, depth
	 * first, to the caller's list.
	 */
	private void fillEventDescsFromStruct(Struct struct, List<EventDesc> eventDescs) {
		if (struct instanceof StructObj){
			StructObj so = (StructObj)struct;
			List<EventDesc> allEventDescs = so.getAllDataPointEvents();
			if (allEventDescs!=null){
				for (EventDesc eventDesc : allEventDescs) {
					eventDescs.add(eventDesc);
				}
			}
		}
		if (struct.getStructs()!=null){
			for (Struct childrenStruct : struct.getStructs()) {
				fillEventDescsFromStruct(childrenStruct, eventDescs);
			}
		}
	}

	private int getSizeOfSelectedDataPoints(){
		return getAllSelectedDataPoints().size();
	}
	
	/**
	 * A null unit counts as "", so a missing unit and an empty unit fall in the same group. For
	 * example, units "V", "V" and null give 2.
	 */
	private int getUnitsSizeOfSelectedDataPoints(){
		List<String> units = new LinkedList<String>();
		List<SelectedDataPoint> selDataPoints = getAllSelectedDataPoints();
		if (selDataPoints!=null){
			for (SelectedDataPoint selectedDataPoint : selDataPoints) {
				String unit = selectedDataPoint.getUnit();
				if (unit==null){
					unit = "";
				}
				if (!units.contains(unit)){
					units.add(unit);
				}
			}
		}
		return units.size();
	}

	/**
	 * Includes the points the caller passed in as well as new ones. Null events and events with no
	 * owning object are skipped, and an empty selection returns null rather than an empty list.
	 */
	private List<SelectedDataPoint> getAllSelectedDataPoints() {
		if (selectedEventDescs != null && selectedEventDescs.size() > 0) {
			List<SelectedDataPoint> dataPoints = new LinkedList<SelectedDataPoint>();
			SelectedDataPoint sdp;
			for (EventDesc eventDesc : selectedEventDescs) {
				if (eventDesc != null) {
					StructObj obj = eventConfigStruct.getParentByEventDesc(eventDesc);
					if (obj != null) {
						sdp = new SelectedDataPoint(obj.getId(),
								obj.getName(), obj.getType(),
								eventDesc.getEid(), eventDesc.getKey(),
								eventDesc.getType(), eventDesc.getUnit(),
								eventDesc.isDirOut());
						dataPoints.add(sdp);
					}
				}
			}
			return dataPoints;
		} else {
			return null;
		}
	}

	/**
	 * Gives only the points added in this dialog: events whose eid is in the caller's initial list
	 * are left out, and preselected points the user unchecked are not reported. It returns null
	 * when nothing is selected and an empty list when every selected point was already present.
	 */
	public List<SelectedDataPoint> getSelectedDataPoints() {
		if (selectedEventDescs!=null && selectedEventDescs.size()>0){
			List<SelectedDataPoint> dataPoints = new LinkedList<SelectedDataPoint>();
			SelectedDataPoint sdp;
			for (EventDesc eventDesc : selectedEventDescs) {
				if (eventDesc!=null){
					if (!alreadyExist(eventDesc)){
						StructObj obj = eventConfigStruct.getParentByEventDesc(eventDesc);
						if (obj!=null){
							sdp = new SelectedDataPoint(obj.getId(),
									obj.getName(), obj.getType(),
									eventDesc.getEid(), eventDesc.getKey(),
									eventDesc.getType(), eventDesc.getUnit(),
									eventDesc.isDirOut());
							dataPoints.add(sdp);
						}
					}
				}
			}
			return dataPoints;
		} else {
			return null;
		}
	}
	
	/**
	 * Matches on eid alone; the other fields of the point are not compared.
	 */
	private boolean alreadyExist(EventDesc ed){
		if (selectedDataPoints!=null && selectedDataPoints.size()>0){
			for (SelectedDataPoint selectedDataPoint : selectedDataPoints) {
				if (selectedDataPoint.getEid()==ed.getEid()){
					return true;
				}
			}
		}
		return false;
	}

}
