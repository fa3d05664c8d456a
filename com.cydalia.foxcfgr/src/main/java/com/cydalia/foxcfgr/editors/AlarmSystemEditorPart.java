/*
 * Edits one alarm-system node: a tree of areas, their entries (detector folders and event folders)
 * and the detectors inside those folders, built from the node's "config" JSON property, plus a
 * second tab for alarm zones that hold camera URLs. The shared `areas` list is the model behind
 * the main tree. Every edit, drag, reorder or delete changes that list in place, refreshes the
 * viewer and marks the part dirty, and save serializes the list back to JSON. Selecting a row sets
 * `curSelected`. That drives the context menu, the up/down buttons, the drag payload and the
 * detail composite on the right, and it sends a request command to the node. `getNotifiedEvent`
 * later merges the live values it receives into the same model objects and detail composite.
 * Duplicate-id checks recompute highlight lists in the label provider after ids change or items
 * are added.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmSystemContentProvider;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmSystemLabelProvider;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmZone;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmZoneContainer;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmZoneContentProvider;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmZoneLabelProvider;
import com.cydalia.foxcfgr.editors.alarmsystem.AlarmZoneProviderObject;
import com.cydalia.foxcfgr.editors.alarmsystem.Area;
import com.cydalia.foxcfgr.editors.alarmsystem.AreaInfo;
import com.cydalia.foxcfgr.editors.alarmsystem.CompositeAreaInfo;
import com.cydalia.foxcfgr.editors.alarmsystem.CompositeDetectorType1;
import com.cydalia.foxcfgr.editors.alarmsystem.CompositeDetectorType2;
import com.cydalia.foxcfgr.editors.alarmsystem.CompositeDetectors;
import com.cydalia.foxcfgr.editors.alarmsystem.CompositeEvents;
import com.cydalia.foxcfgr.editors.alarmsystem.Detector;
import com.cydalia.foxcfgr.editors.alarmsystem.DetectorType1;
import com.cydalia.foxcfgr.editors.alarmsystem.DetectorType2;
import com.cydalia.foxcfgr.editors.alarmsystem.Entry;
import com.cydalia.foxcfgr.editors.alarmsystem.EntryDetectors;
import com.cydalia.foxcfgr.editors.alarmsystem.EntryEvents;
import com.cydalia.foxcfgr.editors.alarmsystem.Event;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class AlarmSystemEditorPart extends AbstractEditor {

	/**
	 * Main tree on the alarm tab; its input is the `areas` list itself, so refreshing it redraws
	 * whatever that list now holds.
	 */
	private TreeViewer viewer;
	private AlarmSystemContentProvider contentprovider = null;
	/**
	 * Receives the duplicate-id lists from checkDoubleExistArea and checkDoubleExistDetector,
	 * which is why both checks must only run after it is created in createControls.
	 */
	private AlarmSystemLabelProvider labelProvider = null;

	/**
	 * Tree on the alarm-zones tab, fed from `alarmZoneContainer`; its rows wrap either a zone or
	 * one camera URL of a zone.
	 */
	private TreeViewer alarmZonesTreeViewer;
	private AlarmZoneContainer alarmZoneContainer;
	/**
	 * Set by refreshAlarmZones and cleared by save once the zone JSON has been built, so zones are
	 * only sent back when something on the zones tab changed.
	 */
	private boolean alarmZoneChanged = false;

	/**
	 * Left side holds the tab folder, right side holds `compHolder`; the weights are set once the
	 * trees are built.
	 */
	private SashForm sashForm;

	private Composite compHolder;
	/**
	 * At most one detail composite lives in `compHolder` at a time; setDataComposite disposes the
	 * old one before creating the next.
	 */
	private Composite compData = null;

	/**
	 * Enabled or disabled only through checkUpAndDownButton, according to the selected item's
	 * position among its siblings.
	 */
	private ImageButton upButton;

	private ImageButton downButton;

	/**
	 * Root of the editor model, in display and save order; parseConfig always returns a list, so
	 * this is never null after createControls.
	 */
	private List<Area> areas;

	/**
	 * First element of the main tree's selection, written only by the selection listener and read
	 * by the drag source, the context menu, the detail composites and the move and delete buttons.
	 */
	private Object curSelected = null;

	/**
	 * Runs once when the part is created: reads the stored configuration, overlays any live area
	 * state, then builds both tabs, their drag and drop, cell editors and listeners, and finally
	 * sets the viewer inputs and the context menu.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part){

		// The part is stored before any getPartNode call below, which reads properties through it.
		this.setMPart(part);

		// parseConfig returns an empty list for a missing or empty property, and whatever it
		// parsed so far for broken JSON, so the tree always has an input.
		String propValue = (String)getPartNode().getPropertyValues().get("config");
		this.areas = parseConfig(propValue);

		// The "areas" output carries live state such as arm state and text, not structure;
		// injectAreaValues copies it only onto areas already parsed from the config, matched by
		// id.
		String outputValue = (String)getPartNode().getOutputValues().get("areas");
		if (outputValue == null || outputValue.isEmpty()){
			// no values available...
			System.out.println("prop 'areas' not found");
		}else{
			List<Area> areaValues = parseAreas(outputValue);
			boolean areasInjected = injectAreaValues(areaValues);
			if (!areasInjected){
				System.out.println("No values available...");
			}
		}


		this.labelProvider = new AlarmSystemLabelProvider();
		this.contentprovider = new AlarmSystemContentProvider();

		// The whole part is split horizontally by the sash form, so the tab folder and the detail
		// pane sit side by side.
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		this.sashForm = new SashForm(parent, SWT.NONE);

		Composite container = new Composite(this.sashForm, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		container.setLayout(gl_container);

		TabFolder tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TabItem alarmTabItem = new TabItem(tabFolder, SWT.NONE);
		alarmTabItem.setText(Loc.get("alarm"));

		Composite alarmContainer = new Composite(tabFolder, SWT.NONE);
		// Four columns: the caption label and the up, down and delete buttons share the first row,
		// and the tree below spans all four.
		alarmContainer.setLayout(new GridLayout(4, false));
		alarmTabItem.setControl(alarmContainer);

		Label alarmLabel = new Label(alarmContainer, SWT.NONE);
		alarmLabel.setText(Loc.get("alarm") + " :");
		alarmLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		// Each button acts on mouse-down and calls the matching private method, which works on
		// `curSelected`.
		this.upButton = new ImageButton(alarmContainer, "Up", Loc.get("up"));
		this.upButton.addMouseListener(new MouseAdapter(){
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				up();
				super.mouseDown(e);
			};
		});

		this.downButton = new ImageButton(alarmContainer, "Down", Loc.get("down"));
		this.downButton.addMouseListener(new MouseAdapter(){
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				down();
				super.mouseDown(e);
			};
		});

		final ImageButton deleteButton = new ImageButton(alarmContainer, "Delete", Loc.get("delete") );
		deleteButton.addMouseListener(new MouseAdapter(){
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				delete();
				super.mouseDown(e);
			};
		});

		// Created without SWT.MULTI, so the tree has at most one selected row.
		this.viewer = new TreeViewer(alarmContainer, SWT.BORDER | SWT.FULL_SELECTION);
		this.viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		this.viewer.getTree().setLinesVisible(true);
		this.viewer.getTree().setHeaderVisible(true);

		// Plain text is the only transfer type; the same array is reused for the drop support of
		// the alarm-zones tree.
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance()};

		// Drag payload is "kind;id", with kind 1 for an area, 2 for an entry and 3 for a detector;
		// dragging detector 7 sends "3;7".
		DragSource source = new DragSource(this.viewer.getTree(), DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		source.setTransfer(transferTypes);
		source.addDragListener(new DragSourceAdapter(){

			@Override
			public void dragSetData(DragSourceEvent event) {
				// When nothing is selected, or the selection is none of the three kinds,
				// event.data is left unset.
				if (curSelected != null){
					if (curSelected instanceof Area){
						event.data = "1;" + ((Area)curSelected).getId();
					}else if (curSelected instanceof Entry){
						event.data = "2;" + ((Entry)curSelected).getId();

					}else if (curSelected instanceof Detector){
						event.data = "3;" + ((Detector)curSelected).getId();
					}
				}
			}


		});


		// Drops on the main tree accept only moves; the payload format matches the drag source
		// above, so items are dragged within this tree.
		DropTarget dt = new DropTarget(this.viewer.getTree(), DND.DROP_MOVE);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() } );
		dt.addDropListener(new DropTargetAdapter(){

			@Override
			public void drop(DropTargetEvent event) {

				// `target` is the model object under the drop point, or null when the drop lands
				// on empty space below the rows.
				if (event.data != null){
					Object target = null;
					if (event.item != null && event.item.getData() != null){
						target = event.item.getData();
					}
					// Anything that does not split into exactly two parts with a numeric id falls
					// through to the final super.drop without touching the model.
					String[] splitedDatas = ((String) event.data).split(";");
					if ( splitedDatas.length == 2){
						int id;
						try{
							id = Integer.parseInt(splitedDatas[1]);
						}catch(NumberFormatException nfe){
							super.drop(event);
							return;
						}
						// An area can only be dropped on empty space, which moves it to the end:
						// areas [A,B,C] with A dropped below the rows become [B,C,A].
						if (splitedDatas[0].equals("1") == true){
							if (target == null){
								Area area = null;
								// Lookup is by id and stops at the first match, so with duplicate
								// area ids the first area carrying that id is the one moved.
								for (Area ar : areas){
									if (ar.getId()==id){
										area = ar;
										break;
									}
								}
								if (area != null){
									// Removing before adding is what moves the area to the end
									// instead of duplicating it.
									areas.remove(area);
									areas.add(area);
									viewer.refresh();
									dirty.setDirty(true);
								}
							}
						}else if (splitedDatas[0].equals("2")){
							// An entry moves only when dropped on an area row; drops on entry or
							// detector rows are ignored.
							if (target != null){
								if (target instanceof Area){
									Entry entry = null;
									// The outer loop stops once an earlier area has produced a
									// match, so the first entry with this id in tree order is
									// taken.
									for (Area area : areas){
										if (entry != null){
											break;
										}
										for (Entry en : area.getEntries() ){
											if (en.getId() == id){
												entry = en;
												break;
											}
										}
									}
									if (entry != null){
										Object oldParentObject = getParent(entry);
										if (oldParentObject != null){
											if (oldParentObject instanceof Area){
												Area newParent = (Area)target;
												Area oldParent = (Area)oldParentObject;
												// Dropping an entry onto the area it is already in
												// changes nothing; otherwise it is appended at the
												// end of the new area's entries.
												if (newParent.equals(oldParent)==false){
													oldParent.getEntries().remove(entry);
													newParent.getEntries().add(entry);
													viewer.refresh();
													dirty.setDirty(true);
												}
											}
										}
									}

								}
							}

						}else if (splitedDatas[0].equals("3")){
							// A detector moves only when dropped on a detector folder; event
							// folders, areas and other detectors are not accepted targets.
							if (target != null){
								if (target instanceof EntryDetectors){
									Detector detector = null;
									// Both loops break as soon as a detector has been found, so
									// with duplicate detector ids the first one in tree order
									// moves, which may not be the row that was dragged.
									for (Area area : areas){
										if (detector != null){
											break;
										}
										for (Entry entry : area.getEntries() ){
											if (detector != null){
												break;
											}
											if (entry instanceof EntryDetectors){
												EntryDetectors entryDetectors = (EntryDetectors)entry;
												for (Detector de : entryDetectors.getDetectors()){
													if (de.getId() == id){
														detector = de;
														break;
													}
												}
											}
										}
									}
									if (detector != null){
										Object oldParentObject = getParent(detector);
										if (oldParentObject != null){
											if (oldParentObject instanceof EntryDetectors){
												EntryDetectors newParent = (EntryDetectors)target;
												EntryDetectors oldParent = (EntryDetectors)oldParentObject;
												// Same folder means no change; a different folder
												// gets the detector appended at its end, removed
												// from the old folder first.
												if (newParent.equals(oldParent)==false){
													oldParent.getDetectors().remove(detector);
													newParent.getDetectors().add(detector);
													viewer.refresh();
													dirty.setDirty(true);
												}
											}
										}
									}

								}
							}
						}

					}

				}

				// Reached for every drop, whether or not the model was changed above.
				super.drop(event);
			}
		});

		// Name column: every row type can be renamed through a plain text editor.
		TreeViewerColumn treeViewerColumnName = new TreeViewerColumn(this.viewer, SWT.NONE);
		treeViewerColumnName.setEditingSupport(new EditingSupport(this.viewer){

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTree());
			}

			// Returns null for any other row type, which leaves the text editor empty.
			@Override
			protected Object getValue(Object element) {
				if (element instanceof Area){
					return ((Area) element).getName();
				}else if (element instanceof Entry){
					return ((Entry) element).getName();
				}else if (element instanceof Detector){
					return ((Detector) element).getName();
				}
				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {
				// The text cell editor delivers a String; only a name that actually differs
				// refreshes the tree and marks the part dirty.
				String name = (String)value;
				boolean hasChanged = false;
				if (element instanceof Area){
					if ( ((Area) element).getName().equals(name)==false){
						hasChanged = true;
						((Area) element).setName(name);
					}
				}else if (element instanceof Entry){
					if ( ((Entry) element).getName().equals(name)==false){
						hasChanged = true;
						((Entry) element).setName(name);
					}
				}else if (element instanceof Detector){
					if ( ((Detector) element).getName().equals(name)==false){
						hasChanged = true;
						((Detector) element).setName(name);
					}
				}

				if (hasChanged){
					viewer.refresh();
					dirty.setDirty(true);
				}

			}

		});
		TreeColumn trclmnName = treeViewerColumnName.getColumn();
		trclmnName.setWidth(200);
		trclmnName.setText(Loc.get("areas"));

		// Id column for areas, entries and detectors, edited as text and stored as int.
		TreeViewerColumn treeViewerColumnId = new TreeViewerColumn(this.viewer, SWT.NONE);
		TreeColumn trclmnId = treeViewerColumnId.getColumn();

		treeViewerColumnId.setEditingSupport(new EditingSupport(this.viewer){

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTree());
			}

			// Ids are shown as strings because the text cell editor works with strings.
			@Override
			protected Object getValue(Object element) {
				if (element instanceof Area){
					return String.valueOf(((Area) element).getId());
				}else if (element instanceof Entry){
					return String.valueOf(((Entry) element).getId());
				}else if (element instanceof Detector){
					return String.valueOf(((Detector) element).getId());
				}
				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {
				String name = (String)value;
				// Text that is not a number leaves `val` at 0, so typing "abc" sets the id to 0
				// unless it already is 0.
				int val = 0;
				try{
					val = Integer.valueOf(name);
				}catch(NumberFormatException nfe){}
				boolean hasChanged = false;
				if (element instanceof Area){
					if (((Area) element).getId() != val){
						hasChanged = true;
						((Area) element).setId(val);
						// Area and detector ids are rechecked for duplicates so the label provider
						// can mark clashes; entry ids are not checked.
						checkDoubleExistArea();
					}
				}else if (element instanceof Entry){
					if (((Entry) element).getId() != val){
						hasChanged = true;
						((Entry) element).setId(val);
					}
				}else if (element instanceof Detector){
					if (((Detector) element).getId() != val){
						hasChanged = true;
						((Detector) element).setId(val);
						checkDoubleExistDetector();
					}
				}
				if (hasChanged){
					viewer.refresh();
					dirty.setDirty(true);
				}
			}

		});
		trclmnId.setWidth(50);
		trclmnId.setText(Loc.get("id"));


		// Alarm-zone column: only detectors carry a zone id and only they can edit it.
		TreeViewerColumn treeViewerColumnAzId = new TreeViewerColumn(this.viewer, SWT.NONE);
		TreeColumn trclmnAzId = treeViewerColumnAzId.getColumn();

		treeViewerColumnAzId.setEditingSupport(new EditingSupport(this.viewer){

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Detector) {
					return true;
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTree());
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof Detector){
					return String.valueOf(((Detector) element).getAlarmZoneId());
				}
				return null;
			}

			@Override
			protected void setValue(Object element, Object value) {
				String name = (String)value;
				// Non-numeric input becomes 0; createConfigJson writes "az" only for values above
				// 0, so 0 acts as no zone.
				int val = 0;
				try{
					val = Integer.valueOf(name);
				}catch(NumberFormatException nfe){}
				boolean hasChanged = false;
				if (element instanceof Detector){
					if (((Detector) element).getAlarmZoneId() != val){
						hasChanged = true;
						((Detector) element).setAlarmZoneId(val);
					}
				}
				if (hasChanged){
					viewer.refresh();
					dirty.setDirty(true);
				}
			}

		});
		trclmnAzId.setWidth(70);
		trclmnAzId.setText(Loc.get("alarm_zone"));

		// Show-commands column, edited with a checkbox on detector rows only.
		TreeViewerColumn treeViewerShowCmds = new TreeViewerColumn(this.viewer, SWT.NONE);
		TreeColumn trcShowCmds = treeViewerShowCmds.getColumn();

		treeViewerShowCmds.setEditingSupport(new EditingSupport(this.viewer){

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Detector) {
					return true;
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new CheckboxCellEditor();
			}

			// The cast is reached only for rows canEdit accepted, which are always detectors.
			@Override
			protected Object getValue(Object element) {
				Detector det = (Detector)element;
				return det.isShowCmds();
			}

			@Override
			protected void setValue(Object element, Object value) {
				// Unlike the text columns, the part is marked dirty on every commit, even when the
				// box ends up as it was.
				Detector det = (Detector)element;
				det.setShowCmds((Boolean)value);
				viewer.refresh();
				dirty.setDirty(true);
			}

		});
		trcShowCmds.setWidth(70);
		trcShowCmds.setText(Loc.get("show_cmds"));


		// Show-state column, handled the same way as the show-commands column.
		TreeViewerColumn treeViewerShowStatus = new TreeViewerColumn(this.viewer, SWT.NONE);
		TreeColumn trcShowStatus = treeViewerShowStatus.getColumn();

		treeViewerShowStatus.setEditingSupport(new EditingSupport(this.viewer){

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Detector) {
					return true;
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new CheckboxCellEditor();
			}

			@Override
			protected Object getValue(Object element) {
				Detector det = (Detector)element;
				return det.isShowStatus();
			}

			@Override
			protected void setValue(Object element, Object value) {

				Detector det = (Detector)element;
				det.setShowStatus((Boolean)value);
				viewer.refresh();
				dirty.setDirty(true);

			}

		});
		trcShowStatus.setWidth(70);
		trcShowStatus.setText(Loc.get("show_state"));


		// alarm zones:
		TabItem alarmZonesTabItem = new TabItem(tabFolder, SWT.NONE);
		alarmZonesTabItem.setText(Loc.get("alarm_zones"));

		// Same four-column layout as the alarm tab: caption, delete, add zone, add camera, then
		// the tree spanning the row below.
		Composite alarmZonesContainer = new Composite(tabFolder, SWT.NONE);
		alarmZonesContainer.setLayout(new GridLayout(4, false));
		alarmZonesTabItem.setControl(alarmZonesContainer);

		Label alarmZonesLabel = new Label(alarmZonesContainer, SWT.NONE);
		alarmZonesLabel.setText(Loc.get("alarm_zones") + " :");
		alarmZonesLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		// Delete starts disabled; the zone tree's selection listener enables it once any row is
		// selected.
		final ImageButton deleteAlarmZoneButton = new ImageButton(alarmZonesContainer, "Delete", Loc.get("delete") );
		deleteAlarmZoneButton.addMouseListener(new MouseAdapter(){
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				deleteAlarmZone();
				super.mouseDown(e);
			};
		});
		deleteAlarmZoneButton.setEnabled(false);

		ImageButton addAlarmZoneButton = new ImageButton(alarmZonesContainer, "cmd_Add", Loc.get("add"));
		addAlarmZoneButton.addMouseListener(new MouseAdapter(){
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				addAlarmZone();
				super.mouseDown(e);
			};
		});

		// Adding a camera needs a zone row to attach to, so it stays disabled until a zone row,
		// not a camera row, is selected.
		final ImageButton addAlarmZoneCamButton = new ImageButton(alarmZonesContainer, "AddCamera",  Loc.get("add_cam"));
		addAlarmZoneCamButton.addMouseListener(new MouseAdapter(){
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				addAlarmZoneCam();
				super.mouseDown(e);
			};
		});
		addAlarmZoneCamButton.setEnabled(false);

		this.alarmZonesTreeViewer = new TreeViewer(alarmZonesContainer, SWT.BORDER | SWT.FULL_SELECTION);
		Tree alarmZonesTree = this.alarmZonesTreeViewer.getTree();
		alarmZonesTree.setLinesVisible(true);
		alarmZonesTree.setHeaderVisible(true);
		alarmZonesTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

		// Rows are AlarmZoneProviderObject wrappers; getObject yields an AlarmZone for a zone row
		// and a String URL for a camera row, whose getParent wraps the owning zone.
		this.alarmZonesTreeViewer.setContentProvider(new AlarmZoneContentProvider());
		AlarmZoneLabelProvider alarmZoneLabelProvider = new AlarmZoneLabelProvider();
		this.alarmZonesTreeViewer.setLabelProvider(alarmZoneLabelProvider);

		// validateDrop and performDrop accept everything; the real work is in the overridden drop,
		// which reads the raw text payload itself.
		this.alarmZonesTreeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transferTypes, new ViewerDropAdapter(this.alarmZonesTreeViewer) {
			@Override
			public void drop(DropTargetEvent event) {
				super.drop(event);

				// The payload is read as node ids separated by ';': "a;b" leads to two
				// getFoxNodeById lookups, one array slot for each.
				FoxNode[] nodes = null;
				if (event.data instanceof String){
					String ids = (String)event.data;
					String[] idsArray = ids.split(";");
					nodes = new FoxNode[idsArray.length];
					int index = 0;
					for (String id : idsArray){
						nodes[index] = foxService.getFoxNodeById(id);
						index++;
					}
				}
				if (nodes != null ){
					// Only a drop onto a zone row adds cameras; drops on camera rows or empty
					// space are ignored.
					if (event.item instanceof TreeItem){
						TreeItem item = (TreeItem)event.item;
						if (item.getData() instanceof AlarmZoneProviderObject){
							AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)item.getData();
							if (azpo.getObject() instanceof AlarmZone){
								AlarmZone alarmZone = (AlarmZone)azpo.getObject();
								boolean cameraAdded = false;
								for (FoxNode node : nodes){
									// Null lookups and nodes whose desc id is not "fox.camera" are
									// skipped; each camera adds its "url" property to the zone.
									if (node != null){
										if (node.getDescId().equals("fox.camera")){
											// we only accept cameras
											alarmZoneContainer.addCam( alarmZone,  (String) node.getProperty("url") );
											cameraAdded = true;
										}
									}
								}
								// The zone tab is refreshed and flagged as changed only if at
								// least one camera was added.
								if ( cameraAdded ){
									refreshAlarmZones();
								}
							}
						}
					}
				}

			}

			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}

			@Override
			public boolean performDrop(Object data) {
				return true;
			}

		});

		// Keeps the two zone buttons in step with the zone tree's selection: delete for any row,
		// add-camera only for a zone row.
		alarmZonesTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)alarmZonesTreeViewer.getSelection();
				if (sel.getFirstElement() != null){
					if (sel.getFirstElement() instanceof AlarmZoneProviderObject){
						AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)sel.getFirstElement();
						if (azpo.getObject() instanceof AlarmZone){
							addAlarmZoneCamButton.setEnabled(true);
						}else{
							addAlarmZoneCamButton.setEnabled(false);
						}
					}else{
						addAlarmZoneCamButton.setEnabled(false);
					}
					deleteAlarmZoneButton.setEnabled(true);
				}else{
					addAlarmZoneCamButton.setEnabled(false);
					deleteAlarmZoneButton.setEnabled(false);
				}

			}
		});


		// All three columns share one label provider, which decides per column what text each row
		// shows.
		TreeViewerColumn nameColumnViewer = new TreeViewerColumn(this.alarmZonesTreeViewer, SWT.NONE);
		nameColumnViewer.getColumn().setText(Loc.get("name"));
		nameColumnViewer.getColumn().setWidth(150);
		nameColumnViewer.setLabelProvider(alarmZoneLabelProvider);

		TreeViewerColumn idColumnViewer = new TreeViewerColumn(this.alarmZonesTreeViewer, SWT.NONE);
		idColumnViewer.getColumn().setText(Loc.get("id"));
		idColumnViewer.getColumn().setWidth(50);
		idColumnViewer.setLabelProvider(alarmZoneLabelProvider);

		idColumnViewer.setEditingSupport(new EditingSupport(this.alarmZonesTreeViewer){

			@Override
			protected void setValue(Object element, Object value) {
				try{
					// Input that is not a number throws here and is swallowed below, so the zone
					// id stays as it was, as it does for an id that a zone already has.
					Integer newId = Integer.parseInt((String)value);
					// The id already exists, which includes the zone's own current id, so the edit
					// is dropped before anything is removed.
					if (alarmZoneContainer.getAlarmZones().containsKey(newId)){
						return;
					}
					// only the parent is the AlarmZone, the children are cams
					AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)element;
					AlarmZone az = (AlarmZone)azpo.getObject();
					// the container keeps the zone under its id, which the save writes
					alarmZoneContainer.removeAlarmZone(az);
					az.setId(newId);
					alarmZoneContainer.addAlarmZone(az);
					// refreshAlarmZones also marks the part dirty and flags the zones for the next
					// save.
					refreshAlarmZones();
				}catch(Exception e){}
			}

			@Override
			protected Object getValue(Object element) {
				// only the parent is the AlarmZone, the children are cams
				AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)element;
				AlarmZone az = (AlarmZone)azpo.getObject();
				// Turned into a String for the text cell editor.
				return "" + az.getId();
			}

			@Override
			protected CellEditor getCellEditor(Object element)  {
				return new TextCellEditor(alarmZonesTreeViewer.getTree());
			}

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof AlarmZoneProviderObject ){
					AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)element;
					if (azpo.getObject() instanceof AlarmZone){
						return true;
					}
				}
				return false;
			}

		});

		TreeViewerColumn cameraColumnViewer = new TreeViewerColumn(this.alarmZonesTreeViewer, SWT.NONE);
		cameraColumnViewer.getColumn().setText(Loc.get("camera"));
		cameraColumnViewer.getColumn().setWidth(300);
		cameraColumnViewer.setLabelProvider(alarmZoneLabelProvider);

		// Camera column edits a single URL in place; canEdit admits camera rows only.
		cameraColumnViewer.setEditingSupport(new EditingSupport(this.alarmZonesTreeViewer){

			// JFace calls getValue when the editor opens and setValue when it commits, so this
			// field carries the URL being replaced from one call to the next.
			private String oldValue;

			@Override
			protected void setValue(Object element, Object value) {
				AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)element;
				AlarmZone azParent = (AlarmZone)azpo.getParent().getObject();
				if (azParent.getCams() != null){
					// The new URL goes back at the old position: cams [u1,u2,u3] with u2 edited to
					// x become [u1,x,u3]; with two equal URLs, indexOf and remove both pick the
					// first.
					int oldIndex = azParent.getCams().indexOf(oldValue);
					azParent.getCams().remove(oldValue);
					azParent.getCams().add(oldIndex, (String)value);
					refreshAlarmZones();
				}
			}

			@Override
			protected Object getValue(Object element) {
				// only the children are the cameras, the parent is the AlarmZone
				AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)element;
				oldValue = (String)azpo.getObject();
				return oldValue;
			}

			@Override
			protected CellEditor getCellEditor(Object element)  {
				return new TextCellEditor(alarmZonesTreeViewer.getTree());
			}

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof AlarmZoneProviderObject ){
					AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)element;
					if (azpo.getObject() instanceof String){
						return true;
					}
				}
				return false;
			}

		});

		// The zone container is filled from the node's "alarmzones" property before becoming the
		// tree's input.
		this.alarmZoneContainer = new AlarmZoneContainer();
		this.alarmZoneContainer.updateListFromJson((String)getPartNode().getProperty( "alarmzones" ));
		this.alarmZonesTreeViewer.setInput(alarmZoneContainer);


		// Right-hand pane holding the detail composite chosen by setDataComposite.
		this.compHolder = new Composite(this.sashForm, SWT.NONE);
		this.compHolder.setLayout(new GridLayout(1, false));

		this.viewer.setLabelProvider(this.labelProvider);
		this.viewer.setContentProvider(this.contentprovider);

		// Each new selection swaps the detail composite and, for areas and entry folders, sends a
		// request command to this node; getNotifiedEvent later fills the composite from events
		// keyed "areainfo", "dataevents" or "datadetectors".
		this.viewer.addSelectionChangedListener(new ISelectionChangedListener(){

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				curSelected = selection.getFirstElement();
				if (curSelected != null){
					deleteButton.setEnabled(true);
					if (curSelected instanceof Area){
						Area area = (Area)selection.getFirstElement();
						// The composite is created before the command is sent, so an answer always
						// finds a CompositeAreaInfo in place.
						setDataComposite(1, area);
						foxService.sendCmd(new String[]{getPartNode().getId()}, "reqareainfo", String.valueOf(area.getId()));
					}else if (curSelected instanceof EntryDetectors){
						setDataComposite( 2, null);
						EntryDetectors entry = (EntryDetectors)selection.getFirstElement();
						foxService.sendCmd(new String[]{getPartNode().getId()}, "reqdata", String.valueOf(entry.getId()));
					}else if (curSelected instanceof EntryEvents){
						setDataComposite( 3, null);
						EntryEvents entry = (EntryEvents)selection.getFirstElement();
						foxService.sendCmd(new String[]{getPartNode().getId()}, "reqdata", String.valueOf(entry.getId()));
					}else if (curSelected instanceof DetectorType1){
						// Detector composites get the selected detector straight from
						// `curSelected` and are packed at once, with no request sent.
						setDataComposite( 4, null);
						compData.pack(true);
					}else if (curSelected instanceof DetectorType2){
						setDataComposite( 5, null);
						compData.pack(true);
					}

					checkUpAndDownButton();
				}else{
					deleteButton.setEnabled(false);
				}

			}
		});

		// The Delete key removes the selected row through the tree items' parents instead of
		// getParent, then refreshes and marks dirty.
		this.viewer.getTree().addKeyListener(new KeyListener(){

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL){
					TreeItem[] items = viewer.getTree().getSelection();
					if (items != null){
						for (TreeItem item : items){
							Object o = item.getData();
							if (o instanceof Area){
								areas.remove(o);
							}else if (o instanceof Entry){
								// An entry is removed only from an area parent row; a detector
								// only from a detector-folder parent row.
								TreeItem parent = item.getParentItem();
								if (parent != null){
									if (parent.getData() instanceof Area){
										((Area)parent.getData()).getEntries().remove(o);
									}
								}
							}else if (o instanceof Detector){
								TreeItem parent = item.getParentItem();
								if (parent != null){
									if (parent.getData() instanceof EntryDetectors){
										((EntryDetectors)parent.getData()).getDetectors().remove(o);
									}
								}
							}
						}
						viewer.refresh();
						dirty.setDirty(true);
					}
				}
			}

		});

		// Duplicates are computed before the input is set, so clashing ids from the stored config
		// are already marked on the first paint.
		checkDoubleExistArea();
		checkDoubleExistDetector();

		this.viewer.setInput(areas);

		// The left side gets 1000 of 1700 parts, about 59 percent of the width.
		sashForm.setWeights(new int[] {1000, 700});

		// The menu is emptied each time it opens and rebuilt by fillContextMenu from the current
		// selection, so its items always match the selected row.
		final MenuManager menuManager = new MenuManager("#PopupMenu");
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener(){
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		Menu menu = menuManager.createContextMenu(this.viewer.getControl());
		this.viewer.getTree().setMenu(menu);

	}

	/**
	 * Areas offer new entry folders, detector folders offer new detectors, detectors offer a type
	 * change, and no selection offers a new area; event folders get no items.
	 */
	private void fillContextMenu(IMenuManager menuManager) {
		if (curSelected instanceof Area){
			menuManager.add(getActionAddEntryDetectors());
			menuManager.add(getActionAddEntryEvents());
		}else if (curSelected instanceof EntryDetectors){
			menuManager.add(getActionAddDetectorType1());
			menuManager.add(getActionAddDetectorType2());
		}else if (curSelected instanceof Detector){
			menuManager.add(getActionChangeDetectorType());
		}else if (curSelected == null){
			menuManager.add(getActionAddArea());
		}
	}

	/**
	 * Each call builds a fresh action; the validator accepts any text, and the new area is
	 * appended at the end with whatever id Area starts with.
	 */
	private Action getActionAddArea(){
		Action action = new Action(){

			@Override
			public void run() {
				super.run();
				InputDialog dlg = new InputDialog(viewer.getTree().getShell(), "Name", "Please enter a name", "Area", new IInputValidator() {
					@Override
					public String isValid(String newText) {
						return null;
					}
				});
				if ( dlg.open() == Window.OK ){
					Area area = new Area();
					area.setName(dlg.getValue());
					AlarmSystemEditorPart.this.areas.add(area);
					// The new area's id may match an existing one, so the duplicate markers are
					// recomputed before the refresh.
					AlarmSystemEditorPart.this.checkDoubleExistArea();
					AlarmSystemEditorPart.this.viewer.refresh();
					dirty.setDirty(true);
				}
			}

		};
		action.setText("add Area");
		// Icons are looked up in the bundle that contains FoxNodesLabelProvider.
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/icon_disarmed.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);
		return action;
	}

	/**
	 * Appends a new detector folder to the selected area, named from the dialog; entry ids are not
	 * checked for duplicates.
	 */
	private Action getActionAddEntryDetectors(){
		Action action = new Action(){

			@Override
			public void run() {
				super.run();
				if (curSelected != null){
					if (curSelected instanceof Area){
						InputDialog dlg = new InputDialog(viewer.getTree().getShell(), "Name", "Please enter a name", "Detectors", new IInputValidator() {
							@Override
							public String isValid(String newText) {
								return null;
							}
						});
						if ( dlg.open() == Window.OK ){
							EntryDetectors det = new EntryDetectors();
							det.setName(dlg.getValue());
							((Area)curSelected).getEntries().add(det);
							AlarmSystemEditorPart.this.viewer.refresh();
							dirty.setDirty(true);
						}

					}
				}
			}

		};
		action.setText("add Folder 'Detectors'");
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/icon_detectors.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);
		return action;
	}

	/**
	 * Appends a new event folder to the selected area, named from the dialog.
	 */
	private Action getActionAddEntryEvents(){
		Action action = new Action(){

			@Override
			public void run() {
				super.run();
				if (curSelected != null){
					if (curSelected instanceof Area){
						InputDialog dlg = new InputDialog(viewer.getTree().getShell(), "Name", "Please enter a name", "Events", new IInputValidator() {
							@Override
							public String isValid(String newText) {
								return null;
							}
						});
						if ( dlg.open() == Window.OK ){
							EntryEvents entry = new EntryEvents();
							entry.setName(dlg.getValue());
							((Area)curSelected).getEntries().add(entry);
							AlarmSystemEditorPart.this.viewer.refresh();
							dirty.setDirty(true);
						}
					}
				}
			}

		};
		action.setText("add Folder 'Events'");
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/icon_alarmevents.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);
		return action;
	}

	/**
	 * Adds a type 1 detector at the end of the selected folder and rechecks detector ids, since
	 * the new one may clash.
	 */
	private Action getActionAddDetectorType1(){
		Action action = new Action(){

			@Override
			public void run() {
				super.run();
				if (curSelected != null){
					if (curSelected instanceof EntryDetectors){
						InputDialog dlg = new InputDialog(viewer.getTree().getShell(), "Name", "Please enter a name", "Detector", new IInputValidator() {
							@Override
							public String isValid(String newText) {
								return null;
							}
						});
						if ( dlg.open() == Window.OK ){
							DetectorType1 det = new DetectorType1();
							det.setName(dlg.getValue());
							((EntryDetectors)curSelected).getDetectors().add(det);
							AlarmSystemEditorPart.this.checkDoubleExistDetector();
							AlarmSystemEditorPart.this.viewer.refresh();
							dirty.setDirty(true);
						}
					}
				}
			}

		};
		action.setText("add Detector (type1)");
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/icon_detector.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);
		return action;
	}

	/**
	 * Swaps the selected detector for one of the other type in the same slot; any detector that is
	 * not type 1 becomes type 1.
	 */
	private Action getActionChangeDetectorType(){
		Action action = new Action(){

			@Override
			public void run() {
				super.run();
				if (curSelected != null){
					if (curSelected instanceof Detector){
						Object parent = getParent(curSelected);
						if (parent != null && parent instanceof EntryDetectors){
							EntryDetectors detectors = (EntryDetectors)parent;
							Detector changeTypeDetector;
							if ( curSelected instanceof DetectorType1){
								changeTypeDetector = new DetectorType2();
							}else{
								changeTypeDetector = new DetectorType1();
							}
							Detector oldDetector = (Detector)curSelected;
							// Copied across: state, id, name, both show flags and zone id; alarm,
							// sabotage and the type-specific values start fresh.
							changeTypeDetector.setCurState(oldDetector.getCurState());
							changeTypeDetector.setId(oldDetector.getId());
							changeTypeDetector.setName(oldDetector.getName());
							changeTypeDetector.setShowCmds(oldDetector.isShowCmds());
							changeTypeDetector.setShowStatus(oldDetector.isShowStatus());
							changeTypeDetector.setAlarmZoneId(oldDetector.getAlarmZoneId());
							// Replacing at the same index keeps the detector's position:
							// [d1,d2,d3] with d2 changed keeps the new detector at index 1.
							int index = detectors.getDetectors().indexOf(curSelected);
							detectors.getDetectors().remove(index);
							detectors.getDetectors().add(index, changeTypeDetector);
							AlarmSystemEditorPart.this.checkDoubleExistDetector();
							AlarmSystemEditorPart.this.viewer.refresh();
							dirty.setDirty(true);
						}
					}
				}
			}

		};
		action.setText("Change type");
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/icon_detector.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);
		return action;
	}



	/**
	 * Same as the type 1 action, but creates a DetectorType2.
	 */
	private Action getActionAddDetectorType2(){
		Action action = new Action(){

			@Override
			public void run() {
				super.run();
				if (curSelected != null){
					if (curSelected instanceof EntryDetectors){
						InputDialog dlg = new InputDialog(viewer.getTree().getShell(), "Name", "Please enter a name", "Detector", new IInputValidator() {
							@Override
							public String isValid(String newText) {
								return null;
							}
						});
						if ( dlg.open() == Window.OK ){
							DetectorType2 det = new DetectorType2();
							det.setName(dlg.getValue());
							((EntryDetectors)curSelected).getDetectors().add(det);
							AlarmSystemEditorPart.this.checkDoubleExistDetector();
							AlarmSystemEditorPart.this.viewer.refresh();
							dirty.setDirty(true);
						}
					}
				}
			}

		};
		action.setText("add Detector (type2)");
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/icon_detector.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);
		return action;
	}

	/**
	 * Type codes: 1 area info, 2 detector list, 3 event list, 4 type 1 detector, 5 type 2
	 * detector; any other code leaves no composite.
	 */
	private void setDataComposite( int type, Area area){
		// The previous composite is disposed first, so the holder never shows two at once.
		if (this.compData != null){
			this.compData.dispose();
			this.compData = null;
		}
		if (type == 1){
			System.out.println("ADD NEW AREAINFO");
			this.compData = new CompositeAreaInfo( this.compHolder, SWT.NONE, area, foxService, getPartNode());
		}else if (type ==2){
			System.out.println("ADD NEW DETECTORS");
			this.compData = new CompositeDetectors( this.compHolder, SWT.NONE );
		}else if (type ==3){
			System.out.println("ADD NEW EVENTS");
			this.compData = new CompositeEvents( this.compHolder, SWT.NONE );
		}else if (type ==4){
			System.out.println("ADD NEW DETECTOR1 STATUS");
			// Types 4 and 5 cast `curSelected`, so they must only be called after the selection
			// listener has stored a detector of that type.
			this.compData = new CompositeDetectorType1( this.compHolder, SWT.NONE, (DetectorType1)this.curSelected, foxService, getPartNode() );
		}else if (type ==5){
			System.out.println("ADD NEW DETECTOR2 STATUS");
			this.compData = new CompositeDetectorType2( this.compHolder, SWT.NONE, (DetectorType2)this.curSelected, foxService,  getPartNode());
		}
	}

	/**
	 * Handles "updateProperty" notifications whose first ';'-separated part is this node's id,
	 * reloading the zone tab from the node's "alarmzones" property.
	 */
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) {
		String[] splitedData = data.split(";");
		if (splitedData != null){
			if (splitedData.length > 0){
				if (splitedData[0].equals(getPartNode().getId())){
					this.alarmZoneContainer.updateListFromJson((String)getPartNode().getProperty( "alarmzones" ));
					this.alarmZonesTreeViewer.refresh();
					this.alarmZonesTreeViewer.expandAll();
				}
			}
		}

	}


	/**
	 * Live events for this node, dispatched by key, with the payload under "#"; an event only
	 * updates a composite when the composite and the current selection are both of the matching
	 * kind.
	 */
	@Inject
	@Optional
	private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		if (event.getNode().getId().equals(getPartNode().getId())){
			if ("areainfo".equals(event.getKey())){
				// Area info is applied only while an area is selected and a CompositeAreaInfo is
				// showing.
				if (this.curSelected instanceof Area){
					String val = (String)event.getValues().get("#");
					if (val != null && val.isEmpty() == false){
						AreaInfo ai = parseAreaInfo(val);
						if (ai != null){
							if (this.compData instanceof CompositeAreaInfo){
								((CompositeAreaInfo)this.compData).setAreaInfo(ai);
								this.compData.pack(true);
							}
						}
					}
				}
			}else if ("dataevents".equals(event.getKey())){
				String val = (String)event.getValues().get("#");
				if (val != null && val.isEmpty() == false){
					List<Event> events = parseEvents(val);
					if (events != null){
						if (this.compData instanceof CompositeEvents){
							if (this.curSelected instanceof EntryEvents){
								((CompositeEvents)this.compData).setEvents(events);
								this.compData.pack(true);
							}
						}
					}
				}
			}else if ("datadetectors".equals(event.getKey())){
				String val = (String)event.getValues().get("#");
				if (val != null && val.isEmpty() == false){
					List<Detector> detectors = parseDetectors(val);
					if (detectors != null){
						// Each detector's live values are merged into the tree model even when no
						// detector list is on display.
						for (Detector d : detectors){
							injectDetectorValues(d);
						}
						if (this.compData instanceof CompositeDetectors){
							if (this.curSelected instanceof EntryDetectors){
								((CompositeDetectors)this.compData).setDetectors(detectors);
								this.compData.pack(true);
							}
						}
					}
				}
			}else if ("areas".equals(event.getKey())){
				String val = (String)event.getValues().get("#");
				if (val != null && val.isEmpty() == false){
					// The live area list is merged by id; the composite and the tree are refreshed
					// only if at least one area matched.
					List<Area> areaValues = parseAreas(val);
					if (areaValues != null){
						boolean areasInjected = injectAreaValues(areaValues);
						if (areasInjected){
							if (this.compData instanceof CompositeAreaInfo){
								if (this.curSelected instanceof Area){
									((CompositeAreaInfo)this.compData).setArea((Area)this.curSelected);
									this.compData.pack(true);
									System.out.println("updated");
								}
							}
							this.viewer.refresh();
						}
					}
				}
			}else if ("detvalues".equals(event.getKey())){
				String val = (String)event.getValues().get("#");
				if (val != null && val.isEmpty() == false){
					System.out.println("values:" + val);
				    Detector detector = parseDetectorValues(val);
					boolean valuesInjected = injectDetectorValues( detector);
					if (valuesInjected){
						if (detector instanceof DetectorType1 && this.compData instanceof CompositeDetectorType1){
							((CompositeDetectorType1)this.compData).updateValues();
							this.compData.pack(true);
						}else if (detector instanceof DetectorType2 && this.compData instanceof CompositeDetectorType2){
							((CompositeDetectorType2)this.compData).updateValues();
							this.compData.pack(true);
						}
					}
				}
				// These checks and the refresh run for every "detvalues" event, even when the
				// payload is empty.
				checkDoubleExistDetector();
				checkDoubleExistArea();
				this.viewer.refresh();
			}

		}
	}

	/**
	 * Finds the first detector in tree order with the same id and copies alarm, state and
	 * sabotage; a type 2 detector receiving type 1 values gets those three and returns true
	 * without its own values changing.
	 */
	private boolean injectDetectorValues(Detector detector) {
		if (detector != null){
			for (Area area : areas){
				if (area.getEntries() != null){
					for (Entry entry : area.getEntries()){
						if (entry instanceof EntryDetectors){
							EntryDetectors entryDetectors = (EntryDetectors)entry;
							List<Detector> detectors = entryDetectors.getDetectors();
							if (detectors != null){
								for (Detector d : detectors){
									if (d.getId() == detector.getId()){
										d.setAlarm( detector.isAlarm());
										d.setCurState(detector.getCurState());
										d.setSabotage(detector.isSabotage());
										if ( d instanceof DetectorType1 && detector instanceof DetectorType1){
											((DetectorType1)d).setValue(((DetectorType1)detector).getValue());
										}else if ( d instanceof DetectorType2 && detector instanceof DetectorType2){
											((DetectorType2)d).setValInt(((DetectorType2)detector).isValInt());
											((DetectorType2)d).setValExt(((DetectorType2)detector).isValExt());
										}
										// Returns at the first match, so with duplicate ids only
										// the first detector is updated.
										return true;
									}
								}
							}

						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Copies arm/clear flags and state onto the area with the same id; names are left alone,
	 * unknown ids are skipped, and the result is true if at least one area matched.
	 */
	private boolean injectAreaValues(List<Area> areaValues) {
		boolean updated = false;
		if (areaValues != null && areaValues.isEmpty() == false){
			for (Area aValues : areaValues){
				Area area = getArea(aValues.getId());
				if (area != null){
					area.setCanArm(aValues.isCanArm());
					area.setCanClear(aValues.isCanClear());
					area.setState(aValues.getState());
					area.setStateText(aValues.getStateText());
					updated = true;
					System.out.println("update:" + area.getId());
				}
			}
		}
		return updated;
	}

	/**
	 * Linear scan returning the first area with this id, or null.
	 */
	private Area getArea(int id) {
		for (Area area : areas){
			if (id == area.getId()){
				return area;
			}
		}
		return null;
	}

	/**
	 * Works out the selection's index and sibling count: entries within their area, detectors
	 * within their folder, areas within `areas`; any other selection disables both buttons.
	 */
	private void checkUpAndDownButton() {
		if (curSelected instanceof Entry){
			Object parent = getParent(curSelected);
			if (parent != null && parent instanceof Area){
				Area area  = (Area)parent;
				int index = area.getEntries().indexOf(curSelected);
				checkUpAndDownButton(index, area.getEntries().size());
			}else{
				this.upButton.setEnabled(false);
				this.downButton.setEnabled(false);
			}
		}else if (curSelected instanceof Detector){
			Object parent = getParent(curSelected);
			if (parent != null && parent instanceof EntryDetectors){
				EntryDetectors detectors = (EntryDetectors)parent;
				int index = detectors.getDetectors().indexOf(curSelected);
				checkUpAndDownButton(index, detectors.getDetectors().size());
			}else{
				if (curSelected instanceof Area){
					this.upButton.setEnabled(false);
					this.downButton.setEnabled(false);
				}
			}
		}else if (curSelected instanceof Area){
			if ( this.areas != null && this.areas.size() > 0){
				int index = this.areas.indexOf(curSelected);
				checkUpAndDownButton(index, this.areas.size());
			}else{
				this.upButton.setEnabled(false);
				this.downButton.setEnabled(false);
			}
		}else{
			this.upButton.setEnabled(false);
			this.downButton.setEnabled(false);
		}

	}

	/**
	 * Up needs a predecessor and down a successor: index 0 of 3 enables only down, index 2 of 3
	 * only up, and index 1 both.
	 */
	private void checkUpAndDownButton(int index, int listSize ){
		if (index > 0){
			this.upButton.setEnabled(true);
		}else{
			this.upButton.setEnabled(false);
		}
		if ( index < (listSize-1) ){
			this.downButton.setEnabled(true);
		}else{
			this.downButton.setEnabled(false);
		}
	}

	/**
	 * Moves the selection one step earlier among its siblings; the remove shortens the list before
	 * the insert, so [A,B,C] with C at index 2 becomes [A,B] and then [A,C,B].
	 */
	private void up() {
		if (curSelected != null){
			Object parent = getParent(curSelected);
			if (parent != null && curSelected instanceof Detector && parent instanceof EntryDetectors){
				Detector selDetector = (Detector)curSelected;
				EntryDetectors detectors = (EntryDetectors)parent;
				int index = detectors.getDetectors().indexOf(selDetector);
				if (index > 0){
					index--;
					detectors.getDetectors().remove(selDetector);
					detectors.getDetectors().add(index, selDetector);
					this.viewer.refresh();
					// Buttons are rechecked because the moved item's new position may be first.
					checkUpAndDownButton();
					dirty.setDirty(true);
				}
			}else if (parent != null && curSelected instanceof Entry && parent instanceof Area){
				Entry entry = (Entry)curSelected;
				Area area = (Area)parent;
				int index = area.getEntries().indexOf(entry);
				if (index > 0){
					index--;
					area.getEntries().remove(entry);
					area.getEntries().add(index, entry);
					this.viewer.refresh();
					checkUpAndDownButton();
					dirty.setDirty(true);
				}
			}else if (curSelected instanceof Area){
				Area area = (Area)curSelected;
				int index = this.areas.indexOf(area);
				if (index > 0){
					index--;
					this.areas.remove(area);
					this.areas.add(index, area);
					this.viewer.refresh();
					checkUpAndDownButton();
					dirty.setDirty(true);
				}
			}
		}

	}

	/**
	 * Moves the selection one step later: [A,B,C] with A at index 0 becomes [B,C] after the remove
	 * and [B,A,C] after inserting at index 1.
	 */
	private void down() {
		if (curSelected != null){
			Object parent = getParent(curSelected);
			if (parent != null && curSelected instanceof Detector && parent instanceof EntryDetectors){
				Detector selDetector = (Detector)curSelected;
				EntryDetectors detectors = (EntryDetectors)parent;
				int index = detectors.getDetectors().indexOf(selDetector);
				if (index < (detectors.getDetectors().size()-1) ){
					index++;
					detectors.getDetectors().remove(selDetector);
					detectors.getDetectors().add(index, selDetector);
					this.viewer.refresh();
					checkUpAndDownButton();
					dirty.setDirty(true);
				}
			}else if (parent != null && curSelected instanceof Entry && parent instanceof Area){
				Entry entry = (Entry)curSelected;
				Area area = (Area)parent;
				int index = area.getEntries().indexOf(entry);
				if (index < (area.getEntries().size()-1) ){
					index++;
					area.getEntries().remove(entry);
					area.getEntries().add(index, entry);
					this.viewer.refresh();
					checkUpAndDownButton();
					dirty.setDirty(true);
				}
			}else if (curSelected instanceof Area){
				Area area = (Area)curSelected;
				int index = this.areas.indexOf(area);
				if (index < (this.areas.size()-1) ){
					index++;
					this.areas.remove(area);
					this.areas.add(index, area);
					this.viewer.refresh();
					checkUpAndDownButton();
					dirty.setDirty(true);
				}
			}
		}
	}

	/**
	 * Removes the selected item from its parent found by getParent, or from `areas` for an area;
	 * the tree is refreshed and marked dirty even when no parent was found.
	 */
	private void delete() {
		if (curSelected != null){
			Object o = curSelected;
			if (o instanceof Area){
				this.areas.remove(o);
			}else if (o instanceof Entry){
				Object parent = getParent(o);
				if (parent != null){
					if (parent instanceof Area){
						((Area)parent).getEntries().remove(o);
					}
				}
			}else if (o instanceof Detector){
				Object parent = getParent(o);
				if (parent != null){
					if (parent instanceof EntryDetectors){
						((EntryDetectors)parent).getDetectors().remove(o);
					}
				}
			}
			this.viewer.refresh();
			dirty.setDirty(true);
		}
	}

	/**
	 * A zone row removes the whole zone; a camera row removes only that URL from its parent zone.
	 */
	private void deleteAlarmZone(){
		IStructuredSelection sel = (IStructuredSelection)alarmZonesTreeViewer.getSelection();
		if (sel.getFirstElement() != null && sel.getFirstElement() instanceof AlarmZoneProviderObject){
			AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)sel.getFirstElement();
			if (azpo.getObject() instanceof AlarmZone){
				alarmZoneContainer.removeAlarmZone( (AlarmZone)azpo.getObject());
				refreshAlarmZones();
			}else if (azpo.getObject() instanceof String){
				AlarmZoneProviderObject parent = azpo.getParent();
				if (parent != null){
					alarmZoneContainer.removeCam( (AlarmZone)parent.getObject(), (String)azpo.getObject());
					refreshAlarmZones();
				}

			}
		}
	}

	/**
	 * The new zone takes the container's next free id and starts with no cameras.
	 */
	private void addAlarmZone(){
		AlarmZone newAlarmZone = new AlarmZone();
		newAlarmZone.setId(alarmZoneContainer.getNextFreeAlarmZoneId());
		alarmZoneContainer.addAlarmZone(newAlarmZone);
		refreshAlarmZones();
	}

	/**
	 * Adds an empty URL under the selected zone, which the camera column can then edit.
	 */
	private void addAlarmZoneCam(){
		IStructuredSelection sel = (IStructuredSelection)alarmZonesTreeViewer.getSelection();
		if (sel.getFirstElement() != null && sel.getFirstElement() instanceof AlarmZoneProviderObject){
			AlarmZoneProviderObject azpo = (AlarmZoneProviderObject)sel.getFirstElement();
			if (azpo.getObject() instanceof AlarmZone){
				alarmZoneContainer.addCam( (AlarmZone)azpo.getObject(), "");
				refreshAlarmZones();
			}
		}
	}

	/**
	 * Every zone-tab change goes through here: dirty flag, refresh, expandAll so camera rows stay
	 * visible, and the flag that makes save send the zones.
	 */
	private void refreshAlarmZones() {
		this.dirty.setDirty(true);
		this.alarmZonesTreeViewer.refresh();
		this.alarmZonesTreeViewer.expandAll();
		alarmZoneChanged = true;
	}

	/**
	 * Searches the whole model by equals: a detector yields its detector folder, an entry yields
	 * its area, and anything else, or no match, yields null.
	 */
	private Object getParent(Object object){
		if (object == null){
			return null;
		}
		if (this.areas != null && this.areas.size() > 0){
			if (object instanceof Detector){
				for (Area area : this.areas){
					if (area != null){
						if (area.getEntries() != null && area.getEntries().size() > 0){
							for (Entry entry : area.getEntries()){
								if (entry != null && entry instanceof EntryDetectors){
									EntryDetectors detectors = (EntryDetectors)entry;
									if (detectors.getDetectors() != null && detectors.getDetectors().size() > 0){
										for (Detector detector : detectors.getDetectors()){
											if (detector != null && detector.equals(object)){
												return detectors;
											}
										}
									}
								}
							}
						}
					}
				}
			}else if (object instanceof Entry){
				for (Area area : this.areas){
					if (area != null){
						if (area.getEntries() != null && area.getEntries().size() > 0){
							for (Entry entry : area.getEntries()){
								if (entry != null && entry.equals(object)){
									return area;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Groups areas by id and flags every member of each group larger than one: ids [1,2,1] flag
	 * both areas with id 1.
	 */
	private void checkDoubleExistArea() {
		Map<Integer, List<Area>> areasMap = new HashMap<Integer, List<Area>>();
		for (Area area : this.areas){
			List<Area> doubleAreasList = areasMap.get(area.getId());
			if (doubleAreasList != null){
				doubleAreasList.add(area);
			}else{
				doubleAreasList = new LinkedList<Area>();
				doubleAreasList.add(area);
				areasMap.put(area.getId(), doubleAreasList);
			}
		}
		List<Area> doubleExistAreas = new LinkedList<Area>();
		for (Integer id : areasMap.keySet()){
			List<Area> areasDoubles = areasMap.get(id);
			if (areasDoubles.size() > 1){
				for (Area a : areasDoubles){
					doubleExistAreas.add(a);
				}
			}
		}
		// Passes null rather than an empty list when no ids clash.
		labelProvider.setDoubleAreas((doubleExistAreas.size() == 0 ? null : doubleExistAreas));

	}

	/**
	 * Detector ids are compared across all areas and folders, so the same id in two different
	 * folders is also flagged.
	 */
	private void checkDoubleExistDetector() {
		Map<Integer, List<Detector>> detectorsMap = new HashMap<Integer, List<Detector>>();
		for (Area area : this.areas){
			for (Entry entry : area.getEntries() ){
				if (entry instanceof EntryDetectors ){
					EntryDetectors ed = (EntryDetectors)entry;
					for ( Detector detector : ed.getDetectors()){
						List<Detector> doubleDetectorsList = detectorsMap.get(detector.getId());
						if (doubleDetectorsList != null){
							doubleDetectorsList.add(detector);
						}else{
							doubleDetectorsList = new LinkedList<Detector>();
							doubleDetectorsList.add(detector);
							detectorsMap.put(detector.getId(), doubleDetectorsList);
						}
					}
				}
			}
		}

		List<Detector> doubleExistDetectors = new LinkedList<Detector>();
		for (Integer id : detectorsMap.keySet()){
			List<Detector> detectorsDoubles = detectorsMap.get(id);
			if (detectorsDoubles.size() > 1){
				for (Detector a : detectorsDoubles){
					doubleExistDetectors.add(a);
				}
			}
		}
		labelProvider.setDoubleDetectors((doubleExistDetectors.size() == 0 ? null : doubleExistDetectors));
	}

	@PreDestroy
	@Override
	public void dispose() {

	}

	/**
	 * Focus goes to the main tree, not to the zone tree.
	 */
	@Override
	public void setFocus() {
		this.viewer.getTree().setFocus();
	}

	/**
	 * Reads one flat object such as {"id":3,"msgs":"x"}: each loop step takes a field-name token,
	 * then advances to its value; returns null for null input or a parse failure.
	 */
	private AreaInfo parseAreaInfo(String json){
		System.out.println("AreaInfo:" + json);
		if (json != null){
			AreaInfo ai = new AreaInfo();
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				// Consumes the opening START_OBJECT so the loop starts at the first field name.
				JsonToken current = jp.nextToken();
				String field = null;
				while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
					field = jp.getCurrentName();
					System.out.println("field:" + field);
					current = jp.nextToken();
					if ("id".equals(field)){
						ai.setId(jp.getValueAsInt());
					}else if ("msgs".equals(field)){
						System.out.println("msg=" + jp.getValueAsString());
						ai.setMessages( jp.getValueAsString() );
					}else if ("cams".equals(field)){
						System.out.println("cams...");
						while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){
							while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
								String field2 = jp.getCurrentName();
								current = jp.nextToken();
								if ("url".equals(field2)){
									System.out.println("add camera:" + jp.getValueAsString());
								}
							}
						}
					}
				}
				jp.close();
				return ai;
			}catch (JsonParseException e) {
				System.out.println("Error on parsing AreaInfo: {}" +e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("...");
		return null;
	}


	/**
	 * Expects an array of flat objects with id, ts, title and text; "[]" gives an empty list, and
	 * any parse failure gives null.
	 */
	private List<Event> parseEvents(String json){
		if (json != null){

			List<Event> events = new LinkedList<Event>();
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				JsonToken current = jp.nextToken();
				while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){
					Event event = new Event();
					// Each event is added before its fields are read, so a field missing from the
					// JSON just keeps the Event default.
					events.add(event);
					String field = null;
					while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
						field = jp.getCurrentName();
						current = jp.nextToken();
						if ("id".equals(field)){
							event.setId(jp.getValueAsInt());
						}else if ("ts".equals(field)){
							event.setTs(jp.getValueAsLong());
						}else if ("title".equals(field)){
							event.setTitle(jp.getValueAsString());
						}else if ("text".equals(field)){
							event.setText( jp.getValueAsString() );
						}
					}
				}
				jp.close();
			}catch (JsonParseException e) {
				System.out.println("Error on parsing Events: {}" +e.getMessage());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return events;
		}
		return null;
	}

	/**
	 * Reads one detector object; type 1 or 2 picks the class and any other type returns null; the
	 * state field here is "curState", not "state" as in parseDetectors.
	 */
	private Detector parseDetectorValues(String json){
		if (json != null){
			List<Detector> detectors = new LinkedList<Detector>();
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				JsonToken current = jp.nextToken();
				int id;
				String name;
				int type;
				boolean val1, val2;
				int curState;
				boolean sabotage, alarm;

				String field = null;
				type = 0;
				id = 0;
				name = null;
				val1 = false;
				val2 = false;
				curState = 0;
				sabotage = false;
				alarm = false;
				Detector detector = null;
				while ( ( current = jp.nextToken()) != JsonToken.END_OBJECT){
					field = jp.getCurrentName();
					current = jp.nextToken();
					if ("id".equals(field)){
						id = jp.getValueAsInt();
					}else if ("name".equals(field)){
						name = jp.getValueAsString();
					}else if ("type".equals(field)){
						type = jp.getValueAsInt();
					}else if ("valInt".equals(field)){
						// "valInt" and "value" both feed val1: the inner value of a type 2
						// detector or the single value of a type 1.
						val1 = jp.getValueAsInt() > 0;
					}else if ("value".equals(field)){
						val1 = jp.getValueAsInt() > 0;
					}else if ("valExt".equals(field)){
						val2 = jp.getValueAsInt() > 0;
					}else if ("curState".equals(field)){
						curState = jp.getValueAsInt();
					}else if ("sabotage".equals(field)){
						sabotage = jp.getValueAsInt() > 0;
					}else if ("alarm".equals(field)){
						alarm = jp.getValueAsInt() > 0;
					}
				}
				if (type == 1){
					detector = new DetectorType1();
					((DetectorType1)detector).setValue(val1);
				}else if (type == 2){
					detector = new DetectorType2();
					((DetectorType2)detector).setValInt(val1);
					((DetectorType2)detector).setValExt(val2);
				}
				if (detector != null){
					detectors.add(detector);
					detector.setId(id);
					detector.setName(name);
					detector.setSabotage(sabotage);
					detector.setCurState(curState);
					detector.setAlarm(alarm);
				}
				jp.close();
				return detector;
			}catch (JsonParseException e) {
				System.out.println("Error on parsing Detector: {}" +e.getMessage());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}


	/**
	 * Reads an array of detector objects the same way as parseDetectorValues, taking state from
	 * "state"; entries with a type other than 1 or 2 are left out.
	 */
	private List<Detector> parseDetectors(String json){
		if (json != null){
			List<Detector> detectors = new LinkedList<Detector>();
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				JsonToken current = jp.nextToken();
				int id;
				String name;
				int type;
				boolean val1, val2;
				int curState;
				boolean sabotage, alarm;
				while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){
					String field = null;
					// Locals are reset for every object, so a field missing from one detector
					// never inherits the previous detector's value.
					type = 0;
					id = 0;
					name = null;
					val1 = false;
					val2 = false;
					curState = 0;
					sabotage = false;
					alarm = false;
					Detector detector = null;
					while ( ( current = jp.nextToken()) != JsonToken.END_OBJECT){
						field = jp.getCurrentName();
						current = jp.nextToken();
						if ("id".equals(field)){
							id = jp.getValueAsInt();
						}else if ("name".equals(field)){
							name = jp.getValueAsString();
						}else if ("type".equals(field)){
							type = jp.getValueAsInt();
						}else if ("valInt".equals(field)){
							val1 = jp.getValueAsInt() > 0;
						}else if ("value".equals(field)){
							val1 = jp.getValueAsInt() > 0;
						}else if ("valExt".equals(field)){
							val2 = jp.getValueAsInt() > 0;
						}else if ("state".equals(field)){
							curState = jp.getValueAsInt();
						}else if ("sabotage".equals(field)){
							sabotage = jp.getValueAsInt() > 0;
						}else if ("alarm".equals(field)){
							alarm = jp.getValueAsInt() > 0;
						}
					}
					if (type == 1){
						detector = new DetectorType1();
						((DetectorType1)detector).setValue(val1);
					}else if (type == 2){
						detector = new DetectorType2();
						((DetectorType2)detector).setValInt(val1);
						((DetectorType2)detector).setValExt(val2);
					}
					if (detector != null){
						detectors.add(detector);
						detector.setId(id);
						detector.setName(name);
						detector.setSabotage(sabotage);
						detector.setCurState(curState);
						detector.setAlarm(alarm);
					}
				}
				jp.close();
			}catch (JsonParseException e) {
				System.out.println("Error on parsing Detectors: {}" +e.getMessage());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return detectors;
		}
		return null;
	}

	/**
	 * Reads the stored configuration: an array of areas, each with entries; an entry with a
	 * "detectors" key becomes a detector folder, any other entry an event folder.
	 */
	private List<Area> parseConfig(String json){
		List<Area> areas = new LinkedList<Area>();
		if (json != null && !json.isEmpty()){
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				JsonToken current = jp.nextToken();
				while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){
					String field2 = null;
					Area area = null;
					while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
						// The area is created on its first field, so an empty object {} adds no
						// area.
						if (area == null ){
							area = new Area();
							areas.add(area);
						}
						field2 = jp.getCurrentName();
						current = jp.nextToken();
						if ("id".equals(field2)){
							area.setId(jp.getValueAsInt());
						}else if ("name".equals(field2)){
							area.setName(jp.getValueAsString());
						}else if ("entries".equals(field2)){
							List<Entry> entries = new LinkedList<Entry>();
							area.setEntries(entries);
							while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){
								int id = 0;
								// 2 is the default entry type, so only the presence of "detectors"
								// switches it to 1.
								int type = 2;
								String name = null;
								List<Detector> detectors = null;
								while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
									String field3 = jp.getCurrentName();
									current = jp.nextToken();
									if ("id".equals(field3)){
										id = jp.getValueAsInt();
									}else if ("name".equals(field3)){
										name = jp.getValueAsString();
									}else if ("detectors".equals(field3)){
										type = 1;
										detectors = new LinkedList<Detector>();
										while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){

											// The detector locals reset for each object; for
											// example {"id":9,"type":2,"sc":1,"az":3} gives a
											// DetectorType2 9 with show-commands on, show-state
											// off and zone 3.
											int dId = 0;
											String dName = null;
											int dType = 0;
											boolean showCmds = false;
											boolean showStatus = false;
											int alarmZoneId = 0;
											Detector d = null;

											while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
												String field4 = jp.getCurrentName();
												current = jp.nextToken();
												if ("id".equals(field4)){
													dId = jp.getValueAsInt();
												}else if ("name".equals(field4)){
													dName = jp.getValueAsString();
												}else if ("type".equals(field4)){
													dType = jp.getValueAsInt();
												}else if ("sc".equals(field4)){
													// Flags count only when the value is exactly 1,
													// matching createConfigJson, which writes 1 or omits
													// the key.
													showCmds = jp.getValueAsInt() == 1;
												}else if ("ss".equals(field4)){
													showStatus = jp.getValueAsInt() == 1;
												}else if ("az".equals(field4)){
													alarmZoneId = jp.getValueAsInt();
												}
											}
											// Detectors whose type is neither 1 nor 2 are dropped.
											if (dType == 1){
												d = new DetectorType1();
											}else if (dType == 2){
												d = new DetectorType2();
											}
											if (d != null){
												d.setId(dId);
												d.setName(dName);
												d.setShowCmds(showCmds);
												d.setShowStatus(showStatus);
												d.setAlarmZoneId(alarmZoneId);
												detectors.add(d);
											}
										}
									}
								}
								if (type == 1){
									EntryDetectors e = new EntryDetectors();
									e.setId(id);
									e.setName(name);
									e.setDetectors(detectors);
									entries.add(e);
								}else if (type == 2){
									Entry e = new EntryEvents();
									e.setId(id);
									e.setName(name);
									entries.add(e);
								}
							}
						}
					}
				}
				jp.close();
			}catch (JsonParseException e) {
				System.out.println("Error on parsing AlarmSystem config: {}" +e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returned even after a parse error, holding whatever areas were read before it.
		return areas;
	}

	/**
	 * Reads live area state (state, stateText, canArm, canClear); these Area objects only carry
	 * values for injectAreaValues to copy and never enter the tree; parse failures give null.
	 */
	private List<Area> parseAreas(String json){
		if (json != null){
			List<Area> areas = new LinkedList<Area>();
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				JsonToken current = jp.nextToken();
				while ( (current = jp.nextToken()) != JsonToken.END_ARRAY){
					String field2 = null;
					Area area = null;
					while ( (current = jp.nextToken()) != JsonToken.END_OBJECT){
						if (area == null ){
							area = new Area();
							areas.add(area);
						}
						field2 = jp.getCurrentName();
						current = jp.nextToken();
						if ("id".equals(field2)){
							area.setId(jp.getValueAsInt());
						}else if ("name".equals(field2)){
							area.setName(jp.getValueAsString());
						}else if ("state".equals(field2)){
							area.setState(jp.getValueAsInt());
						}else if ("stateText".equals(field2)){
							area.setStateText(jp.getValueAsString());
						}else if ("canArm".equals(field2)){
							area.setCanArm(jp.getValueAsInt() > 0 );
						}else if ("canClear".equals(field2)){
							area.setCanClear( jp.getValueAsInt() > 0 );
						}
					}
				}
				jp.close();
			}catch (JsonParseException e) {
				System.out.println("Error on parsing Areas: {}" +e.getMessage());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return areas;
		}
		return null;
	}

	/**
	 * Always sends the area config; the zones go out only if the zone tab changed and their JSON
	 * was built, and the change flag is cleared only in that case.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		String conf = createConfigJson();
		this.foxService.sendUpdateProperty("config", conf, getPartNode().getId());
		if ( alarmZoneChanged ){
			String alarmZoneJson = createAlarmZoneJson();
			if (alarmZoneJson != null){
				this.foxService.sendUpdateProperty("alarmzones", alarmZoneJson, getPartNode().getId());
				alarmZoneChanged = false;
			}
		}
		// Clears the dirty flag passed in by the framework once both sends have been attempted.
		dirty.setDirty(false);
	}

	/**
	 * Writes the same shape parseConfig reads; "sc", "ss" and "az" are omitted for false and 0, so
	 * the parser's defaults restore them on the next load.
	 */
	private String createConfigJson(){
		StringWriter sw = new StringWriter();
		try {
			JsonGenerator jg = new JsonFactory().createGenerator(sw);
			if (this.areas != null){
				// An empty area list writes no JSON at all rather than [], which parseConfig reads
				// back as an empty list.
				if (this.areas.isEmpty() == false){
					jg.writeStartArray();
					for (Area a : this.areas ){
						jg.writeStartObject();
						jg.writeNumberField("id", a.getId());
						jg.writeStringField("name", a.getName());
						if (a.getEntries() != null){
							jg.writeFieldName("entries");
							jg.writeStartArray();
							for (Entry e : a.getEntries()){
								jg.writeStartObject();
								jg.writeNumberField("id", e.getId());
								jg.writeStringField("name", e.getName());
								// Only detector folders get a "detectors" key, which is how
								// parseConfig tells them apart from event folders when reading
								// back.
								if (e instanceof EntryDetectors){
									jg.writeFieldName("detectors");
									jg.writeStartArray();
									for (Detector d : ((EntryDetectors)e).getDetectors()){
										jg.writeStartObject();
										jg.writeNumberField("id", d.getId());
										jg.writeStringField("name", d.getName());
										if (d.isShowCmds()){
											jg.writeNumberField("sc", 1);
										}
										if (d.isShowStatus()){
											jg.writeNumberField("ss", 1);
										}
										if (d.getAlarmZoneId() > 0){
											jg.writeNumberField("az", d.getAlarmZoneId() );
										}
										// A detector of neither class gets no "type" field and
										// would be dropped by parseConfig on reload.
										if (d instanceof DetectorType1){
											jg.writeNumberField("type", 1);
										}else if (d instanceof DetectorType2){
											jg.writeNumberField("type", 2);
										}
										jg.writeEndObject();
									}
									jg.writeEndArray();
								}
								jg.writeEndObject();
							}
							jg.writeEndArray();
						}

						jg.writeEndObject();
					}
					jg.writeEndArray();
				}
			}
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes an array of {"id":n,"cams":[{"url":...}]} objects, one per key of the container's
	 * map, in that map's iteration order; "cams" is omitted for a zone without cameras.
	 */
	private String createAlarmZoneJson(){
		StringWriter sw = new StringWriter();
		try {
			JsonGenerator jg = new JsonFactory().createGenerator(sw);
			if (this.alarmZoneContainer != null && this.alarmZoneContainer.getAlarmZones() != null){
				jg.writeStartArray();
				for (Integer id : alarmZoneContainer.getAlarmZones().keySet()){
					jg.writeStartObject();
					jg.writeNumberField("id", id.intValue());
					List<String> cams = this.alarmZoneContainer.getAlarmZones().get(id).getCams();
					if (cams != null && cams.size() > 0){
						jg.writeFieldName("cams");
						jg.writeStartArray();
						for (String cam : cams){
							jg.writeStartObject();
							jg.writeStringField("url", cam);
							jg.writeEndObject();
						}
						jg.writeEndArray();
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
