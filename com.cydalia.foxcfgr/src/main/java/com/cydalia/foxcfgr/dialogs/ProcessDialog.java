/*
 * Shows a small 400x200 dialog with a header label beside an indeterminate progress bar, and a
 * wrapping message below them. The two constructors differ only in the icon path passed to
 * MyDialog; the first uses "Loading". The createButton override drops the OK button and relabels
 * Cancel as the localized "close".
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProcessDialog extends MyDialog {

	private String headerText;
	
	private String text;
	
	private ProgressBar progressBar;
	
	public ProcessDialog(Shell parentShell, String headerText, String text) {
		super(parentShell, headerText, "Loading", new Point(400, 200));
		this.headerText = headerText;
		this.text = text;
	}
	
	public ProcessDialog(Shell parentShell, String headerText, String text, String iconPath) {
		super(parentShell, headerText, iconPath, new Point(400, 200));
		this.headerText = headerText;
		this.text = text;
	}

	/**
	 * Create dialog area.
	 */
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		container.setLayout(new GridLayout(2, false));
		
		// text label
		Label label = new Label(container, SWT.NONE);
		// The header text is also passed to the superclass as the dialog title, so it appears
		// twice.
		label.setText(this.headerText);
		
		// progress bar
		progressBar = new ProgressBar(container, SWT.SMOOTH | SWT.BORDER | SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setToolTipText("controls_search_controllers");
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Label textLabel = new Label(container, SWT.WRAP);
		textLabel.setText(this.text);
		// A span of 2 puts the message on its own row, across both grid columns.
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		return container;
	}
		
	/**
	 * Create dialog button.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Returning null means no OK button is made. Any caller that asks for a button with
		// another id also gets null.
		if (id == OK) {
			return null;
		}
		if (id == CANCEL) {
			// The given label is replaced, so Cancel always reads as the localized "close".
			return super.createButton(parent, id, Loc.get("close"), defaultButton);
		}
		return null;
	}
}
