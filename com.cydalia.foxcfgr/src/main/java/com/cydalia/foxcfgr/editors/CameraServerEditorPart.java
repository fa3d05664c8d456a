/*
 * Edits an ordered list of camera entries, each an integer id and a url, stored as a JSON array in
 * the part node's "conf" property. createControls builds four buttons and a two-column table, then
 * createTableModel parses "conf" into cams, which becomes the viewer's input. Add, delete, up,
 * down, cell edits and drops all change cams, refresh the viewer and mark the part dirty. The
 * selection listener and the move methods enable Up, Down and Delete only where the action fits
 * the selected row. Saving runs writeCams, which sends cams back to "conf" in list order through
 * foxService.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.CellEditor;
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
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CameraServerEditorPart extends AbstractEditor{

	private TableViewer viewer;
	/**
	 * The one model list: it is the viewer's input, and its order is the saved order; it is
	 * cleared and refilled in place, never replaced.
	 */
	private List<Entry> cams = new ArrayList<>();

	private ImageButton upButton;
	private ImageButton downButton;

	// ID numbering starts from 1
	private static final int startId = 1;

	/**
	 * One table row; id stays 0 and url stays null until set, as for a JSON object lacking those
	 * fields.
	 */
	class Entry {
		int id;
		String url;
	};

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		// Five columns hold the label and four buttons in one row; the table below spans all five.
		parent.setLayout(new GridLayout(5, false));


		// Camera label
		final Label cameraLabel = new Label(parent, SWT.NONE);
		cameraLabel.setText(Loc.get("cameras"));
		cameraLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		upButton = new ImageButton(parent, "Up", Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				up();
				super.mouseDown(e);
			}
		});
		// Up, Down and Delete start disabled because nothing is selected yet; Add stays enabled.
		upButton.setEnabled(false);

		downButton = new ImageButton(parent, "Down", Loc.get("down"));
		downButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				down();
				super.mouseDown(e);
			}
		});
		downButton.setEnabled(false);

		final ImageButton deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
			}
		});
		deleteButton.setEnabled(false);

		final ImageButton addButton = new ImageButton(parent, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
			}
		});

		// Create TableViewer
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Anything other than exactly one selected row, in practice an empty selection
				// since the table has no SWT.MULTI, disables all three buttons.
				if (sel != null && sel.size() == 1) {
					upButton.setEnabled(true);
					downButton.setEnabled(true);
					deleteButton.setEnabled(true);

					// The first row disables Up and the last row disables Down. Up and Down
					// move entries in cams, and the order of cams is the order written to "conf".
					if ((sel.getFirstElement() instanceof Entry) && (cams != null) && (cams.size() > 0)) {
						if (cams.indexOf(sel.getFirstElement()) == 0) {
							upButton.setEnabled(false);
						}
						if (cams.indexOf(sel.getFirstElement()) == cams.size() - 1) {
							downButton.setEnabled(false);
						}
					}
				} else {
					upButton.setEnabled(false);
					downButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
		});

		TableViewerColumn tableViewerColumnId = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn tblclmnId = tableViewerColumnId.getColumn();
		tblclmnId.setWidth(100);
		tblclmnId.setText(Loc.get("id"));
		tableViewerColumnId.setEditingSupport(new EditingSupport(viewer) {


			@Override
			protected void setValue(Object element, Object value) {
				try {
					// Non-numeric text lands in the empty catch and keeps the old id; ids below
					// startId or equal to any entry's id, including this entry's own, are dropped
					// silently. With ids 1 and 2, typing 2 on the first row keeps 1, typing 5 sets
					// 5.
					int newId = Integer.parseInt((String)value);
					if (newId >= startId) {
						boolean alreadyExist=false;
						for (Entry cam: cams){
							if (newId == cam.id) {
								alreadyExist=true;
								break;
							}
						}
						if (!alreadyExist){
							((Entry) element).id = newId;
							viewer.refresh();
							dirty.setDirty(true);
						}
					}
				} catch (NumberFormatException e) {
				}
			}

			@Override
			protected Object getValue(Object element) {
				// TextCellEditor works with strings, so the int id is handed over as text and
				// parsed back in setValue.
				return new StringBuilder().append(((Entry) element).id).toString();
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Entry) {
					return true;
				}
				return false;
			}

		});

		TableViewerColumn tableViewerColumnUrl = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn tblclmnUrl = tableViewerColumnUrl.getColumn();
		tblclmnUrl.setText(Loc.get("url"));
		tblclmnUrl.setWidth(200);
		tableViewerColumnUrl.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected void setValue(Object element, Object value) {
				((Entry) element).url = (String) value;
				viewer.refresh();
				dirty.setDirty(true);
			}

			@Override
			protected Object getValue(Object element) {
				return ((Entry) element).url;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Entry) {
					return true;
				}
				return false;
			}
		});

		UIUtils.autoResizeColumns(table, tblclmnUrl, tblclmnId);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());

		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		DropListener dropListener = new DropListener(viewer);
		// Only plain text is accepted, as a move or a copy; the text is read in DropListener.drop.
		viewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transferTypes, dropListener);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());

		// Each key action runs the same method as its button, and only while that button is
		// enabled, so the keyboard obeys the first-row and last-row rules.
		upButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_UP) {

			@Override
			public void keyPressed() {
				if (upButton.isEnabled()) {
					up();
				}
			}
		});

		downButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_DOWN) {
			@Override
			public void keyPressed() {
				if (downButton.isEnabled()) {
					down();
				}
			}
		});

		deleteButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				if (deleteButton.isEnabled()) {
					delete();
				}
			}
		});

		addButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				if (addButton.isEnabled()) {
					add();
				}
			}
		});

		// Runs last because it calls viewer.setInput, which needs the label and content providers
		// already set.
		createTableModel();
	}

	// Accepts camera nodes dropped as a ';'-separated list of node ids
	private class DropListener extends ViewerDropAdapter {

		protected DropListener(Viewer viewer) {
			super(viewer);
		}

		@Override
		public void drop(DropTargetEvent event) {
			super.drop(event);

			if ((event.data != null) && (event.data instanceof String)) {
				// Each id is looked up and only nodes described as "fox.camera" become entries.
				// Every new entry takes the next free id after the ones just added, so two cameras
				// dropped on an empty list get 1 and 2. The part is marked dirty even if no camera
				// was accepted.
				String ids[] = ((String) event.data).split(";");
				if (ids != null) {
					for (String id : ids) {
						FoxNode n = foxService.getFoxNodeById(id);
						if (n.getDescId().equals("fox.camera")) {
							String url = (String) n.getProperty("url");
							Entry e = new Entry();
							e.id = getNextFreeId();
							e.url = url;
							cams.add(e);
						}
					}
					dirty.setDirty(true);
					viewer.setInput(cams);
				}
			}
		}

		@Override
		public boolean performDrop(Object data) {
			// Both checks accept every drop; filtering happens only in drop.
			return true;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			return true;
		}
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				// Column 0 shows the camera descriptor's icon on every row.
				FoxNodeDesc nd = foxService.getFoxNodeDescById("fox.camera");
				return nd.getIcon();
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				if (element instanceof Entry) {
					return new StringBuilder().append(((Entry) element).id).toString();
				}
			} else if (columnIndex == 1) {
				if (element instanceof Entry) {
					return ((Entry) element).url;
				}
			}
			// Non-Entry elements, and columns past the second, fall back to toString.
			return element.toString();
		}
	}

	private static class ContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// Expects the input to be a List, which setInput always receives as cams.
			return ((List) inputElement).toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}
	}

	private void up() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null) {
			Entry e = (Entry) sel.getFirstElement();
			// With no selection indexOf returns -1 and nothing moves. Example: [A,B,C] with B at 1
			// becomes [B,A,C]; B now leads, so Up is disabled and Down enabled.
			int index = cams.indexOf(e);
			if (index > 0) {
				cams.remove(index);
				cams.add(index - 1, e);

				if (cams.size() > 1) {
					downButton.setEnabled(true);
				}

				if ((index - 1) == 0) {
					upButton.setEnabled(false);
				}
			}
		}
		// Refresh and the dirty flag run whether or not an entry moved.
		viewer.refresh();

		dirty.setDirty(true);
	}

	private void down() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null) {
			Entry e = (Entry) sel.getFirstElement();
			// Example: [A,B,C] with B at 1 becomes [A,C,B]; 2 equals size - 1, so Down is disabled
			// and Up enabled.
			int index = cams.indexOf(e);
			if (index < cams.size() - 1) {
				cams.remove(index);
				cams.add(index + 1, e);

				if (cams.size() > 1) {
					upButton.setEnabled(true);
				}

				if ((index + 1) == cams.size() - 1) {
					downButton.setEnabled(false);
				}
			}
		}
		viewer.refresh();

		dirty.setDirty(true);
	}

	private void add() {
		Entry e = new Entry();
		e.id = getNextFreeId();
		// Placeholder text the user overwrites through the url cell editor.
		e.url = "<url>";
		cams.add(e);
		dirty.setDirty(true);
		// setInput makes the viewer re-read the whole list, showing the new row.
		viewer.setInput(cams);
	}

	/**
	 * Counts up from 1 and returns the smallest positive id no entry uses: ids {1,3} give 2, ids
	 * {2,3} give 1, an empty list gives 1. Each candidate scans the whole list.
	 */
	private int getNextFreeId() {
		boolean freeId=false;
		int id = 0;
		while (!freeId) {
			id++;
			if ((cams == null) || (cams.size() == 0)) {
				freeId = true;
			}
			else {
				boolean idFound=false;
				for (Entry entry : cams) {
					if(entry.id== id) {
						idFound=true;
						break;
					}
				}
				if (!idFound) {
					freeId = true;
				}
			}
		}
		return id;
	}

	private void delete() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if ((sel != null) && (sel.getFirstElement() != null) && (sel.getFirstElement() instanceof Entry)) {
			// Entry does not override equals, so this removes the selected object itself.
			cams.remove(sel.getFirstElement());
			viewer.setInput(cams);
			dirty.setDirty(true);
		}
	}

	private void createTableModel() {

		// Clearing in place keeps cams the same object the viewer and other methods hold.
		cams.clear();
		String jsonConf=(String) getPartNode().getProperty("conf");
		if( (jsonConf!= null) && (!jsonConf.isEmpty())) {
			JsonFactory factory = new JsonFactory();

			JsonParser jp;
			try {
				jp = factory.createParser(jsonConf);
				jp.nextToken(); // will return JsonToken.START_ARRAY
				// Each outer nextToken consumes an object's START_OBJECT; the inner loop reads a
				// field name, steps to its value, and ignores fields other than id and url. The
				// entry joins cams before its fields are read.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					Entry entry=new Entry();
					cams.add(entry);
					while (jp.nextToken() != JsonToken.END_OBJECT) {

						String field = jp.getCurrentName();
						jp.nextToken();
						if ("id".equals(field)) {
							entry.id=jp.getValueAsInt();
						}
						else if ("url".equals(field)) {
							entry.url=jp.getValueAsString();
						}
					}
				}
			} catch (IOException e) {
				// On a parse error the entries read so far stay in cams and are still shown.
				e.printStackTrace();
			}
		}
		// Runs also when "conf" is null or empty, leaving an empty table.
		viewer.setInput(cams);
	}

	@Persist
	public void save(MDirtyable dirty) {
		writeCams();
		dirty.setDirty(false);
	}

	private void writeCams() {

		JsonFactory jFactory = new JsonFactory();
		Writer stringWriter = new StringWriter();
		try {
			com.fasterxml.jackson.core.JsonGenerator jg= jFactory.createGenerator(stringWriter );

			jg.writeStartArray();

			// An empty list is written as [].
			if( (cams!= null) && (!cams.isEmpty()))
				for (Entry entry : cams) {
					jg.writeStartObject();
					// One entry gives an object such as {"id":1,"url":"<url>"}, fields in this
					// order.
					jg.writeNumberField("id", entry.id);
					jg.writeStringField("url",entry.url);
					jg.writeEndObject();
				}

			jg.writeEndArray();
			// Closing flushes the generator into stringWriter, so it must come before toString.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		};

		// Sent even after an IOException, carrying whatever text was written up to that point.
		foxService.sendUpdateProperty("conf", stringWriter.toString(),getPartNode().getId());
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
	}

}
