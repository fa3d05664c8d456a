/*
 * Lets the user build the list of objects the wizard will create, shown as an editable two-column
 * table of names and optional descriptions. The table's input is the wizard's own entry list, so
 * the add, delete and import actions change that list through the wizard and then refresh the
 * viewer. The wizard must be a NewFoxNodeWizard because createControl casts it, and setVisible
 * relies on createControl having run first. The auto-numbers checkbox follows the AUTONUM flag of
 * the selected node descriptor each time the page is shown, and add reads it when copying an
 * entry.
 */
package com.cydalia.foxcfgr.wizards;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.dialogs.ObjectNamesFromTextDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class NewFoxNodeWizardPage2 extends WizardPage {

	private Table table;
	private TableViewer tableViewer;
	
	private Button autoNumbersButton;
	private Label headerLabel;
	private ImageButton deleteButton;
	private ImageButton addButton;
	
	/**
	 * Cached result of getWizard(), set in createControl and used by every action on this page.
	 */
	private NewFoxNodeWizard wizard;
	
	/**
	 * Create the wizard.
	 */
	public NewFoxNodeWizardPage2() {
		super("wizardPage2");
		setTitle(Loc.get("new"));
		setDescription(Loc.get("new_object_settings_text"));
	}
	
	/**
	 * Re-syncs the auto-number checkbox on every show or hide, because the selected descriptor may
	 * have changed on an earlier page; the table is refreshed only when the page becomes visible.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		FoxNodeDesc nd = wizard.getSelectedFoxDesc();
		// Checked only when a descriptor is selected and its flags contain the FLAGNDESC_AUTONUM
		// bit; the null guard covers a call that arrives before the checkbox exists.
		if (autoNumbersButton != null) autoNumbersButton.setSelection(nd != null && (nd.getFlags() & Common.FLAGNDESC_AUTONUM) > 0);
		if (visible) {
			tableViewer.refresh();
		}
		tableViewer.getTable().setFocus();
	}

	/**
	 * Create contents of the wizard.
	 */
	public void createControl(Composite parent) {
		wizard = (NewFoxNodeWizard)getWizard();
		
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		// Six grid columns: header label, checkbox spanning two, then the import, delete and add
		// buttons, with the table spanning all six below them.
		container.setLayout(new GridLayout(6, false));
		
		headerLabel = new Label(container, SWT.NONE);
		headerLabel.setText(Loc.get("objects")+" : ");
		headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		updateHeaderText();
		
		
		autoNumbersButton = new Button(container, SWT.CHECK);
		autoNumbersButton.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false, 2, 1));
		autoNumbersButton.setText(Loc.get("auto_numbers"));
		
		ImageButton importFromTextFileButton = new ImageButton(container,"Import",Loc.get("import_from_text"));
		importFromTextFileButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				importFromText();
				super.mouseDown(e);
			}
		});
		
		deleteButton = new ImageButton(container, "Delete",Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {

				deleteSelected();
				super.mouseDown(e);
			}
		});
		// Stays disabled until the selection listener sees a selected row.
		deleteButton.setEnabled(false);
		
		addButton = new ImageButton(container, "cmd_Add",Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});
		
		// MULTI selection lets deleteSelected remove several rows at once.
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
		
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection sel = (IStructuredSelection)event.getSelection();
					if (sel.getFirstElement() != null) {
						deleteButton.setEnabled(true);
					}
					else {
						deleteButton.setEnabled(false);
					}
			}
		});
		
		TableViewerColumn tableViewerColumnName = new TableViewerColumn(tableViewer, SWT.NONE);
		tableViewerColumnName.setLabelProvider(new CellLabelProvider() {
	        public void update(ViewerCell cell) {
	            FoxNodeEntry e = (FoxNodeEntry) cell.getElement();
	            // Every row shows the icon of the currently selected descriptor, not an icon of
	            // its own.
	            cell.setImage(wizard.getSelectedFoxDesc().getIcon());
	            cell.setText(e.getName());
	        }
	    });
		
		
		tableViewerColumnName.setEditingSupport(new EditingSupport(tableViewer) {
			
			private final CellEditor editor = new TextCellEditor(table);
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}
			
			@Override
			protected Object getValue(Object element) {
				FoxNodeEntry e = (FoxNodeEntry) element;
				return e.getName();
			}
			
			@Override
			protected void setValue(Object element, Object value) {
				FoxNodeEntry e = (FoxNodeEntry) element;
				// Edits are written straight into the entry object, so the wizard's list sees the
				// new name without any copy.
				e.setName(value.toString());
				tableViewer.refresh();
			}
		});
		
		
		TableColumn tblclmnNames = tableViewerColumnName.getColumn();
		tblclmnNames.setWidth(124);
		tblclmnNames.setText(Loc.get("name"));
		
		TableViewerColumn tableViewerColumnDesc = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDesc = tableViewerColumnDesc.getColumn();
		tblclmnDesc.setWidth(500);
		tblclmnDesc.setText(Loc.get("description") + " ("+Loc.get("optional")+")");
		tableViewerColumnDesc.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				FoxNodeEntry e = (FoxNodeEntry) element;
				return e.getDesc();
			}
		});
		UIUtils.autoResizeColumns(table, tblclmnDesc, tblclmnNames);
		
		tableViewerColumnDesc.setEditingSupport(new EditingSupport(tableViewer) {
			
			private final CellEditor editor = new TextCellEditor(table);
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}
			
			@Override
			protected Object getValue(Object element) {
				FoxNodeEntry e = (FoxNodeEntry) element;
				return e.getDesc();
			}
			
			@Override
			protected void setValue(Object element, Object value) {
				FoxNodeEntry e = (FoxNodeEntry) element;
				e.setDesc(value.toString());
				tableViewer.refresh();
			}
		});
		
		deleteButton.setKeyListener(new KeyListener(tableViewer,true,KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				deleteSelected();
			}
		});
		
		addButton.setKeyListener(new KeyListener(tableViewer,true,'+') {

			@Override
			public void keyPressed() {
				add();
			}
		});
		
		importFromTextFileButton.setKeyListener(new KeyListener(tableViewer,true,SWT.CONTROL ,'i') {

			@Override
			public void keyPressed() {
				importFromText();
			}
		});
		

		// The viewer shows the wizard's list directly, so refresh() is enough to show entries that
		// the wizard adds or removes.
		tableViewer.setInput(wizard.getEntries());
		tableViewer.refresh();
		tableViewer.getTable().setFocus();
		// Preselects the first row so that add copies it rather than appending a descriptor
		// default.
		if (tableViewer.getTable().getItems() != null &&  tableViewer.getTable().getItems().length > 0 ) {
			tableViewer.getTable().setSelection(tableViewer.getTable().getItems()[0]);
		}
	}

	/**
	 * Asks the wizard to remove each selected entry; this method does not refresh the viewer or
	 * update the buttons itself.
	 */
	public void deleteSelected() {
		if (tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
			if (sel.getFirstElement() != null) {
				for (Object o : sel.toArray()) {
					if (o instanceof FoxNodeEntry) {
						wizard.removeEntry((FoxNodeEntry)o);
					}
				}

			}			
		}
	}
	
	/**
	 * Opens a dialog prefilled with one current name per line and applies the edited text on OK.
	 */
	public void importFromText() {		
		StringBuffer preText = new StringBuffer();
		List<FoxNodeEntry> entries = wizard.getEntries();
		if (entries != null) {
			
			for (FoxNodeEntry e : entries) {
				preText.append(e.getName());
				preText.append("\n");
			}
		}
		ObjectNamesFromTextDlg dlg = new ObjectNamesFromTextDlg(getShell(),preText.toString());
		if (dlg.open() == Window.OK) {
			String text = dlg.getText();
			dlg.close();

			if (text != null) {
				// Trailing empty lines are dropped by split; for example, with two entries,
				// "A\nB\nC\n\nD" gives [A, B, C, "", D].
				String[] names = text.split("\n");
				if (names != null) {
					int cnt = 0;
					// Existing entries are renamed by position and without trimming, so A and B
					// replace the two names; entries beyond the last line keep their names.
					for (FoxNodeEntry e : entries) {
						if (names.length > cnt) {
							e.setName(names[cnt]);
						}
						cnt++;
					}
					// The remaining lines become new trimmed entries (C and D in the example),
					// blank lines are skipped, and adding stops once the list holds 100 entries.
					for (;cnt < names.length && wizard.getEntries().size() < 100; cnt++) {
						String name = names[cnt] != null ? names[cnt].trim() : null;
						if (name != null && !name.isEmpty()) {
							wizard.addEntry(new FoxNodeEntry(name));
						}
					}
				}
			}
			wizard.updateEntryPage();
		}
	}
	
	
	/**
	 * Adds one entry and inserts it right after the selected row when one is selected.
	 */
	public void add() {
		int selectedIndex = tableViewer.getTable().getSelectionIndex();
		
		if (!wizard.getEntries().isEmpty()) {
			// With no selection on a non-empty list, a new entry with the descriptor's default
			// name and description is appended.
			if (selectedIndex < 0) {
				FoxNodeDesc nd = wizard.getSelectedFoxDesc();
				wizard.addEntry(new FoxNodeEntry(nd.getName(),nd.getDesc()));
			}
			else {
			
				FoxNodeEntry ne = wizard.getEntries().get(selectedIndex);
				
				// With auto numbers checked and an indexed source, the copy keeps the base name
				// and index, then addIndex is applied to it; otherwise it is a plain copy of name
				// and description.
				if (autoNumbersButton.getSelection()) {
					if (ne.getIndex() != null) {
						FoxNodeEntry entry = new FoxNodeEntry(ne.getName(),ne.getDesc(),ne.getNameWithOutIndex(),ne.getIndex());
						entry.addIndex();
						wizard.addEntry(entry,selectedIndex+1);
					}
					else {
						wizard.addEntry(new FoxNodeEntry(ne.getName(),ne.getDesc()),selectedIndex+1);
					}
				}
				else {
					wizard.addEntry(new FoxNodeEntry(ne.getName(),ne.getDesc()),selectedIndex+1);
				}
			}
		}
		else {
			FoxNodeDesc nd = wizard.getSelectedFoxDesc();
			// For the first entry, the " 1" suffix is added only when the checkbox is checked and
			// the descriptor also has the AUTONUM flag; a descriptor named "Pump" gives "Pump 1".
			boolean autoNumbers = autoNumbersButton.getSelection() && nd != null && (nd.getFlags() & Common.FLAGNDESC_AUTONUM) > 0;
			wizard.addEntry(new FoxNodeEntry(autoNumbers ? nd.getName()+" 1" : nd.getName(),nd.getDesc()));			
		}
		
		tableViewer.refresh();
		// With no selection the appended last row is revealed.
		tableViewer.reveal(wizard.getEntries().get(selectedIndex < 0 ? wizard.getEntries().size()-1 : selectedIndex+1));
		// Marks the wizard as finishable and asks the container to re-evaluate its buttons.
		wizard.finish = true;
		wizard.getContainer().updateButtons();
	}
	
	
	/**
	 * Resyncs the page after the entry count changes: updates the header count, disables add at
	 * 100 entries, and selects the given row, or the last row when the index is negative.
	 */
	public void updateNodesLength(int selectionIndex) {
		
		updateHeaderText();
		if (wizard.getEntries().size() >= 100) {
			addButton.setEnabled(false);
		}
		else {
			addButton.setEnabled(true);
		}
		tableViewer.refresh();
		if (tableViewer.getTable().getItems() != null &&  tableViewer.getTable().getItems().length > 0 ) {
			tableViewer.getTable().setFocus();
			tableViewer.getTable().deselectAll();
			tableViewer.getTable().select(selectionIndex < 0 ? tableViewer.getTable().getItems().length-1 : selectionIndex);
			deleteButton.setEnabled(true);
		}
		else {
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Header shows the live count, for example "objects (3) : " with three entries.
	 */
	private void updateHeaderText() {
		headerLabel.setText(Loc.get("objects")+" ("+wizard.getEntries().size()+")"+" : ");
	}
	
	
}
