/*
 * Shows a dialog with three checkboxes, one per repository, preset from the numeric ids passed in.
 * Each checkbox's listener copies its state into a field as soon as it is clicked. After the
 * dialog closes, the getters and getRepos report the last checkbox states.
 */
package com.cydalia.foxcfgr.bundles;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReposDlg extends MyDialog {

	private boolean stable = false;
	private boolean developing = false;
	private boolean testing = false;
	
	/**
	 * Unknown ids are ignored and repeated ids just set the same flag again.
	 */
	public ReposDlg(Shell parentShell, int[] repos) {
		super(parentShell, Loc.get("repositories"), "Edit", new Point(300, 300));
		
		// repository ids: 1 = stable, 2 = testing, 3 = developing
		for (int repo : repos) {
			if (repo == 1) {
				stable = true;
			}
			else if (repo == 2) {
				testing = true;
			}
			else if (repo == 3) {
				developing = true;
			}
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Button stableCheckBox = new Button(parent, SWT.CHECK);
		stableCheckBox.setText(Loc.get("stable"));
		if (stable) {
			stableCheckBox.setSelection(true);
		}
		stableCheckBox.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
		stableCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeping the field in step on every click means the flags can still be read after
				// the widgets are disposed.
				stable = stableCheckBox.getSelection();
				super.widgetSelected(e);
			}
			
		});
		
		Button testingCheckBox = new Button(parent, SWT.CHECK);
		testingCheckBox.setText(Loc.get("testing"));
		if (testing) {
			testingCheckBox.setSelection(testing);
		}
		testingCheckBox.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
		testingCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				testing = testingCheckBox.getSelection();
				super.widgetSelected(e);
			}
			
		});
		
		Button developingCheckBox = new Button(parent, SWT.CHECK);
		developingCheckBox.setText(Loc.get("developing"));
		if (developing) {
			developingCheckBox.setSelection(true);
		}
		developingCheckBox.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
		developingCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				developing = developingCheckBox.getSelection();
				super.widgetSelected(e);
			}
			
		});
		
		// The checkboxes are added to parent first and the superclass's area is created after
		// them.
		return super.createDialogArea(parent);
	}

	public boolean isStable() {
		return stable;
	}

	public boolean isDeveloping() {
		return developing;
	}

	public boolean isTesting() {
		return testing;
	}
	
	/**
	 * Counts the set flags to size the array, then fills it in id order regardless of the counting
	 * order. For example stable and developing set gives [1, 3], and no flag set gives an empty
	 * array.
	 */
	public int[] getRepos() {
		int length = 0;
		if (stable) { length++; }
		if (developing) { length++; }
		if (testing) { length++; }
		int[] repos = new int[length];
		int currentIndex = 0;
		if (stable) { repos[currentIndex] = 1; currentIndex++; }
		if (testing) { repos[currentIndex] = 2; currentIndex++; }
		if (developing) { repos[currentIndex] = 3; }
		return repos;
	}
}
