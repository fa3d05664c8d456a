/*
 * Dialog for picking a Java time zone ID. Available IDs are grouped by their display name, and a
 * read-only combo lists the sorted names after an "All" entry. The table's input is a String: the
 * empty string means every ID containing the search text, any other value names one group. The
 * combo, table and search listeners keep the selection field in step with the table, and
 * getSelection returns it. The constructor's value preselects its group and row.
 */
package com.cydalia.foxcfgr.editors.systemsettings;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TimeZoneDlg extends MyDialog {
	private String selection;
	private TableViewer tableViewer;
	/**
	 * True while createDialogArea builds the widgets, so the combo listener does not force row 0
	 * over the preselected row.
	 */
	private boolean onStart;

	public TimeZoneDlg(Shell parentShell, String selection) {
		super(parentShell, Loc.get("select_time_zone"), "TimeZone", new Point(300, 300));
		this.selection = selection;
		onStart = true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Maps each display name to the IDs that share it; HashMap order is unspecified, hence the
		// sort of the names below.
		final Map<String, List<String>> timeZones = new HashMap<String, List<String>>();

		for (String timeZoneId : TimeZone.getAvailableIDs()) {
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			List<String> timeZoneIdsByDisplayName;
			if (timeZones.get(timeZone.getDisplayName()) != null) {
				timeZoneIdsByDisplayName = timeZones.get(timeZone.getDisplayName());
			} else {
				timeZoneIdsByDisplayName = new LinkedList<String>();
				timeZones.put(timeZone.getDisplayName(), timeZoneIdsByDisplayName);
			}
			timeZoneIdsByDisplayName.add(timeZoneId);
		}

		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, true));

		final Text searchText = new Text(container, SWT.BORDER);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		final Combo timeZoneDisplayNamesCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		timeZoneDisplayNamesCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		List<String> categories = new LinkedList<String>();

		for (String category : timeZones.keySet()) {
			categories.add(category);
		}

		Collections.sort(categories);

		// "All" is inserted after sorting, so index 0 always means All in the listeners.
		categories.add(0, Loc.get("all"));

		timeZoneDisplayNamesCombo.setItems(categories.toArray(new String[0]));

		timeZoneDisplayNamesCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Index 0 feeds the empty string, which the content provider reads as All filtered
				// by the search text. Choosing a group clears the search, and the search listener
				// then leaves the table alone because the text is blank and the index is not 0.
				if (timeZoneDisplayNamesCombo.getSelectionIndex() == 0) {
					tableViewer.setInput("");
				} else {
					tableViewer.setInput(timeZoneDisplayNamesCombo.getText());
					searchText.setText("");
				}
				if (!onStart) {
					tableViewer.getTable().select(0);
				}
				// If the table has no selection, the previous selection value is kept.
				IStructuredSelection sel = tableViewer.getStructuredSelection();
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof String) {
					selection = (String) sel.getFirstElement();
				}
			}
		});

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);

		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public Object[] getElements(Object inputElement) {

				if (inputElement != null && inputElement instanceof String) {
					String inputElementString = (String) inputElement;
					// The match is a trimmed, lowercase substring test; blank search text matches
					// every ID, because contains("") is true.
					if (inputElementString.equals("")) {
						// all, search
						List<String> allTimeZones = new LinkedList<String>();
						for (String timeZoneCat : timeZones.keySet()) {
							for (String timeZone : timeZones.get(timeZoneCat)) {
								if (timeZone.toLowerCase().trim()
										.contains(searchText.getText().toLowerCase().trim())) {
									allTimeZones.add(timeZone);
								}
							}
						}

						return allTimeZones.toArray();
					} else {
						// Group names come from the combo, whose items are the map's keys.
						return timeZones.get(inputElementString).toArray();
					}
				}

				return null;
			}

		});

		tableViewer.setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() != null && cell.getElement() instanceof String) {
					String timeZone = (String) cell.getElement();
					cell.setText(timeZone);
				} else {
					cell.setText("");
				}

			}

		});

		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = tableViewer.getStructuredSelection();
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof String) {
					selection = (String) sel.getFirstElement();
				}
			}
		});

		// preselect the current time zone

		if (selection != null) {
			String foundedDisplayName = null;
			// The labeled break stops at the first group whose list holds the current ID.
			keys: for (String displayName : timeZones.keySet()) {
				List<String> tzIds = timeZones.get(displayName);
				for (String timeZoneId : tzIds) {
					if (timeZoneId.equals(selection)) {
						foundedDisplayName = displayName;
						break keys;
					}
				}
			}
			// If the ID is not in any group, nothing is preselected and the table has no input
			// until a group is chosen or text is typed.
			if (foundedDisplayName != null) {
				timeZoneDisplayNamesCombo.setText(foundedDisplayName);
				// The ID's position in its group list is its table row, because the content
				// provider returns that list in the same order.
				int index = timeZones.get(foundedDisplayName).indexOf(selection);
				tableViewer.getTable().setSelection(index);
			}
		}

		// Non-blank text switches the combo to All and refilters. Blank text keeps the current
		// group, or shows all zones when All is selected.
		searchText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (!searchText.getText().trim().equals("")) {
					timeZoneDisplayNamesCombo.select(0);
					tableViewer.setInput("");
				} else if (timeZoneDisplayNamesCombo.getSelectionIndex() == 0) {
					tableViewer.setInput("");
				}
			}
		});
		// From here on, changing the combo selects the first row of the new list.
		onStart = false;
		return container;
	}

	public String getSelection() {
		return selection;
	}
}
