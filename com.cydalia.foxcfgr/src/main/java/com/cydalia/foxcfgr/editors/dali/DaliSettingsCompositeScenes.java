/*
 * Shows 16 scene rows, each a label, a check box and a percentage field, for editing the scene
 * levels of the devices selected in the tree. A checked box means the scene is set and its field
 * holds the level. An unchecked box stores 0xff, the value check() reads back as unset. Every edit
 * updates each selected device and sends its full JSON through saveScenes, and check() fills the
 * rows back from the devices, graying rows where they disagree.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.DoubleTextField;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DaliSettingsCompositeScenes extends AbstractDaliSettingsComposite {

	private List<Button> sceneCheckBoxes;
	private List<DoubleTextField> sceneSpinners;
	
	public DaliSettingsCompositeScenes(Composite parent, int style, DaliTreeData treeData, FoxService foxService, FoxNode partNode) {
		super(parent, style, treeData, foxService, partNode);
	}

	@Override
	protected void create() {
		setLayout(new GridLayout(3, false));
		
		sceneCheckBoxes = new LinkedList<Button>();
		sceneSpinners = new LinkedList<DoubleTextField>();
		for(int i=0;i<16;i++) {
			final int index = i;
			
			Label sceneLabel = new Label(this, SWT.NONE);
			sceneLabel.setText(Loc.get("scene")+" "+i);
			sceneLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
			
			final Button sceneCheckBox = new Button(this, SWT.CHECK);
			sceneCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			// Levels are entered as 0 to 100 percent with two decimals and are converted with
			// DaliDevice.getDALIValue before they are stored.
			final DoubleTextField valueSpinner = new DoubleTextField(this, SWT.BORDER);
			valueSpinner.setValue(0.0d);
			valueSpinner.setUnit("%");
			valueSpinner.setMin(0.0d);
			valueSpinner.setMax(100.0d);
			valueSpinner.setDigits(2);
			valueSpinner.getText().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			sceneCheckBox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					sceneCheckBox.setGrayed(false);
					// Checking a scene enables the field and resets it to 0 %, so that level is
					// stored at once; unchecking disables the field and stores 0xff.
					if(sceneCheckBox.getSelection()) {
						valueSpinner.getText().setEnabled(true);
						valueSpinner.setValue(0.0d);
					} else {
						valueSpinner.getText().setEnabled(false);
					}
					
					for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
						if(getTreeData().getCurrentSelected()[i].isDaliDevice()) {
							DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
							dd.setSceneValue(index, (sceneCheckBox.getSelection() ? DaliDevice.getDALIValue(valueSpinner.getValue()): 0xff));
							saveScenes(dd);
						}
					}
					
					super.widgetSelected(e);
				}
			});
		
			
			
			
			valueSpinner.getText().addKeyListener(new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					System.out.println("Selected:"+e);
					// Only Enter writes, and only when the text parses and is not the
					// "<undefined>" marker that check() puts into rows where the selected devices
					// differ. Unlike the check box handler, both text handlers skip smart spots.
					if(e.keyCode == SWT.CR) {
						if(valueSpinner.checkDoubleTextCorrect() && !valueSpinner.getText().getText().equals("<undefined>")) {
							for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
								if((getTreeData().getCurrentSelected() != null) && (getTreeData().getCurrentSelected()[i].isDaliDevice()) && (!getTreeData().getCurrentSelected()[i].isSmartSpot())) {
									DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];			
									dd.setSceneValue(index, DaliDevice.getDALIValue(valueSpinner.getValue()));
									saveScenes(dd);
								}
							}						
						}
					}
				}
			});
			
			
			
			valueSpinner.getText().addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// Validates the text, then writes the field's value to each selected device
					// that is not a smart spot.
					valueSpinner.checkDoubleTextCorrect();
					for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
						if((getTreeData().getCurrentSelected() != null) && (getTreeData().getCurrentSelected()[i].isDaliDevice()) && (!getTreeData().getCurrentSelected()[i].isSmartSpot())) {
							DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
							dd.setSceneValue(index, DaliDevice.getDALIValue(valueSpinner.getValue()));
							saveScenes(dd);
						}
					}
					super.focusLost(e);
				}
			});
			
			
			sceneCheckBoxes.add(sceneCheckBox);
			sceneSpinners.add(valueSpinner);
		}	
	}
	
	/**
	 * Sends the device's full JSON to the part node under the key "A" plus its bus address, e.g.
	 * "A12" for address 12.
	 */
	private void saveScenes(DaliDevice dd) {
		// Send new scene values
		getFoxService().sendUpdateProperty("A"+dd.getAddress(), dd.toJson(), getPartNode().getId());		
	}
	
	@Override
	public void setElementsEnabled(boolean enabled) {
		// Enabling brings back only the check boxes; a field becomes editable again through its
		// check box or through check(), which keeps the fields of unset or mixed scenes disabled.
		if(!enabled) {
			for(int i=0;i<sceneCheckBoxes.size();i++) {
				sceneCheckBoxes.get(i).setEnabled(false);
				sceneSpinners.get(i).getText().setEnabled(false);						
			}
		} else {
			for(Button sceneCheckBox: sceneCheckBoxes) {
				sceneCheckBox.setEnabled(true);
			}
		}
	}
	
	/**
	 * Compares each scene of firstDd with the same scene on every selected device. Equal values
	 * give an ungrayed row: unchecked with a disabled field for 0xff, otherwise checked with the
	 * level shown in percent. Any difference, e.g. 0xff on one device and 127 on another, gives a
	 * checked, grayed row with "<undefined>" text and a disabled field. Every selected entry is
	 * cast to DaliDevice.
	 */
	public void check(DaliDevice firstDd) {
		int index = 0;
		for(DoubleTextField sceneSpinner : sceneSpinners) {
			int value = firstDd.getSceneValue(index);
			boolean allSameValue = true;
			for(Object cs : getTreeData().getCurrentSelected()) {
				DaliDevice dd = (DaliDevice)cs;
				if(value != dd.getSceneValue(index)) {
					allSameValue = false;
					break;
				}
			}
			if(allSameValue) {
				sceneCheckBoxes.get(index).setGrayed(false);
				if(value == 0xff) {
					sceneCheckBoxes.get(index).setSelection(false);
					
					sceneSpinner.getText().setEnabled(false);
				} else {
					sceneCheckBoxes.get(index).setSelection(true);
					
					sceneSpinner.setValue(DaliDevice.getPercent(value));
					
					sceneSpinner.getText().setEnabled(true);
				}
			} else {
				sceneCheckBoxes.get(index).setSelection(true);
				sceneCheckBoxes.get(index).setGrayed(true);
				
				sceneSpinner.setStringUndefined();
				
				sceneSpinner.getText().setEnabled(false);
			}
			index++;
		}
	}

}
