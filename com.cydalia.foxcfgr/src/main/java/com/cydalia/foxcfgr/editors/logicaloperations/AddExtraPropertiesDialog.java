/*
 * Dialog that asks for a new property's type, name and optional unit. createDialogArea builds the
 * three rows: the type combo comes from Common's type list and preselects its first entry, and the
 * unit combo starts on a "no unit" entry. Listeners copy each choice into fields that the getters
 * read once the dialog has closed. The unit combo is enabled only after the user picks a type that
 * LoOpUtils allows units for. getUnit returns null for any type that disallows units, even if a
 * unit was chosen earlier.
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

public class AddExtraPropertiesDialog extends MyDialog{
	
	/**
	 * -1 until createDialogArea runs; after that, the numeric type of the selected combo entry.
	 */
	private int type = -1;
	private String name = "";
	/**
	 * Null means no unit; the value is kept even when the unit combo is disabled, so getUnit
	 * filters it by type.
	 */
	private String unit  = null;
	private Combo unitCombo;
	
	public AddExtraPropertiesDialog(Shell parent){
		super(	parent, Loc.get("add_property"), null, new org.eclipse.swt.graphics.Point(300,217));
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
		List<Type> types  = Common.getInstance().getTypes();
		// Maps each displayed label back to its numeric type; if two types share a label, the
		// later one wins.
		final Map<String, Integer> typesMap = new HashMap<String, Integer>();
		for (Type type : types) {
			typeCombo.add(type.text);
			typesMap.put(type.text, type.type);
		}
		typeCombo.select(0);
		// select does not fire the selection listener, so the field is set by hand to match the
		// preselected entry; an empty type list makes get(0) throw here.
		type = types.get(0).type;
		
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true,false));
		typeCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// unitCombo is assigned further down in this method; that works because this
				// listener only runs after the whole dialog area has been built.
				type = typesMap.get(typeCombo.getText());
				// The unit combo is enabled only from here, so while the first type stays
				// preselected the combo remains disabled, whatever that type allows.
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
		nameText.setText(name);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,true,false));
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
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
		// Index 0 is the "no unit" entry, so combo index i (for i > 0) shows units.get(i - 1).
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
		
		return container;
	}
	
	public int getType(){
		return type;
	}
	
	public String getNameText(){
		return name;
	}
	
	public String getUnit(){
		// Checked against the current type at call time; for example, picking a unit and then
		// switching to a type without units makes this return null.
		if(LoOpUtils.isUnitAllowed(type)){
			return unit;
		}
		else{
			return null;
		}
		
	}

}
