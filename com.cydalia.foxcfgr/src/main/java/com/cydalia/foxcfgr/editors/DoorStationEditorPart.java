/*
 * Edits a node's cameras (name and URL) and doors (id, name and three flags). Each list is shown
 * as an editable table on its own tab. createControls builds both tabs and then calls
 * createTableModel, which parses the JSON strings in the part node's "cameras" and "doors"
 * properties into the cams and doors lists. Those lists are the viewers' inputs, so cell edits and
 * the up, down, add and delete actions change them in place, refresh the table and set the
 * inherited dirty flag. save turns both lists back into JSON and sends them through foxService. An
 * "updateProperty" event naming this node reloads the named list.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Editor for Door Stations.
 */
public class DoorStationEditorPart extends AbstractEditor {

	private TableViewer camsViewer;
	/**
	 * The same list object stays the viewer's input for the editor's whole life, because reloading
	 * clears it in place rather than replacing it. A viewer refresh is therefore enough to show
	 * any change.
	 */
	private List<Camera> cams = new ArrayList<>(); // Direct table model.
	/**
	 * Kept as fields, unlike the delete and add buttons, because upCam and downCam change their
	 * enabled state directly after a move.
	 */
	private ImageButton camUpButton;
	private ImageButton camDownButton;
	/**
	 * One camera row. Both values are written as JSON string fields and start as placeholder text
	 * when a row is added.
	 */
	class Camera
	{
		String name;
		String url;
	}
	
	private TableViewer doorsViewer;
	private List<Door> doors = new ArrayList<>(); // Direct table model.
	private ImageButton doorUpButton;
	private ImageButton doorDownButton;
	/**
	 * Lowest door id allowed: getNextFreeId starts counting here, and the id cell editor refuses
	 * anything smaller.
	 */
	private static final int startId = 1;
	/**
	 * One door row. The three flags fill table columns 2, 3 and 4 under the "open_state",
	 * "can_lock" and "locked_state" headers, and writeDoors stores them as 1/0 numbers.
	 */
	class Door
	{
		/**
		 * Kept unique among the doors by the id editor and getNextFreeId, which both check the
		 * whole list before assigning a value.
		 */
		int id;
		String name;
		boolean cl;
		boolean os;
		boolean ls;
	}

