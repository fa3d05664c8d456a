/*
 * Shows a modal dialog with a read-only combo listing every type from Common. Choosing an entry
 * maps its display text back to its type code, which getType returns after the dialog closes.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SetValueTypeDialog extends MyDialog {
	private int type;
	
	public  SetValueTypeDialog(Shell parentShell) {
		super(parentShell, Loc.get("set_value_type"), null, new Point(300, 130));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		final Label valueLabel = new Label(container, SWT.NONE);
		valueLabel.setText(Loc.get("logical_value_Type") + " : ");
		valueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo typeCombo = new Combo(container, SWT.READ_ONLY);		
		List<Common.Type> types = Common.getInstance().getTypes();
		// Maps display text to type code; if two types share a text, the later code wins for both
		// entries.
		final Map<String,Integer> typesMap = new HashMap<String,Integer>();
		for (Common.Type type : types) {
			typeCombo.add(type.text);
			typesMap.put(type.text, type.type);
		}
		// Preselects the first type so the field and the combo agree before any selection event;
		// an empty type list throws here.
		type = types.get(0).type;
		typeCombo.select(0);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		typeCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only widgetSelected updates the type; widgetDefaultSelected does nothing.
				type = typesMap.get(typeCombo.getText());	
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {								
			}
		});
		
		
		return container;
	}
	/**
	 * Returns 0 if createDialogArea never ran; otherwise it returns the first type or the last one
	 * chosen.
	 */
	public int getType(){
		return type;
	}
	
}
