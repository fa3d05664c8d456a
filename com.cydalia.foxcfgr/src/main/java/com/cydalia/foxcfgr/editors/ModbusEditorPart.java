/*
 * Shows a node's Modbus objects as an editable tree, lets the user add, edit and delete them,
 * exports them to a semicolon-separated CSV file and saves them as JSON. On creation the part
 * node's "config" property is loaded into a ModbusObjects model, which is bound to the tree
 * through bean properties. Column editing supports, dialogs and the delete action change that
 * model, then call updateDatas or changeModbusObject to refresh the tree and set the dirty flag.
 * Saving sends toJson output through foxService and sets onSave, so the next "config" update event
 * for this node is skipped instead of reloaded. Button enablement follows the tree selection
 * through checkButtons.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.foxcfgr.editors.modbus.AbstractModbusObject;
import com.cydalia.foxcfgr.editors.modbus.IModbusObjectChangeListener;
import com.cydalia.foxcfgr.editors.modbus.ModbusObject;
import com.cydalia.foxcfgr.editors.modbus.ModbusObjectDlg;
import com.cydalia.foxcfgr.editors.modbus.ModbusObjects;
import com.cydalia.foxcfgr.editors.modbus.ModbusTreeContentProvider;
import com.cydalia.foxcfgr.editors.modbus.ModbusTreeEditingSupport;
import com.cydalia.foxcfgr.editors.modbus.ModbusTreeLabelProvider;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("deprecation")
public class ModbusEditorPart extends AbstractEditor implements IModbusObjectChangeListener {

	private TreeViewer viewer;

	/**
	 * The tree's input and the model shared with the column editing supports; replaced content
	 * comes only through refreshObjects, never a new instance after createControls.
	 */
	private ModbusObjects modbusObjects;

	private ImageButton exportButton, editButton, deleteButton, addButton;

	/**
	 * Set by save just before sending; the next "config" event for this node clears it and is
	 * ignored, so the editor does not reload the JSON it just sent.
	 */
	private boolean onSave = false;
	
	/**
	 * Kept only as the parent shell for the export file dialog.
	 */
	private Shell curShell;

	@PostConstruct
	public void createControls(Composite parent, MPart part, Shell shell) {
		setMPart(part);
		curShell = shell;
		
		// Five columns: the label and four buttons share the first row, and the tree spans all
		// five below.
		parent.setLayout(new GridLayout(5, false));

		modbusObjects = new ModbusObjects();

		Label configLabel = new Label(parent, SWT.NONE);
		configLabel.setText(Loc.get("config") + " : ");
		configLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
		
		exportButton = new ImageButton(parent, "Export", Loc.get("export"));
		exportButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				export();
				super.mouseDown(e);
			}
		});
		
		// Export stays disabled until the first selection change runs checkButtons, even when
		// objects are already loaded.
		exportButton.setEnabled(false);

		deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});

		deleteButton.setEnabled(false);
		
		editButton = new ImageButton(parent, "Edit", Loc.get("edit"));
		editButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				edit();
				super.mouseDown(e);
			}
		});
		editButton.setEnabled(false);

		addButton = new ImageButton(parent, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});

		viewer = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		// Each keyboard shortcut checks the matching button's enabled state, so keys obey the same
		// selection rules checkButtons sets for clicks.
		deleteButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				if (deleteButton.getEnabled()) {
					delete();
				}
			}
		});

		editButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_EDIT) {
			@Override
			public void keyPressed() {
				if (editButton.getEnabled()) {
					edit();
				}
			}
		});

		addButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				if (addButton.getEnabled()) {
					add();
				}
			}
		});

		bindUI();

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				checkButtons();
			}
		});

		// bindUI has already set modbusObjects as input, so filling it here only needs a refresh;
		// updateDatas(false) leaves the part clean because nothing was edited yet.
		modbusObjects.refreshObjects((String) getPartNode().getPropertyValues().get("config"));
		updateDatas(false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void bindUI() {
		// Every tree element's children come from its "modbusObjects" bean list; the multi-list
		// wraps just this one property.
		IListProperty childrenProperty = new MultiListProperty(new IListProperty[] { BeanProperties.list("modbusObjects") });
		@SuppressWarnings("null")
		ModbusTreeContentProvider contentProvider = new ModbusTreeContentProvider(childrenProperty.listFactory(), null);
		viewer.setContentProvider(contentProvider);
		// These maps observe parentId, offset, name and type of every element the content provider
		// knows, so the label provider can update rows when those bean properties change.
		IObservableMap parentMap = BeanProperties.value("parentId").observeDetail(contentProvider.getKnownElements());
		IObservableMap offsetMap = BeanProperties.value("offset").observeDetail(contentProvider.getKnownElements());
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(contentProvider.getKnownElements());
		IObservableMap typeMap = BeanProperties.value("type").observeDetail(contentProvider.getKnownElements());
		IObservableMap maps[] = { parentMap, offsetMap, nameMap, typeMap };
		ModbusTreeLabelProvider labelProvider = new ModbusTreeLabelProvider(maps);
		createColumns(labelProvider);
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(modbusObjects);
	}

	private void createColumns(ModbusTreeLabelProvider labelProvider) {
		// column indexes: 0 = name, 1 = offset, 2 = type
		final TreeViewerColumn nameColumn = new TreeViewerColumn(viewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(200);
		nameColumn.setLabelProvider(labelProvider);
		// Each column gets its own editing support with its column index, this editor as the
		// change listener and the shared model.
		nameColumn.setEditingSupport(new ModbusTreeEditingSupport(viewer, 0, this, modbusObjects));

		final TreeViewerColumn offsetColumn = new TreeViewerColumn(viewer, SWT.NONE);
		offsetColumn.getColumn().setText(Loc.get("offset"));
		offsetColumn.getColumn().setWidth(100);
		offsetColumn.setLabelProvider(labelProvider);
		offsetColumn.setEditingSupport(new ModbusTreeEditingSupport(viewer, 1, this, modbusObjects));

		final TreeViewerColumn typeColumn = new TreeViewerColumn(viewer, SWT.NONE);
		typeColumn.getColumn().setText(Loc.get("type"));
		typeColumn.getColumn().setWidth(100);
		typeColumn.setLabelProvider(labelProvider);
		typeColumn.setEditingSupport(new ModbusTreeEditingSupport(viewer, 2, this, modbusObjects));


	}

	/**
	 * Only the first selected element picks the case: a ModbusObject enables delete and disables
	 * add, with edit only for a single selection; any other element (a group node) enables only
	 * add; an empty or non-structured selection disables all three. Export depends only on the
	 * model list being non-null.
	 */
	private void checkButtons() {
		if (viewer.getSelection() != null) {
			if (viewer.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				if (sel.getFirstElement() != null) {
					if (sel.getFirstElement() instanceof ModbusObject) {
						deleteButton.setEnabled(true);
						addButton.setEnabled(false);
						if (sel.toArray().length > 1) {
							editButton.setEnabled(false);
						} else {
							editButton.setEnabled(true);
						}
					} else {
						deleteButton.setEnabled(false);
						editButton.setEnabled(false);
						addButton.setEnabled(true);
					}
				} else {
					deleteButton.setEnabled(false);
					editButton.setEnabled(false);
					addButton.setEnabled(false);
				}
			} else {
				deleteButton.setEnabled(false);
				editButton.setEnabled(false);
				addButton.setEnabled(false);
			}
		} else {
			deleteButton.setEnabled(false);
			editButton.setEnabled(false);
			addButton.setEnabled(false);
		}
		if (modbusObjects != null && modbusObjects.getModbusObjects() != null) {
			exportButton.setEnabled(true);
		} else {
			exportButton.setEnabled(false);
		}
	}

	/**
	 * Adds only under a selected group node, meaning an AbstractModbusObject that is not a
	 * ModbusObject. The new object inherits the group's parentId, and the dialog is pre-filled
	 * with the group's next free offset. Cancelling the dialog changes nothing.
	 */
	private void add() {
		if (viewer.getSelection() != null) {
			if (viewer.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				if (sel.getFirstElement() instanceof AbstractModbusObject) {
					if (!(sel.getFirstElement() instanceof ModbusObject)) {
						AbstractModbusObject amo = (AbstractModbusObject) sel.getFirstElement();
						ModbusObjectDlg moDlg = new ModbusObjectDlg(editButton.getShell(), amo.getParentId(), modbusObjects.getNextFreeOffset(amo.getParentId()));
						if (moDlg.open() == Window.OK) {
							ModbusObject mo = new ModbusObject(moDlg.getName(), amo.getParentId());
							mo.setOffset(moDlg.getOffset());
							mo.setType(moDlg.getType());
							modbusObjects.addModbusObject(mo);
							updateDatas(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Name and type are applied as soon as the dialog returns OK. The offset is applied only if
	 * isOffsetAllowed accepts it for the object's current offset length; a rejected offset shows
	 * an error but keeps the name and type changes.
	 */
	private void edit() {
		if (viewer.getSelection() != null) {
			if (viewer.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				if (sel.getFirstElement() instanceof ModbusObject) {
					ModbusObject mo = (ModbusObject) sel.getFirstElement();
					ModbusObjectDlg moDlg = new ModbusObjectDlg(editButton.getShell(), mo);
					if (moDlg.open() == Window.OK) {
						mo.setName(moDlg.getName());
						mo.setType(moDlg.getType());
						boolean offsetChanged = false;
						if (!modbusObjects.isOffsetAllowed(mo, moDlg.getOffset(), mo.getOffsetLength())) {
							MessageDialog.openError(viewer.getTree().getShell(), "Error!", "Offset is not possible! Already in use.");
						} else {
							if (mo.getOffset() != moDlg.getOffset()) {
								mo.setOffset(moDlg.getOffset());
								offsetChanged = true;
							}
						}
						// A changed offset refreshes the whole tree; otherwise only this row is
						// refreshed. Both paths set the dirty flag.
						if (offsetChanged) {
							updateDatas(true);
						} else {
							changeModbusObject(mo);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes every selected ModbusObject and skips selected group nodes. The part is marked dirty
	 * even when the selection held no removable object.
	 */
	private void delete() {
		if (viewer.getSelection() != null) {
			if (viewer.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				for (Object selObj : sel.toArray()) {
					if (selObj instanceof ModbusObject) {
						ModbusObject mo = (ModbusObject) selObj;
						modbusObjects.removeModbusObject(mo);
					}
				}
				updateDatas(true);
			}
		}
	}

	/**
	 * Suggests a file name stamped with the abbreviated month, day, year and hour-minute. A
	 * cancelled dialog returns null and nothing is written.
	 */
	private void export() {
		
		FileDialog dialog = new FileDialog(curShell, SWT.SAVE);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
    Date date = new Date();  
		dialog.setFileName("modbus_export_" + sdf.format(date) + ".csv");
		String res = dialog.open();	
		System.out.println("Export Modbus config:" + dialog.getFileName() + " path:" + dialog.getFilterPath() + ", result:" + res);
		
		if(res!=null) {
			File file = new File(res);
			
		    Writer out = null;
		    try {
				// Written as UTF-8 with a "Name;Offset;Type" header, then one line per
				// ModbusObject in model order; group nodes are skipped.
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
				
				String delim = ";";
				
				// write CSV header line (column headline)
			    StringBuffer sb = new StringBuffer();
			    sb.append("Name");
			    sb.append(delim);
			    sb.append("Offset");
			    sb.append(delim);
			    sb.append("Type");
			    sb.append("\n");
			    out.write(sb.toString());
				
				// write data
				for (AbstractModbusObject mo:modbusObjects.getModbusObjects()) {
					if(mo instanceof ModbusObject) {
						ModbusObject m = (ModbusObject)mo;
						
					    sb = new StringBuffer();
					    sb.append(m.getName());
					    sb.append(delim);
					    sb.append(m.getOffset());
					    sb.append(delim);
					    sb.append(m.getTypeString());
					    sb.append("\n");
					    
					    out.write(sb.toString());
					}
				}
			    // Closing here flushes the buffered output; the finally block closes again so the
			    // file is also released when a write throws. Errors are only printed, never shown
			    // to the user.
			    out.close();		    
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Expects "nodeId;key;value" payloads. Events for other nodes, other keys, or payloads without
	 * a third field are ignored. Everything after the second ';' is loaded as the value.
	 */
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String datas) {
		// A limit of 3 keeps any ';' inside the value. For example, "7;config;a;b" splits into
		// "7", "config" and "a;b".
		String[] datasArray = datas.split(";", 3);
		if (datas.length() > 0) {
			if (datasArray[0].equals(getPartNode().getId())) {
				if (datasArray.length > 1) {
					if (datasArray[1].equals("config")) {
						if (datasArray.length > 2) {
							// The first matching event after save is taken as the echo of this
							// editor's own save and skipped once; later events reload the model
							// and leave the part clean.
							if (onSave) {
								onSave = false;
							} else {
								modbusObjects.refreshObjects(datasArray[2]);
								updateDatas(false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * onSave is set before sending so the resulting update event is recognised. If toJson returns
	 * null, nothing is sent, but the dirty flag is still cleared.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		String json = toJson();
		if (json != null) {
			onSave = true;
			foxService.sendUpdateProperty("config", json, getPartNode().getId());
		}
		dirty.setDirty(false);
	}

	/**
	 * Each group node with parentId 0, 1, 2 or 3 becomes a field named coils, hregs, indiscretes
	 * or iregs; groups with other ids are left out. Each field holds that group's objects, so a
	 * coil "pump" at offset 4 with type 1 gives {"coils":[{"i":4,"n":"pump","t":1}]}. Returns null
	 * if generation throws.
	 */
	public String toJson() {

		JsonFactory jFactory = new JsonFactory();

		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);

			jg.writeStartObject();
			for (AbstractModbusObject amo : modbusObjects.getModbusObjects()) {
				if (!(amo instanceof ModbusObject)) {
					if (amo.getParentId() == 0) {
						jg.writeFieldName("coils");
						getModelObjectJson(jg, amo.getParentId());
					} else if (amo.getParentId() == 1) {
						jg.writeFieldName("hregs");
						getModelObjectJson(jg, amo.getParentId());
					} else if (amo.getParentId() == 2) {
						jg.writeFieldName("indiscretes");
						getModelObjectJson(jg, amo.getParentId());
					} else if (amo.getParentId() == 3) {
						jg.writeFieldName("iregs");
						getModelObjectJson(jg, amo.getParentId());
					}
				}
			}
			jg.writeEndObject();

			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Collects the group's objects in model order before writing, so a group without objects is
	 * written as an empty array.
	 */
	private void getModelObjectJson(JsonGenerator jg, int parentId) throws JsonGenerationException, IOException {
		List<ModbusObject> mos = new LinkedList<ModbusObject>();
		for (AbstractModbusObject amo : modbusObjects.getModbusObjects()) {
			if (amo instanceof ModbusObject) {
				if (amo.getParentId() == parentId) {
					mos.add((ModbusObject) amo);
				}
			}
		}
		jg.writeStartArray();
		for (ModbusObject mo : mos) {
			jg.writeStartObject();
			jg.writeNumberField("i", mo.getOffset());
			jg.writeStringField("n", mo.getName());
			jg.writeNumberField("t", mo.getType());
			jg.writeEndObject();
		}
		jg.writeEndArray();
	}

	@Override
	public void updateDatas(boolean isDirty) {
		viewer.refresh();
		viewer.expandToLevel(5);
		dirty.setDirty(isDirty);
	}

	@Override
	public void changeModbusObject(ModbusObject mo) {
		viewer.refresh(mo);
		dirty.setDirty(true);
	}

	@Override
	@PreDestroy
	public void dispose() {
	}

	@Override
	public void setFocus() {
		viewer.getTree().setFocus();
		// Focuses the tree and selects its first top-level item when the tree has any items.
		if (viewer.getTree().getItems() != null) {
			if (viewer.getTree().getItems().length > 0) {
				viewer.getTree().setSelection(viewer.getTree().getItems()[0]);
			}
		}
	}

}