	/**
	 * Called once by injection. Both tabs use the same shape: a label and four buttons on one row,
	 * then a table spanning the whole row below. createTableModel runs last because it calls
	 * setInput on both viewers, so they and their providers must already exist.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);

		parent.setLayout(new GridLayout(1, false));

		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		TabItem camsTabItem = new TabItem(tabFolder, SWT.NONE);
		camsTabItem.setText(Loc.get("cameras"));

		Composite camsContainer = new Composite(tabFolder, SWT.NONE);
		// Five columns: the label plus the up, down, delete and add buttons. The table then spans
		// all five.
		camsContainer.setLayout(new GridLayout(5, false));
		camsTabItem.setControl(camsContainer);

		Label cameraLabel = new Label(camsContainer, SWT.NONE);
		cameraLabel.setText(Loc.get("cameras"));
		// The label takes all spare width, which pushes the four buttons to the right edge.
		cameraLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		camUpButton = new ImageButton(camsContainer, "Up", Loc.get("up"));
		camUpButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		camUpButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				upCam();
				super.mouseDown(e);
			}
		});
		// Up, down and delete stay disabled until the selection listener sees exactly one row
		// selected.
		camUpButton.setEnabled(false);

		camDownButton = new ImageButton(camsContainer, "Down", Loc.get("down"));
		camDownButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		camDownButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				downCam();
				super.mouseDown(e);
			}
		});
		camDownButton.setEnabled(false);
		
		final ImageButton camDeleteButton = new ImageButton(camsContainer, "Delete", Loc.get("delete"));
		camDeleteButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		camDeleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteCam();
			}
		});
		camDeleteButton.setEnabled(false);

		final ImageButton camAddButton = new ImageButton(camsContainer, "cmd_Add", Loc.get("add"));
		camAddButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		camAddButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addCam();
			}
		});

		camsViewer = new TableViewer(camsContainer, SWT.FULL_SELECTION | SWT.BORDER);
		Table table = camsViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// For a single selection, all three buttons are enabled, then up is turned off on the
		// first row and down on the last. For example, with three cameras, selecting index 2
		// leaves up and delete on and down off. An empty selection disables all three.
		camsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel != null && sel.size() == 1) {
					camUpButton.setEnabled(true);
					camDownButton.setEnabled(true);
					camDeleteButton.setEnabled(true);
					if (sel.getFirstElement() instanceof Camera) {
						if (cams != null && cams.size() > 0) {
							if (cams.indexOf(sel.getFirstElement()) == 0)
								camUpButton.setEnabled(false);
							if (cams.indexOf(sel.getFirstElement()) == cams.size() - 1) {
								camDownButton.setEnabled(false);
							}
						}
					}
				}
				else {
					camUpButton.setEnabled(false);
					camDownButton.setEnabled(false);
					camDeleteButton.setEnabled(false);
				}
			}
		});

		TableViewerColumn tableViewerColumnName = new TableViewerColumn(camsViewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumnName.getColumn();
		tblclmnName.setWidth(200);
		tblclmnName.setText(Loc.get("name"));
		// Name column uses a text editor. setValue writes the string straight into the Camera,
		// redraws the table and marks the editor dirty, even if the text did not change.
		tableViewerColumnName.setEditingSupport(new EditingSupport(camsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	((Camera)element).name = (String)value;
				camsViewer.refresh();
				dirty.setDirty(true);
		    }     

		    @Override
		    protected Object getValue(Object element) {
		    	return ((Camera)element).name;
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new TextCellEditor(camsViewer.getTable());
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Camera) {
		            return true;
		    	}
		    	return false;
		    }
		});
		
		// URL column works the same way as the name column, but writes into Camera.url.
		TableViewerColumn tableViewerColumnUrl = new TableViewerColumn(camsViewer, SWT.NONE);
		TableColumn tblclmnUrl = tableViewerColumnUrl.getColumn();
		tblclmnUrl.setText(Loc.get("url"));
		tblclmnUrl.setWidth(200);
		tableViewerColumnUrl.setEditingSupport(new EditingSupport(camsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	((Camera)element).url = (String)value;
				camsViewer.refresh();
				dirty.setDirty(true);
		    }     

		    @Override
		    protected Object getValue(Object element) {
		    	return ((Camera)element).url;
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new TextCellEditor(camsViewer.getTable());
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Camera) {
		            return true;
		    	}
		    	return false;
		    }
		});

		// Passes the table and both columns to UIUtils so their widths follow the table's size.
		UIUtils.autoResizeColumns(table, tblclmnUrl, tblclmnName);

		// Providers are set here, before createTableModel supplies the list as input.
		camsViewer.setLabelProvider(new CamsTableLabelProvider());
		camsViewer.setContentProvider(new CamsContentProvider());

		// Keyboard shortcut for the same action. It only acts while the button is enabled, so keys
		// obey the same first-row and last-row rules as mouse clicks.
		camUpButton.setKeyListener(new KeyListener(camsViewer, false, KeyListener.STANDARD_UP) {
			@Override
			public void keyPressed() {
				if (camUpButton.isEnabled()) {
					upCam();					
				}
			}
		});
		
		camDownButton.setKeyListener(new KeyListener(camsViewer, false, KeyListener.STANDARD_DOWN) {
			@Override
			public void keyPressed() {
				if (camDownButton.isEnabled()) {
					downCam();
				}
			}
		});

		camDeleteButton.setKeyListener(new KeyListener(camsViewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				if (camDeleteButton.isEnabled())
					deleteCam();
			}
		});			

		camAddButton.setKeyListener(new KeyListener(camsViewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				if (camAddButton.isEnabled())
					addCam();
			}
		});		
		
		// Doors tab, built in the same layout as the cameras tab.
		TabItem doorsTabItem = new TabItem(tabFolder, SWT.NONE);
		doorsTabItem.setText(Loc.get("doors"));

		Composite doorsContainer = new Composite(tabFolder, SWT.NONE);
		doorsContainer.setLayout(new GridLayout(5, false));
		doorsTabItem.setControl(doorsContainer);

		Label doorLabel = new Label(doorsContainer, SWT.NONE);
		doorLabel.setText(Loc.get("doors"));
		doorLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		doorUpButton = new ImageButton(doorsContainer, "Up", Loc.get("up"));
		doorUpButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		doorUpButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				upDoor();
				super.mouseDown(e);
			}
		});
		doorUpButton.setEnabled(false);

		doorDownButton = new ImageButton(doorsContainer, "Down", Loc.get("down"));
		doorDownButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		doorDownButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				downDoor();
				super.mouseDown(e);
			}
		});
		doorDownButton.setEnabled(false);
		
		final ImageButton doorDeleteButton = new ImageButton(doorsContainer, "Delete", Loc.get("delete"));
		doorDeleteButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		doorDeleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteDoor();
			}
		});
		doorDeleteButton.setEnabled(false);

		final ImageButton doorAddButton = new ImageButton(doorsContainer, "cmd_Add", Loc.get("add"));
		doorAddButton.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		doorAddButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDoor();
			}
		});

		doorsViewer = new TableViewer(doorsContainer, SWT.FULL_SELECTION | SWT.BORDER);
		Table doorTable = doorsViewer.getTable();
		doorTable.setHeaderVisible(true);
		doorTable.setLinesVisible(true);
		doorTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// Same enabling rules as the camera selection listener, applied to the doors list.
		doorsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel != null && sel.size() == 1) {
					doorUpButton.setEnabled(true);
					doorDownButton.setEnabled(true);
					doorDeleteButton.setEnabled(true);
					if (sel.getFirstElement() instanceof Door) {
						if (doors != null && doors.size() > 0) {
							if (doors.indexOf(sel.getFirstElement()) == 0)
								doorUpButton.setEnabled(false);
							if (doors.indexOf(sel.getFirstElement()) == doors.size() - 1) {
								doorDownButton.setEnabled(false);
							}
						}
					}
				}
				else {
					doorUpButton.setEnabled(false);
					doorDownButton.setEnabled(false);
					doorDeleteButton.setEnabled(false);
				}
			}
		});

		TableViewerColumn doorViewerColumnId = new TableViewerColumn(doorsViewer, SWT.NONE);
		final TableColumn doorColumnId = doorViewerColumnId.getColumn();
		doorColumnId.setWidth(100);
		doorColumnId.setText(Loc.get("id"));
		doorViewerColumnId.setEditingSupport(new EditingSupport(doorsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	try {
		    		int newId = Integer.parseInt((String)value);
		    		if (newId >= startId) {
				    	boolean alreadyExist = false;
				    	for (Door door : doors) {
				    		if (newId == door.id) {
				    			alreadyExist = true;
				    			break;
				    		}
				    	}
				    	if (!alreadyExist) { 
				    		((Door)element).id = newId;
				    		doorsViewer.refresh();
				    		dirty.setDirty(true);
				    	}
		    		}
		    	}
		    	catch(NumberFormatException e) {
		    		// Invalid enter by user.
		    	}
		    }

		    @Override
		    protected Object getValue(Object element) {
		    	// Returned as a string because TextCellEditor edits text. setValue parses it back.
		    	return Integer.toString(((Door)element).id);
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new TextCellEditor(doorsViewer.getTable());
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Door) {
		            return true;
		    	}
		    	return false;
		    }
		});

		TableViewerColumn doorViewerColumnName = new TableViewerColumn(doorsViewer, SWT.NONE);
		TableColumn doorColumnName = doorViewerColumnName.getColumn();
		doorColumnName.setWidth(200);
		doorColumnName.setText(Loc.get("name"));
		doorViewerColumnName.setEditingSupport(new EditingSupport(doorsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	((Door)element).name = (String)value;
				doorsViewer.refresh();
				dirty.setDirty(true);
		    }     

		    @Override
		    protected Object getValue(Object element) {
		    	return ((Door)element).name;
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new TextCellEditor(doorsViewer.getTable());
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Door) {
		            return true;
		    	}
		    	return false;
		    }
		});

		TableViewerColumn doorViewerColumnOpenStatus = new TableViewerColumn(doorsViewer, SWT.NONE);
		TableColumn doorColumnOpenStatus = doorViewerColumnOpenStatus.getColumn();
		doorColumnOpenStatus.setWidth(100);
		doorColumnOpenStatus.setText(Loc.get("open_state"));
		// Checkbox editors supply Boolean values, which is why setValue casts to Boolean. Can lock
		// and locked state below follow the same pattern on cl and ls.
		doorViewerColumnOpenStatus.setEditingSupport(new EditingSupport(doorsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	((Door)element).os = (Boolean)value;
				doorsViewer.refresh();
				dirty.setDirty(true);
		    }     

		    @Override
		    protected Object getValue(Object element) {
		    	return ((Door)element).os;
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new CheckboxCellEditor(doorsViewer.getTable(), SWT.NONE);
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Door) {
		            return true;
		    	}
		    	return false;
		    }
		});

		TableViewerColumn doorViewerColumnCanLock = new TableViewerColumn(doorsViewer, SWT.NONE);
		TableColumn doorColumnLock = doorViewerColumnCanLock.getColumn();
		doorColumnLock.setWidth(100);
		doorColumnLock.setText(Loc.get("can_lock"));
		doorViewerColumnCanLock.setEditingSupport(new EditingSupport(doorsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	((Door)element).cl = (Boolean)value;
				doorsViewer.refresh();
				dirty.setDirty(true);
		    }     

		    @Override
		    protected Object getValue(Object element) {
		    	return ((Door)element).cl;
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new CheckboxCellEditor(doorsViewer.getTable(), SWT.NONE);
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Door) {
		            return true;
		    	}
		    	return false;
		    }
		});

		TableViewerColumn doorViewerColumnLockedStatus = new TableViewerColumn(doorsViewer, SWT.NONE);
		TableColumn doorColumnLockedStatus = doorViewerColumnLockedStatus.getColumn();
		doorColumnLockedStatus.setWidth(100);
		doorColumnLockedStatus.setText(Loc.get("locked_state"));
		doorViewerColumnLockedStatus.setEditingSupport(new EditingSupport(doorsViewer) {
		    @Override
		    protected void setValue(Object element, Object value) {
		    	((Door)element).ls = (Boolean)value;
				doorsViewer.refresh();
				dirty.setDirty(true);
		    }     

		    @Override
		    protected Object getValue(Object element) {
		    	return ((Door)element).ls;
		    }

		    @Override
		    protected CellEditor getCellEditor(Object element) {
		        return new CheckboxCellEditor(doorsViewer.getTable(), SWT.NONE);
		    }

		    @Override
		    protected boolean canEdit(Object element) {
		    	if (element instanceof Door) {
		            return true;
		    	}
		    	return false;
		    }
		});

		// Sizes all five door columns against the table, the same way as the camera columns.
		UIUtils.autoResizeColumns(doorTable, doorColumnLockedStatus, doorColumnId, doorColumnName, doorColumnOpenStatus, doorColumnLock);

		doorsViewer.setLabelProvider(new DoorsTableLabelProvider());
		doorsViewer.setContentProvider(new DoorsContentProvider());

		doorUpButton.setKeyListener(new KeyListener(doorsViewer, false, KeyListener.STANDARD_UP) {
			@Override
			public void keyPressed() {
				if (doorUpButton.isEnabled()) {
					upDoor();					
				}
			}
		});
		
		doorDownButton.setKeyListener(new KeyListener(doorsViewer, false, KeyListener.STANDARD_DOWN) {
			@Override
			public void keyPressed() {
				if (doorDownButton.isEnabled()) {
					downDoor();
				}
			}
		});

		doorDeleteButton.setKeyListener(new KeyListener(doorsViewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				if (doorDeleteButton.isEnabled())
					deleteDoor();
			}
		});			

		doorAddButton.setKeyListener(new KeyListener(doorsViewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				if (doorAddButton.isEnabled())
					addDoor();
			}
		});	
		
		createTableModel();
	}
		
	/**
	 * Column 0 shows the camera name and column 1 the URL. A null field shows as null text.
	 */
	private class CamsTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) { // Name.
				if (element instanceof Camera)
					return ((Camera)element).name;
			}
			else if (columnIndex == 1) { // URL.
				if (element instanceof Camera)
					return ((Camera)element).url;
			}
			
			// Reached only for a non-Camera element or a column beyond 1.
			return element.toString();
		}
	}

	/**
	 * Expects the viewer input to be a List and returns its elements as an array.
	 */
	private static class CamsContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			return ((List)inputElement).toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	/**
	 * Flag columns show both an icon and a "true"/"false" text. The icon is chosen from the flag
	 * on each call.
	 */
	private class DoorsTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof Door) {
				Door door = (Door)element;
				// Boxed so that null can mean "not a flag column". Columns 0 and 1 then get no
				// image.
				Boolean value = null;
				if (columnIndex == 2) { // Open status.
					value = door.os;
				}
				else if (columnIndex == 3) { // Can lock.
					value = door.cl;
				}
				else if (columnIndex == 4) { // Locked status.
					value = door.ls;
				}
				if (value != null) {
					if (value)
						return ImageCreator.createIcon("boolean1.png");
					else
						return ImageCreator.createIcon("boolean0.png");				
				}
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Door) {
				if (columnIndex == 0) { // Id.
					return Integer.toString(((Door)element).id);
				}
				else if (columnIndex == 1) { // Name.
					return ((Door)element).name;
				}
				else if (columnIndex == 2) { // Open status.
					return Boolean.toString(((Door)element).os);
				}
				else if (columnIndex == 3) { // Can lock.
					return Boolean.toString(((Door)element).cl);
				}
				else if (columnIndex == 4) { // Locked status.
					return Boolean.toString(((Door)element).ls);
				}
			}
			
			return element.toString();
		}
	}

	private static class DoorsContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			return ((List)inputElement).toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Moves the selected camera one place earlier by removing it and inserting it at index - 1.
	 * For example, [A,B,C] with B selected becomes [B,A,C]. Index - 1 is now 0, so up is disabled
	 * and down enabled. The selected object stays the same, so the button states are set here
	 * rather than left to the selection listener. With nothing selected, indexOf returns -1 and
	 * nothing moves, but the table is still refreshed and marked dirty.
	 */
	private void upCam() { // Move up selected entry.
		IStructuredSelection sel = ((IStructuredSelection) camsViewer.getSelection());
		if (sel != null) {
			Camera e = (Camera) sel.getFirstElement();
			int index = cams.indexOf(e);
			if (index > 0) {
				cams.remove(index);
				cams.add(index - 1, e);
				if (cams.size() > 1)
					camDownButton.setEnabled(true);
				if (index - 1 == 0)
					camUpButton.setEnabled(false);
			}
		}
		camsViewer.refresh();
		dirty.setDirty(true);
	}

	/**
	 * Mirror of upCam. For example, [A,B,C] with B at index 1 becomes [A,C,B]. Index + 1 is 2, the
	 * last index, so down is disabled and up enabled.
	 */
	private void downCam() { // Move down selected entry.
		IStructuredSelection sel = ((IStructuredSelection) camsViewer.getSelection());
		if (sel != null) {
			Camera e = (Camera) sel.getFirstElement();
			int index = cams.indexOf(e);
			if (index < cams.size() - 1) {
				cams.remove(index);
				cams.add(index + 1, e);
				if (cams.size() > 1)
					camUpButton.setEnabled(true);
				if (index + 1 == cams.size() - 1)
					camDownButton.setEnabled(false);
			}
		}
		camsViewer.refresh();
		dirty.setDirty(true);
	}

	/**
	 * Appends a placeholder camera at the end. setInput hands the same list back to the viewer so
	 * the new row appears.
	 */
	private void addCam() {
		Camera e = new Camera();
		e.name = "<name>";
		e.url = "<url>";
		cams.add(e);
		dirty.setDirty(true);
		camsViewer.setInput(cams);
	}

	/**
	 * Removes only the first selected element. List.remove(Object) matches by equals, and Camera
	 * does not override equals, so the match is by identity.
	 */
	private void deleteCam() {
		IStructuredSelection sel = (IStructuredSelection) camsViewer.getSelection();
		if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof Camera) {
			cams.remove(sel.getFirstElement());
			camsViewer.setInput(cams);
			dirty.setDirty(true);
		}
	}

	private void upDoor() { // Move up selected entry.
		IStructuredSelection sel = ((IStructuredSelection) doorsViewer.getSelection());
		if (sel != null) {
			Door e = (Door) sel.getFirstElement();
			int index = doors.indexOf(e);
			if (index > 0) {
				doors.remove(index);
				doors.add(index - 1, e);
				if (doors.size() > 1)
					doorDownButton.setEnabled(true);
				if (index - 1 == 0)
					doorUpButton.setEnabled(false);
			}
		}
		doorsViewer.refresh();
		dirty.setDirty(true);
	}

	private void downDoor() { // Move down selected entry.
		IStructuredSelection sel = ((IStructuredSelection) doorsViewer.getSelection());
		if (sel != null) {
			Door e = (Door) sel.getFirstElement();
			int index = doors.indexOf(e);
			if (index < doors.size() - 1) {
				doors.remove(index);
				doors.add(index + 1, e);
				if (doors.size() > 1)
					doorUpButton.setEnabled(true);
				if (index + 1 == doors.size() - 1)
					doorDownButton.setEnabled(false);
			}
		}
		doorsViewer.refresh();
		dirty.setDirty(true);
	}

	/**
	 * New doors get the lowest free id and all three flags set to true.
	 */
	private void addDoor() {
		Door e = new Door();
		e.id = getNextFreeId();
		e.name = "<name>";
		e.cl = true;
		e.ls = true;
		e.os = true;
		doors.add(e);
		dirty.setDirty(true);
		doorsViewer.setInput(doors);
	}
	
	/**
	 * Linear search upward from startId for the first id no door uses. For example, ids {1,2,4}
	 * give 3, and an empty list gives startId. Each candidate scans the whole list, so the cost
	 * grows with the square of the door count.
	 */
	private int getNextFreeId() {
		boolean freeId = false;
		int id = startId - 1;
		while (!freeId) {
			id++;
	    	if (doors == null || doors.size() == 0)
	    		freeId = true;
	    	else {
		    	boolean idFound = false;
		    	for (Door entry : doors) {
		    		if (entry.id == id) {
		    			idFound = true;
		    			break;
		    		}
		    	}
		    	if (!idFound)
		    		freeId = true;
	    	}
		}
		return id;
	}

	private void deleteDoor() {
		IStructuredSelection sel = (IStructuredSelection) doorsViewer.getSelection();
		if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof Door) {
			doors.remove(sel.getFirstElement());
			doorsViewer.setInput(doors);
			dirty.setDirty(true);
		}
	}

	/**
	 * Loads cameras and then doors. Each part also runs on its own when an update event names it.
	 */
	private void createTableModel() {
		createTableModelCams();
		createTableModelDoors();
	}

	/**
	 * Rebuilds cams from the "cameras" property, which is read as a JSON array of flat objects. A
	 * missing or empty property leaves the list empty. Fields other than name and url are skipped,
	 * and missing ones stay null. On an IOException, the stack trace is printed, rows parsed so
	 * far are kept, and the viewer still gets the list.
	 */
	private void createTableModelCams() {
		cams.clear();
		String jsonCams = (String) getPartNode().getProperty("cameras");
		if (jsonCams != null && !jsonCams.isEmpty()) {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(jsonCams);
				// Consumes the opening START_ARRAY. Each outer loop pass then begins at a
				// START_OBJECT.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					Camera entry = new Camera();
					cams.add(entry);
					// Inside an object, each pass sits on a FIELD_NAME token. The next call then
					// moves to its value.
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						jp.nextToken();
						if ("name".equals(field)) {
							entry.name = jp.getValueAsString();
						}
						else if ("url".equals(field)) {
							entry.url = jp.getValueAsString();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
		camsViewer.setInput(cams);
	}

	/**
	 * Same parsing scheme as the cameras, for the doors. Jackson's getValueAsBoolean treats a
	 * non-zero integer as true, so the 1/0 flags written by writeDoors read back correctly.
	 * Missing fields leave id 0, name null and flags false.
	 */
	private void createTableModelDoors() {
		doors.clear();
		String jsonDoors = (String) getPartNode().getProperty("doors");
		if (jsonDoors != null && !jsonDoors.isEmpty()) {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(jsonDoors);
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					Door entry = new Door();
					doors.add(entry);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						jp.nextToken();
						if ("id".equals(field)) {
							entry.id = jp.getValueAsInt();
						}
						else if ("name".equals(field)) {
							entry.name = jp.getValueAsString();
						}
						else if ("os".equals(field)) {
							entry.os = jp.getValueAsBoolean();
						}
						else if ("cl".equals(field)) {
							entry.cl = jp.getValueAsBoolean();
						}
						else if ("ls".equals(field)) {
							entry.ls = jp.getValueAsBoolean();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
		doorsViewer.setInput(doors);
	}
	
	/**
	 * Both properties are written on every save, whichever list changed. The injected dirty
	 * parameter is then cleared.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		writeCams();
		writeDoors();

		dirty.setDirty(false);
	}
	
	/**
	 * Builds a JSON array with one {name, url} object per camera. An empty list produces "[]". The
	 * text is then sent as the "cameras" property of this part's node.
	 */
	private void writeCams() {
		JsonFactory jFactory = new JsonFactory();
		Writer stringWriter = new StringWriter();
		try {
			JsonGenerator jg = jFactory.createGenerator(stringWriter);				
			jg.writeStartArray();
			if (cams != null && !cams.isEmpty()) {
				for (Camera entry : cams) {
					jg.writeStartObject();
					jg.writeStringField("name", entry.name);
					jg.writeStringField("url", entry.url);
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
			// Closing the generator flushes its buffered output into the StringWriter, so toString
			// below sees the complete text.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		foxService.sendUpdateProperty("cameras", stringWriter.toString(), getPartNode().getId());		
	}

	/**
	 * Builds a JSON array of door objects and sends it as the "doors" property of this part's
	 * node, in the same way as writeCams.
	 */
	private void writeDoors() {
		JsonFactory jFactory = new JsonFactory();
		Writer stringWriter = new StringWriter();
		try {
			JsonGenerator jg = jFactory.createGenerator(stringWriter);				
			jg.writeStartArray();
			if (doors != null && !doors.isEmpty()) {
				for (Door entry : doors) {
					jg.writeStartObject();
					jg.writeNumberField("id", entry.id);
					jg.writeStringField("name", entry.name);
					// Flags are stored as 1/0 numbers, not JSON booleans. createTableModelDoors
					// accepts either form.
					jg.writeNumberField("os", entry.os ? 1 : 0);
					jg.writeNumberField("cl", entry.cl ? 1 : 0);
					jg.writeNumberField("ls", entry.ls ? 1 : 0);
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		foxService.sendUpdateProperty("doors", stringWriter.toString(), getPartNode().getId());
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
	}

	/**
	 * The event data is "nodeId;property". Only events for this part's node, naming "cameras" or
	 * "doors", reload that list. Reloading replaces its rows with the stored JSON, so unsaved
	 * edits to that list are lost while the dirty flag is left as it was.
	 */
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) {
		if (data != null) {
			// Split on ';'. At least two parts are needed before the node id and property name can
			// be compared.
			String[] datas = data.split(";");
			if (datas.length > 1 && datas[0].equals(getPartNode().getId())) {
				if (datas[1].equals("cameras"))
					createTableModelCams();
				else if (datas[1].equals("doors"))
					createTableModelDoors();
			}
		}
	}
}
