/*
 * Edits a phone book kept as a JSON array in the "phonebook" property of the part's node.
 * createTableModel parses that JSON into phoneBook, which is also the table viewer's input. Cell
 * edits, add, delete, up/down moves and drops of SIP user nodes all change that list and mark the
 * part dirty. On save, writePhoneBook turns the list back into JSON with fields id, name and dial
 * and sends it as a property update. An updateProperty event for this node's phonebook reloads the
 * list, which drops any unsaved edits.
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
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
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

public class VoipDialerEditorPart extends AbstractEditor {

	private TableViewer viewer;

	/**
	 * One phone book row; number is stored under the JSON key "dial".
	 */
	class Entry {
		int id;
		String name;
		String number;
	}

	/**
	 * The same list instance serves as viewer input, so any change needs a refresh or setInput to
	 * show.
	 */
	private List<Entry> phoneBook = new ArrayList<Entry>();
	private ImageButton upButton;
	private ImageButton downButton;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		// Five columns: the label and four buttons on the first row, and the table spanning all
		// five below.
		parent.setLayout(new GridLayout(5, false));

		Label phonebookLabel = new Label(parent, SWT.NONE);
		phonebookLabel.setText(Loc.get("phonebook"));
		phonebookLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		upButton = new ImageButton(parent, "Up", Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				up();
				super.mouseDown(e);
			}
		});
		// Up, down and delete stay disabled until exactly one row is selected.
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

		viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// With a single selection all three buttons are enabled, then up is turned off at
				// the first row and down at the last. For example, selecting index 2 of 3 entries
				// leaves down disabled, and with a single entry both up and down end up disabled.
				if (sel != null && sel.size() == 1) {
					upButton.setEnabled(true);
					downButton.setEnabled(true);
					deleteButton.setEnabled(true);

					if (!(sel.getFirstElement() instanceof Entry)) {
						return;
					}

					if (phoneBook == null || phoneBook.size() == 0) {
						return;
					}

					if (phoneBook.indexOf(sel.getFirstElement()) == 0) {
						upButton.setEnabled(false);
					}
					if (phoneBook.indexOf(sel.getFirstElement()) == phoneBook.size() - 1) {
						downButton.setEnabled(false);
					}
				} else {
					upButton.setEnabled(false);
					downButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
		});

		TableViewerColumn tableViewerColumnName = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumnName.getColumn();
		tblclmnName.setWidth(300);
		tblclmnName.setText(Loc.get("name"));
		tableViewerColumnName.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected void setValue(Object element, Object value) {
				((Entry) element).name = ((String) value);
				// Refresh redraws the changed cell, and the dirty flag makes the change eligible
				// for save.
				viewer.refresh();
				dirty.setDirty(true);
			}

			@Override
			protected Object getValue(Object element) {
				return ((Entry) element).name;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Entry)
					return true;
				return false;
			}
		});

		TableViewerColumn tableViewerColumnNumber = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnNumber = tableViewerColumnNumber.getColumn();
		tblclmnNumber.setWidth(200);
		tblclmnNumber.setText(Loc.get("number"));

		tableViewerColumnNumber.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected void setValue(Object element, Object value) {
				((Entry) element).number = ((String) value);
				viewer.refresh();
				dirty.setDirty(true);
			}

			@Override
			protected Object getValue(Object element) {
				return ((Entry) element).number;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				if (element instanceof Entry)
					return true;
				return false;
			}
		});

		UIUtils.autoResizeColumns(table, tblclmnNumber, tblclmnName);
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		// Drops arrive as text, which DropListener reads as semicolon-separated node ids.
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new DropListener(viewer));
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());

		upButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_UP) {

			@Override
			public void keyPressed() {
				// Checking isEnabled makes the shortcuts obey the same first-row and last-row
				// limits as the buttons.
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

		// Called last because it ends with viewer.setInput, which needs the content and label
		// providers already set.
		createTableModel();

	}

	@Override
	@PreDestroy
	public void dispose() {

	}

	@Override
	@Focus
	public void setFocus() {
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				// Every row in the first column gets the icon of the "fox.sip.user" node
				// description.
				FoxNodeDesc nd = foxService.getFoxNodeDescById("fox.sip.user");
				return nd.getIcon();
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				if (element instanceof Entry) {
					return ((Entry) element).name;
				}
			} else if (columnIndex == 1) {
				if (element instanceof Entry) {
					return ((Entry) element).number;
				}
			}
			// Non-Entry elements, and any column other than the two shown, fall back to toString.
			return element.toString();
		}

	}

	private static class ContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// The input must be a List; here it is always phoneBook.
			return ((List) inputElement).toArray();
		}

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

	}

	private class DropListener extends ViewerDropAdapter {

		protected DropListener(Viewer viewer) {
			super(viewer);
		}

		@Override
		public void drop(DropTargetEvent event) {
			super.drop(event);
			if (event.data == null || !(event.data instanceof String)) {
				return;
			}
			// For example "a;b" gives two ids, each looked up as a node.
			String ids[] = ((String) event.data).split(";");
			if (ids == null) {
				return;
			}

			for (String id : ids) {
				FoxNode n = foxService.getFoxNodeById(id);

				// Only SIP user nodes are taken, with their "user" property used as the number; a
				// number already in the list is skipped.
				if (n.getDescId().equals("fox.sip.user")) {
					String number = (String) n.getProperty("user");
					if (!containsNumber(number)) {
						Entry e = new Entry();
						e.name = n.getName();
						e.number = number;
						e.id = getNextId();
						phoneBook.add(e);
					}
				}

			}
		
			// The part is marked dirty and reloaded even when no entry was added.
			dirty.setDirty(true);
			viewer.setInput(phoneBook);

			
		}

		private boolean containsNumber(String number) {
			// A null number never counts as a duplicate, so such nodes are added on every drop.
			if (number == null) {
				return false;
			}

			if (phoneBook != null) {
				for (Entry e : phoneBook) {
					if (number.equals(e.number)) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public boolean performDrop(Object data) {
			// Always accepting here lets the drop reach drop(), where the real work happens.
			return true;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			return true;
		}

	}


	/**
	 * Returns the highest id plus one, with a floor of 1. For ids 3, 7 and 5 it returns 8, and for
	 * an empty list it returns 1.
	 */
	private int getNextId() {
		int id = 0;
		if (phoneBook != null) {
			for (Entry e: phoneBook) {
				if (e.id >= id) {
					id = e.id;
				}
			}
		}
		
		return id+1;
	}

	private void createTableModel() {
		// Clearing first makes a reload replace the list instead of appending to it.
		phoneBook.clear();

		String jsonPhonebook = (String) getPartNode().getProperty("phonebook");
		if (jsonPhonebook != null && !jsonPhonebook.isEmpty()) {
			JsonFactory f = new JsonFactory();

			try {
				JsonParser jp = f.createParser(jsonPhonebook);

				Entry entry = null;

				// skip the opening array token
				jp.nextToken();
				// Expects an array of flat objects. Each object creates an entry that is added
				// before its fields are read, and fields other than id, name and dial are ignored.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					entry = new Entry();
					phoneBook.add(entry);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						// Moves from the field name to its value.
						jp.nextToken();
						if ("id".equals(field)) {
							entry.id = jp.getValueAsInt();
						} else if ("name".equals(field)) {
							entry.name = jp.getValueAsString();
						} else if ("dial".equals(field)) {
							entry.number = jp.getValueAsString();
						}

					}

				}

			} catch (IOException e) {
				// On a parse error the entries read so far stay in the list.
				e.printStackTrace();
			}
		}
		// A missing or empty property still sets the input, which gives an empty table.
		viewer.setInput(phoneBook);

	}

	@Persist
	public void save(MDirtyable dirty) {
		// The property update is sent first, and then the dirty flag is cleared.
		writePhoneBook();

		dirty.setDirty(false);
	}

	private void writePhoneBook() {
		JsonFactory jFactory = new JsonFactory();
		Writer stringWriter = new StringWriter();
		try {
			JsonGenerator jg = jFactory.createGenerator(stringWriter);

			// An empty list is written as [].
			jg.writeStartArray();

			if (phoneBook != null && !phoneBook.isEmpty()) {
				for (Entry entry : phoneBook) {

					jg.writeStartObject();
					jg.writeNumberField("id", entry.id);
					jg.writeStringField("name", entry.name);
					jg.writeStringField("dial", entry.number);
					jg.writeEndObject();
				}
			}

			jg.writeEndArray();
			// Closing flushes the generator into the StringWriter, so it must happen before
			// toString is read.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		foxService.sendUpdateProperty("phonebook", stringWriter.toString(), getPartNode().getId());
	}


	private void up() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null) {
			Entry e = (Entry) sel.getFirstElement();

			// Moves the entry one place toward the top, e.g. from index 2 to index 1.
			int index = phoneBook.indexOf(e);
			if (index > 0) {
				phoneBook.remove(index);
				phoneBook.add(index - 1, e);

				if (phoneBook.size() > 1) {
					// After a move up the entry is no longer last, so down becomes possible.
					downButton.setEnabled(true);
				}

				// now the first element
				if (index - 1 == 0) {
					upButton.setEnabled(false);
				}

			}
		}
		// Refresh and the dirty flag run even when nothing moved.
		viewer.refresh();
		dirty.setDirty(true);
	}

	private void down() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null) {
			Entry e = (Entry) sel.getFirstElement();

			int index = phoneBook.indexOf(e);
			// Moving from index 0 to 1 of 3 keeps down enabled, while moving from 1 to 2 reaches
			// the last index and disables it.
			if (index < phoneBook.size() - 1) {
				phoneBook.remove(index);
				phoneBook.add(index + 1, e);

				if (phoneBook.size() > 1) {
					upButton.setEnabled(true);
				}

				if (index + 1 == phoneBook.size() - 1) {
					downButton.setEnabled(false);
				}

			}
		}
		viewer.refresh();
		dirty.setDirty(true);

	}

	private void add() {
		Entry e = new Entry();
		// Placeholder values for the user to overwrite in the table.
		e.name = "<name>";
		e.number = "-1";
		e.id = getNextId();
		phoneBook.add(e);
		
		dirty.setDirty(true);
		viewer.setInput(phoneBook);
	}

	private void delete() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null) {
			if (sel.getFirstElement() != null && (sel.getFirstElement() instanceof Entry)) {
				// Only the first selected entry is removed.
				phoneBook.remove(sel.getFirstElement());
				viewer.setInput(phoneBook);
				dirty.setDirty(true);
			}
		}
	}
	
	
	@Inject  @Optional 
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) { 
		if (data != null) {
			String datas[] = data.split(";");
			if (datas.length > 1 && datas[0].equals(getPartNode().getId())) {
				if (datas[1].equals("phonebook")) {
					createTableModel();
				}
			}
		}
	}

}
