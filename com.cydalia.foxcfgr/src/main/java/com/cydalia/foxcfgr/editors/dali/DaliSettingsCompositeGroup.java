/*
 * Shows 16 check boxes, one per DALI group number, for the devices selected in the tree. Clicking
 * a box adds that group to, or removes it from, every selected device. Each changed device's full
 * JSON is then sent to the part node under "A" plus its address. check() sets the boxes back from
 * the devices' current memberships.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DaliSettingsCompositeGroup extends AbstractDaliSettingsComposite {

	private List<Button> groupCheckBoxes;
	
	public DaliSettingsCompositeGroup(Composite parent, int style, DaliTreeData treeData, FoxService foxService, FoxNode partNode) {
		super(parent, style, treeData, foxService, partNode);
	}

	@Override
	protected void create() {
		setLayout(new GridLayout(2, true));

		groupCheckBoxes = new LinkedList<Button>();
		// The loop index is the group number, and check relies on the list keeping this order.
		for(int i=0;i<16;i++) {
			final int groupIndex = i;
			final Button groupCheckBox = new Button(this, SWT.CHECK);
			groupCheckBox.setText(Loc.get("group")+i);
			groupCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			groupCheckBox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// A grayed box showed mixed membership; once it is clicked, its new checked
					// state is applied to all selected devices, so the gray mark no longer
					// applies.
					if(groupCheckBox.getGrayed()) groupCheckBox.setGrayed(false);
					
					for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
						if((getTreeData().getCurrentSelected() != null) && (getTreeData().getCurrentSelected()[i].isDaliDevice())) {
							DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
							
							boolean addGroup = groupCheckBox.getSelection();
							if(addGroup) {
								dd.addGroup(groupIndex);
							} else {
								dd.removeGroup(groupIndex);					
							}
							
							getFoxService().sendUpdateProperty("A"+dd.getAddress(), dd.toJson(), getPartNode().getId());
						}
					}

					super.widgetSelected(e);
				}
			});
			
			groupCheckBoxes.add(groupCheckBox);
		}		
	}
	
	@Override
	public void setElementsEnabled(boolean enabled) {
		for(Button checkBox : groupCheckBoxes) {
			checkBox.setEnabled(enabled);
		}
	}
	
	/**
	 * Counts, for each group, how many selected devices belong to it. None leaves the box
	 * unchecked, all checks it, and some checks and grays it; for example, with three devices
	 * selected and group 2 in two of them, box 2 is checked and grayed. Every selected entry is
	 * cast to DaliDevice.
	 */
	public void check() {
		Map<Integer, Integer> sameGroups = new HashMap<Integer, Integer>();
		for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
			DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
			for(int addr=0;addr<16;addr++) {
				if(dd.containsGroup(addr)) {
					Integer num = sameGroups.get(addr);
					if(num == null) num = 0;
					num++;
					sameGroups.put(addr, num);
				}
			}
		}
		int index = 0;
		for(Button groupCheckBox : groupCheckBoxes) {
			Integer number = sameGroups.get(index);
			if(number == null) {
				groupCheckBox.setSelection(false);
				groupCheckBox.setGrayed(false);
			} else {
				if(number == getTreeData().getCurrentSelected().length) {
					groupCheckBox.setSelection(true);
					groupCheckBox.setGrayed(false);
				} else {
					groupCheckBox.setSelection(true);
					groupCheckBox.setGrayed(true);
				}
			}
			index++;
		}
	}

}
