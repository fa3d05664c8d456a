/*
 * Dialog for adding an input or output; the boolean only chooses the title. It asks for a type
 * from Common's trigger-inclusive type list, a name and an optional unit. The unit combo works as
 * in the property dialog and is enabled only for types that LoOpUtils allows units for. Each
 * keystroke in the name field passes the text through LoOpUtils, which normalises it into name and
 * classifies it. OK is enabled only when that check returns VARIABLE_ADD_TYPE_CORRECT; otherwise
 * the red error label shows LoOpUtils' message. OK starts disabled, so the dialog cannot be
 * confirmed before a valid name has been typed.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.Common.Type;
import com.cydalia.access.Common.Unit;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddInputOutputDialog extends MyDialog{
	
	private int type = -1;
	/**
	 * Holds the name in the form LoOpUtils returns, not the raw text, and it is updated even while
	 * the name is invalid.
	 */
	private String name = "";
	private String unit  = null;
	private Combo unitCombo;
	private Label errorLabel;
	
	/**
	 * input picks the add-input or add-output title and is not stored.
	 */
	public AddInputOutputDialog(Shell parent, boolean input){
		super(	parent, input?Loc.get("add_input"):Loc.get("add_output"), null, 
				new org.eclipse.swt.graphics.Point(300,217));
	}

	@Override
	protected Control createDialogArea(Composite parent){
		parent.setLayout(new GridLayout(1,false));
		Composite container = new Composite(parent,SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true,true));
		container.setLayout(new GridLayout(2,false));
		
		Label typeLabel = new Label(container,SWT.NONE);
		typeLabel.setText(Loc.get("type")+" : ");
		typeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false,false));		
		
		//type
		final Combo typeCombo = new Combo(container,SWT.READ_ONLY);
		List<Type> types  = Common.getInstance().getTypesWithTrigger();
		final Map<String, Integer> typesMap = new HashMap<String, Integer>();
		for (Type type : types) {
			typeCombo.add(type.text);
			typesMap.put(type.text, type.type);
		}
		typeCombo.select(0);
		// select does not fire the listener, so the field is set to match the preselected entry;
		// an empty list makes get(0) throw.
		type = types.get(0).type;
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true,false));
		typeCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				type = typesMap.get(typeCombo.getText());
				if(LoOpUtils.isUnitAllowed(type)){
					unitCombo.setEnabled(true);
				}
				else{
					unitCombo.setEnabled(false);
				}				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//name
		Label nameLabel = new Label(container,SWT.NONE);
		nameLabel.setText(Loc.get("name")+" : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false,false));
		
		final Text nameText = new Text(container,SWT.BORDER);
		// Set before the modify listener is attached, so the initial empty name is never checked
		// and OK keeps the disabled state from createButtonsForButtonBar.
		nameText.setText(name);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true,false));
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkVariableName(nameText.getText());
			}

		});
		
		// Unit
		Label unitLabel = new Label(container,SWT.NONE);
		unitLabel.setText(Loc.get("unit")+" : ");
		unitLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false,false));
		
		unitCombo = new Combo(container,SWT.READ_ONLY);
		unitCombo.setText("");
		unitCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true,false));
		List<Unit> units = Common.getInstance().getUnits();
		unitCombo.add("("+Loc.get("no_unit")+")");
		for (Unit unit : units) {
			unitCombo.add(unit.text);
		}
		unitCombo.select(0);
		unitCombo.setEnabled(false);
		unitCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(unitCombo.getSelectionIndex() == 0)
					unit = null;
				else
					unit = Common.getInstance().getUnitByText(unitCombo.getText()).unit;
				super.widgetSelected(e);
			}
		});
		
		//Error Label
		Label space = new Label(container,SWT.NONE);
		space.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false,false));
		errorLabel = new Label(container,SWT.NONE);
		errorLabel.setForeground(ColorConstants.red);
		errorLabel.setLayoutData(new GridData(SWT.FILL, GridData.END,true,false));
		
		return container;
	}
	
	/**
	 * Checks the Variable name
	 * @param variableName
	 */
	private void checkVariableName(String variableName){
		name = LoOpUtils.getImprovedVariableName(variableName);
		// The returned code picks either the success path or one of LoOpUtils' error messages.
		int addType = LoOpUtils.getVariableAddTypeByVariableName(null, name);
		if(addType == LoOpUtils.VARIABLE_ADD_TYPE_CORRECT){ // success
			setOKButtonEnabled();
		}
		else{
			// Disables OK on every invalid keystroke, so a name that was valid before and is then
			// edited into an invalid one cannot be confirmed.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			errorLabel.setText(LoOpUtils.getErrorTextByAddType(addType));
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// super must run first because it creates the OK button that getButton then returns.
		super.createButtonsForButtonBar(parent);
	    // Disables the button
	    getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	/**
	 * Enables OK and clears any earlier error message once the name passes the check.
	 */
	private void setOKButtonEnabled(){
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		errorLabel.setText("");
	}
	
	public int getType(){
		return type;
	}
	
	public String getNameText(){
		return name;
	}
	
	public String getUnit(){
		// Evaluated against the current type, so a unit chosen under an earlier type is dropped
		// when the final type does not allow units.
		if(LoOpUtils.isUnitAllowed(type)){
			return unit;
		}
		else{
			return null;
		}
		
	}

}
