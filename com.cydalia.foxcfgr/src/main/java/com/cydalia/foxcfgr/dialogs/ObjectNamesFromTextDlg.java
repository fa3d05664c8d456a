/*
 * Shows a dialog with a multi-line wrapping text area, filled in advance with the given text.
 * Every edit copies the area's content into the text field. getText returns that field after the
 * dialog closes, once the widget may be disposed. If the user never edits, it returns the
 * pre-text, which may be null.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ObjectNamesFromTextDlg extends MyDialog {

	private Text nodeNames;
	/**
	 * Holds the current content separately from the widget so it can still be read after the
	 * dialog closes.
	 */
	private String text = null;
	
	public ObjectNamesFromTextDlg(Shell parentShell, String preText) {
		super(parentShell, Loc.get("import_object_names_from_text"), "Logging", new Point(600, 500), true, true, true);
		
		text = preText;
	}

	/**
	 * Create dialog area.
	 */
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));
		
		nodeNames = new Text(container, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		// The listener is added after the initial text is set, and text already holds the
		// pre-text, so the two agree from the start.
		if (text != null) {
			nodeNames.setText(text);
		}
		nodeNames.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		nodeNames.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				text = nodeNames.getText();		
			}
		});

		return container;
	}
	
	/**
	 * Create dialog button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// There are two buttons: Cancel and an OK button labeled with the localized "apply_names"
		// string. text keeps its last value whichever button closes the dialog.
		createButton(parent, CANCEL, Loc.get("cancel"), true);
		Button applyNamesButton = createButton(parent, OK, Loc.get("apply_names"), true);
		applyNamesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
			}
		});		
	}	
	
	/**
	 * Get text from dialog.
	 * 
	 * @return Text
	 */
	public String getText() {
		return text;
	}

}
