/*
 * A dialog that shows a checkbox tree of cores, structure objects, nested structures and their
 * in/out event descriptors, so the user can tick data points for a pie chart. The list
 * selectedEventDescs holds the whole check state. The constructor seeds it from the data points
 * passed in, and the check listener adds to it or removes from it. After each change, refresh
 * makes the check state provider recompute the checked and grayed marks from that list. The OK
 * button is enabled only when something is ticked and all ticked points share one unit. After the
 * dialog closes, getSelectedDataPoints turns the ticked descriptors that were not passed in into
 * SelectedDataPointPie objects.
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

public class AddDataPointsPieDialog extends MyDialogWithInfo {
	
	Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	
	/**
	 * Static, so one image is shared by all dialog instances; it is the icon for every core row.
	 */
	private static Image imgController = FoxService.getImage("fox.controller.png");
	
	private CheckboxTreeViewer treeViewer;
	
	private EventConfigStruct eventConfigStruct;
	
	private FoxService foxService;
	
	/**
	 * Never reassigned in this class, so the check listener always enforces a single unit across
	 * ticked points.
	 */
	private boolean onlyOneUnitAllowed = true;
	
	/**
	 * Data points passed in by the caller; alreadyExist compares against them by eid so that
	 * getSelectedDataPoints returns only additions.
	 */
	private List<SelectedDataPointPie> selectedDataPoints;
	
	/**
	 * The check state of every descriptor is read from this list; membership relies on
	 * List.contains and remove, which use equals.
	 */
	private List<EventDesc> selectedEventDescs = new LinkedList<EventDesc>();
	
	public AddDataPointsPieDialog(Shell parentShell, List<SelectedDataPointPie> selectedDataPoints, EventConfigStruct eventConfigStruct, FoxService foxService) {
		super(parentShell, Loc.get("add_data_point"), "cmd_Add", new Point(800, 500), true, true, false);
		this.eventConfigStruct = eventConfigStruct;
		this.foxService = foxService;
		this.selectedDataPoints = selectedDataPoints;
		// Must run after eventConfigStruct is assigned, because setSelectedObjects returns early
		// while it is null.
		this.setSelectedObjects(selectedDataPoints);
	}

    @Override
    protected Control createDialogArea(Composite parent) {
    	
    	parent.setLayout(new GridLayout());
    	
    	// With no cores, only a gray message is shown and treeViewer is never created; OK stays
    	// disabled by the call after this branch.
    	if(eventConfigStruct == null || eventConfigStruct.getCores() == null || eventConfigStruct.getCores().isEmpty()) {
    		Label noDataPointsAvailable = new Label(parent, SWT.NONE);
    		noDataPointsAvailable.setText(Loc.get("no_data_points_available"));
    		noDataPointsAvailable.setForeground(ColorConstants.gray);
    		noDataPointsAvailable.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
    	} else {
	    	Text searchTextField = new Text(parent, SWT.BORDER);
	    	searchTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	    	
	    	// The filter is shared by the text listener and the viewer; each keystroke stores the
	    	// text, then refresh re-filters and expandAll reveals matches inside collapsed
	    	// branches.
	    	final StructViewerFilter filter = new StructViewerFilter();
	    	
	    	searchTextField.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					filter.setSearchText(searchTextField.getText());
					treeViewer.refresh();
					treeViewer.expandAll();
				}
			});
	    	
			treeViewer = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
			treeViewer.getTree().setLinesVisible(true);
			treeViewer.getTree().setHeaderVisible(true);
			GridData tableGridData = new GridData(GridData.FILL_BOTH);
			tableGridData.horizontalSpan = 2;
			treeViewer.getTree().setLayoutData(tableGridData);
			treeViewer.setFilters(new ViewerFilter[] {filter});
			// Hash lookup lets the viewer map elements to tree items by equals/hashCode, which
			// refresh and check updates use.
			treeViewer.setUseHashlookup(true);
			
			// Column order fixes the indices the label provider tests: 0 name, 1 id, 2 type, 3
			// rows, 4 first entry, 5 last entry.
			TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			nameColumn.getColumn().setText(Loc.get("name"));
			nameColumn.getColumn().setWidth(250);
			
			TreeViewerColumn idColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			idColumn.getColumn().setText(Loc.get("id"));
			idColumn.getColumn().setWidth(100);
				
			TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			typeColumn.getColumn().setText(Loc.get("object_type"));
			typeColumn.getColumn().setWidth(150);
				
			TreeViewerColumn rowsColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			rowsColumn.getColumn().setText(Loc.get("rows"));
			rowsColumn.getColumn().setWidth(80);
				
			TreeViewerColumn firstEntryColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			firstEntryColumn.getColumn().setText(Loc.get("first_entry"));
			firstEntryColumn.getColumn().setWidth(80);
				
			TreeViewerColumn lastEntryColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			lastEntryColumn.getColumn().setText(Loc.get("last_entry"));
			lastEntryColumn.getColumn().setWidth(80);
			
			// Roots are the cores of the input; a StructObj lists its in-events, then out-events,
			// then nested structs, while a plain Struct lists only nested structs.
			treeViewer.setContentProvider(new ITreeContentProvider() {
				@Override
				public boolean hasChildren(Object element) {
					if(element instanceof StructObj) {
						StructObj obj = (StructObj) element;
						// Must agree with getChildren, otherwise an expand arrow would show with
						// nothing under it.
						if(((obj.getStructs() != null && obj.getStructs().size() > 0) 
								|| (obj.getOutEvents() != null && obj.getOutEvents().size() > 0)
								|| (obj.getInEvents() != null && obj.getInEvents().size() > 0))) {
							return true;
						} else {
							return false;
						}
					} else if(element instanceof Struct) {
						Struct s = (Struct) element;
						if(s.getStructs() == null || s.getStructs().isEmpty()) {
							return false;
						} else {
							return true;
						}
					} else {
						return false;
					}
				}
				
				@Override
				public Object getParent(Object element) {
					return null;
				}
				
				@Override
				public Object[] getElements(Object inputElement) {
					if(inputElement instanceof EventConfigStruct) {
						EventConfigStruct ecs = (EventConfigStruct) inputElement;
						return ecs.getCores().toArray();
					} else {
						// Any input other than an EventConfigStruct yields no roots.
						return null;
					}
				}
				
				@Override
				public Object[] getChildren(Object parentElement) {
					if(parentElement instanceof StructObj) {
						List<Object> eventDescsAndStructures = new LinkedList<Object>();
						StructObj obj = (StructObj) parentElement;
						if(obj.getInEvents() != null) {
							for(EventDesc inDesc : obj.getInEvents()) {
								eventDescsAndStructures.add(inDesc);
							}
						}
						if(obj.getOutEvents() != null) {
							for(EventDesc outDesc : obj.getOutEvents()) {
								eventDescsAndStructures.add(outDesc);
							}
						}
						if(obj.getStructs() != null) {
							for(Struct s: obj.getStructs()) {
								eventDescsAndStructures.add(s);
							}
						}
						return eventDescsAndStructures.toArray();
					} else if(parentElement instanceof Struct) {
						Struct s = (Struct) parentElement;
						if(s.getStructs() != null) {
							return s.getStructs().toArray();
						} else {
							return null;
						}
					} else {
						return null;
					}
				}
			});
			
			treeViewer.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					if(cell.getElement() instanceof StructObj) {
						StructObj obj = (StructObj) cell.getElement();
						if(cell.getColumnIndex() == 0) {
							cell.setText(obj.getName());
							// The icon comes from the node description whose id matches the
							// object's type; setting null otherwise clears any image left on the
							// cell from earlier.
							FoxNodeDesc fnd = foxService.getFoxNodeDescById(obj.getType());
							if(fnd != null) {
								cell.setImage(fnd.getIcon());
							} else {
								cell.setImage(null);
							}
						} else if(cell.getColumnIndex() == 1) {
							cell.setText(obj.getId());
							cell.setImage(null);
						} else if(cell.getColumnIndex() == 2) {
							cell.setText(obj.getType());
							cell.setImage(null);
						} else {
							cell.setText("");
							cell.setImage(null);
						}
					} else if(cell.getElement() instanceof EventDesc) {
						EventDesc ed = (EventDesc) cell.getElement();
						if(cell.getColumnIndex() == 0) {
							String unitText = "";
							String fullName = null;
							// The readable name is looked up among the node type's out or in
							// descriptors, depending on direction, matched by key; e.g. key "t1",
							// name "Temperature", unit "C" gives "t1 [Temperature] (C)".
							FoxNodeDesc fnd = foxService.getFoxNodeDescById(ed.getParent().getType());
							if(fnd != null) {
								if(ed.isDirOut() && fnd.getOutDescs() != null) {
									for(FoxEventDesc fod : fnd.getOutDescs()) {
										if(fod.getKey().equals(ed.getKey())) {
											fullName = fod.getName();
											break;
										}
									}
								} else if(!ed.isDirOut() && fnd.getInDescs() != null) {
									for(FoxEventDesc fid : fnd.getInDescs()) {
										if(fid.getKey().equals(ed.getKey())) {
											fullName = fid.getName();
											break;
										}
									}
								}
							}
							// Blank or whitespace-only units and names are omitted rather than
							// shown as empty brackets.
							if(ed.getUnit() != null && !ed.getUnit().trim().equals("")) {
								unitText = " (" + ed.getUnit() + ")";
							}
							if(fullName != null && !fullName.trim().equals("")) {
								fullName = " [" + fullName + "]";
							} else {
								fullName = "";
							}
							cell.setText(ed.getKey() + fullName + unitText);
							cell.setImage(FoxService.getImageByTypeAndInOut(ed.getType(), ed.isDirOut(), cell.getControl().getDisplay()));
						} else if(cell.getColumnIndex() == 1) {
							cell.setText("" + ed.getEid());
							cell.setImage(null);
						} else if(cell.getColumnIndex() == 3) {
							cell.setText("" + ed.getRows());
							cell.setImage(null);
						} else if(cell.getColumnIndex() == 4) {
							// Zero means no timestamp and shows blank; otherwise the value is
							// formatted as epoch milliseconds.
							if(ed.getFrom() == 0) {
								cell.setText("");
							} else {
								SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
								cell.setText(sdf.format(ed.getFrom()));
							}
							cell.setImage(null);
						} else if(cell.getColumnIndex() == 5) {
							if(ed.getTo() == 0) {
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
					} else if(cell.getElement() instanceof StructCore) {
						StructCore core = (StructCore) cell.getElement();
						// Only column 0 is set for cores. The login core gets the localized "this
						// core" suffix; any other core shows name and id, or id alone, then the
						// host, e.g. "Main (c2) (host1)".
						if(cell.getColumnIndex() == 0) {
							String name = core.getName();
							if(core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId())) {
								if(name != null && !name.isEmpty()) {
									name = name + " " + Loc.get("this_core");
								} else {
									name = Loc.get("this_core");
								}
							} else {
								if(name != null && !name.isEmpty()) {
									name = name + " (" + core.getId() + ")";
								} else {
									name = core.getId();
								}
								name = name + " (" + core.getHost() + ")";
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
			
			// A Struct is checked when any data point below it is ticked, and grayed when only
			// some are; an EventDesc is checked when it is in selectedEventDescs.
			treeViewer.setCheckStateProvider(new ICheckStateProvider() {
				@Override
				public boolean isGrayed(Object element) {
					if(element instanceof Struct) {
						return isStructGrayed((Struct)element);
					} else {
						return false;
					}
				}
				
				@Override
				public boolean isChecked(Object element) {
					if(element instanceof Struct) {
						return isStructChecked((Struct)element);
					} else if(element instanceof EventDesc) {
						if(selectedEventDescs != null && selectedEventDescs.contains((EventDesc)element)) {
							return true;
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
					if(event.getElement() != null) {
						if(event.getElement() instanceof Struct) {
							// Ticking a structure cascades to every data point below it;
							// duplicates are skipped on add.
							selectFromStruct((Struct)event.getElement(), event.getChecked());
						} else if(event.getElement() instanceof EventDesc) {
							EventDesc eventDesc = (EventDesc)event.getElement();
							if(event.getChecked()) {
								if(!selectedEventDescs.contains(eventDesc)) {
									selectedEventDescs.add(eventDesc);
								}
							} else {
								selectedEventDescs.remove(eventDesc);
							}
						}
					}
					
					// Refresh is needed because the check state of parent structures is derived
					// from the list, not stored in the tree.
					treeViewer.refresh();
					if(selectedEventDescs != null && selectedEventDescs.size() > 0) {
						// Example: ticked units "kWh", "kWh" and null count as 2 distinct units,
						// so a red notice appears and OK is disabled.
						if(onlyOneUnitAllowed && getUnitsSizeOfSelectedDataPoints() > 1) {
							refreshInfoLabel(Loc.get("maximal_units_allowed") + " : " + "1", ColorConstants.red);
							setOKButtonEnabled(false);
						} else {
							setInfoLabelText("");
							setOKButtonEnabled(true);
						}
					} else {
						// An empty selection disables OK without a message.
						setOKButtonEnabled(false);
					}
				}
			});
			
			logger.info("setInput");
			treeViewer.setInput(eventConfigStruct);
			treeViewer.expandAll();
    	}
		
		// OK starts disabled even when points were preselected; only a check change can enable it.
		setOKButtonEnabled(false);
		
		return parent;
    }
    
    /**
     * Maps each preselected point to its descriptor by eid; a null lookup result is still added,
     * and the later loops skip nulls.
     */
    private void setSelectedObjects(List<SelectedDataPointPie> selectedDataPoints) {
    	if(eventConfigStruct == null || selectedDataPoints == null || selectedDataPoints.size() <= 0) {
    		return;
    	} else {
    		for(SelectedDataPointPie sdp : selectedDataPoints) {
    			selectedEventDescs.add(eventConfigStruct.getEventDesc(sdp.getEid()));
    		}
    	}
    }
    
    /**
     * Adds or removes the StructObj's own data point events, then recurses into nested structs so
     * that the whole subtree follows the parent's new state.
     */
    private void selectFromStruct(Struct struct, boolean select) {
    	if(struct instanceof StructObj) {
    		StructObj so = (StructObj) struct;
    		List<EventDesc> allEventDescs = so.getAllDataPointEvents();
    		if(allEventDescs != null) {
    			for(EventDesc eventDesc : allEventDescs) {
    				if(select) {
    					if(!selectedEventDescs.contains(eventDesc)) {
	    					selectedEventDescs.add(eventDesc);
	    				}
    				} else {
    					selectedEventDescs.remove(eventDesc);
    				}
    			}
    		}
    	}
		if(struct.getStructs() != null) {
			for(Struct childrenStruct : struct.getStructs()) {
				selectFromStruct(childrenStruct, select);
			}
		}
    }
    
    /**
     * Example: a structure with 3 data points and 1 ticked is checked and grayed; with all 3
     * ticked it is checked but not grayed; with none it is neither.
     */
    private boolean isStructGrayed(Struct struct) {
    	if(isStructChecked(struct)) {
    		List<EventDesc> eventDescs = getAllEventDescsFromStruct(struct);
    		for(EventDesc eventDesc : eventDescs) {
    			if(!selectedEventDescs.contains(eventDesc)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * True as soon as one descendant data point is ticked; a structure with no data points is
     * never checked.
     */
    private boolean isStructChecked(Struct struct) {
    	List<EventDesc> eventDescs = getAllEventDescsFromStruct(struct);
    	for(EventDesc eventDesc : eventDescs) {
    		if(selectedEventDescs.contains(eventDesc)) {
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
     * Depth-first: appends the object's own data point events before those of its nested structs;
     * duplicates are kept.
     */
    private void fillEventDescsFromStruct(Struct struct, List<EventDesc> eventDescs) {
    	if(struct instanceof StructObj) {
    		StructObj so = (StructObj) struct;
    		List<EventDesc> allEventDescs = so.getAllDataPointEvents();
    		if(allEventDescs != null) {
    			for(EventDesc eventDesc : allEventDescs) {
    				eventDescs.add(eventDesc);
    			}
    		}
    	}
		if(struct.getStructs() != null) {
			for(Struct childrenStruct : struct.getStructs()) {
				fillEventDescsFromStruct(childrenStruct, eventDescs);
			}
		}
    }
    
    /**
     * Null units count as the empty string, so null and "" are one unit; an empty selection gives
     * 0.
     */
    private int getUnitsSizeOfSelectedDataPoints() {
    	List<String> units = new LinkedList<String>();
    	List<SelectedDataPointPie> selDataPoints = getAllSelectedDataPoints();
    	if(selDataPoints != null) {
	    	for(SelectedDataPointPie selectedDataPoint : selDataPoints) {
	    		String unit = selectedDataPoint.getUnit();
	    		if(unit == null) {
	    			unit = "";
	    		}
	    		if(!units.contains(unit)) {
	    			units.add(unit);
	    		}
	    	}
    	}
    	return units.size();
    }
    
    /**
     * Unlike getSelectedDataPoints, this includes preselected points so the unit check covers
     * everything ticked; descriptors whose parent cannot be found are dropped, and the result is
     * null when nothing is ticked.
     */
    private List<SelectedDataPointPie> getAllSelectedDataPoints() {
    	if(selectedEventDescs != null && selectedEventDescs.size() > 0) {
    		List<SelectedDataPointPie> dataPoints = new LinkedList<SelectedDataPointPie>(); 
    		for(EventDesc eventDesc : selectedEventDescs) {
    			if(eventDesc != null) {
    				StructObj obj = eventConfigStruct.getParentByEventDesc(eventDesc);
    				if(obj != null) {
    					dataPoints.add(new SelectedDataPointPie(obj.getId(), obj.getName(), obj.getType(), eventDesc.getEid(), eventDesc.getKey(), eventDesc.getType(), eventDesc.getUnit(), eventDesc.isDirOut(), false));
    				}
    			}
    		}
    		return dataPoints;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns only ticked descriptors whose eid is not among the points passed in, or null when
     * nothing is ticked; unticking a preselected point does not show up in this result.
     */
    public List<SelectedDataPointPie> getSelectedDataPoints() {
    	if(selectedEventDescs != null && selectedEventDescs.size() > 0) {
    		List<SelectedDataPointPie> dataPoints = new LinkedList<SelectedDataPointPie>(); 
    		for(EventDesc eventDesc : selectedEventDescs) {
    			if(eventDesc != null && !alreadyExist(eventDesc)) {
    				StructObj obj = eventConfigStruct.getParentByEventDesc(eventDesc);
    				if(obj != null) {
    					dataPoints.add(new SelectedDataPointPie(obj.getId(), obj.getName(), obj.getType(), eventDesc.getEid(), eventDesc.getKey(), eventDesc.getType(), eventDesc.getUnit(), eventDesc.isDirOut(), false));
    				}
    			}
    		}
    		return dataPoints;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Matches by eid alone.
     */
    private boolean alreadyExist(EventDesc ed) {
    	if(selectedDataPoints != null && selectedDataPoints.size() > 0) {
	    	for(SelectedDataPointPie selectedDataPoint : selectedDataPoints) {
	    		if(selectedDataPoint.getEid() == ed.getEid()) {
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
    
}
