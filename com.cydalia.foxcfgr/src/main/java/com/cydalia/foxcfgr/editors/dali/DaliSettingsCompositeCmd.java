/*
 * Builds the command panel of the DALI editor: one button per fixed DALI command, a direct arc
 * power slider, and a scene spinner with a send button. Every action walks the tree's current
 * selection and makes one sendCmd call per selected entry. Each call goes to the part node's id
 * with a command name, a value string and a map saying whether the target is a device, a group or
 * the broadcast. create must run before setElementsEnabled, because the widget fields are only set
 * there.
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
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;

public class DaliSettingsCompositeCmd extends AbstractDaliSettingsComposite {

	/**
	 * Filled in label order by create; setElementsEnabled toggles each button in it.
	 */
	private List<Button> daliCmdButtons;
	
	private Scale dapScale;
	private Label dapScaleValueLabel;
	
	private Spinner goToSceneSpinner;
	private Button goToSceneSendButton;
	
	public DaliSettingsCompositeCmd(Composite parent, int style, DaliTreeData treeData, FoxService foxService, FoxNode partNode) {
		super(parent, style, treeData, foxService, partNode);
	}

	@Override
	protected void create() {
		setLayout(new GridLayout(1, true));

		final Group daliCmdGroup = new Group(this, SWT.NONE);
		daliCmdGroup.setText(Loc.get("dali_commands")+" : ");
		daliCmdGroup.setLayout(new GridLayout(2, true));
		daliCmdGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// The position of each label is the value sent for it: Off sends "0", step up sends "3"
		// and on and step up sends "8", so reordering this array changes which command each button
		// triggers.
		String[] daliCmds = new String[] {
				Loc.get("dali_off"),
				Loc.get("dali_up"),
				Loc.get("dali_down"),
				Loc.get("dali_step_up"),
				Loc.get("dali_step_down"),
				Loc.get("dali_recall_max_level"),
				Loc.get("dali_recall_min_level"),
				Loc.get("dali_step_down_and_off"),
				Loc.get("dali_on_and_step_up")
				};

		daliCmdButtons = new LinkedList<Button>();
		for(int i=0;i<daliCmds.length;i++) {
			final int index = i;
			final Button daliCmdButton = new Button(daliCmdGroup, SWT.PUSH);
			daliCmdButton.setText(daliCmds[i]);
			// Off spans both columns of the two-column group, so the other eight buttons sit
			// beneath it in four rows of two.
			if(index == 0) {
				// Off	
				GridData offGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
				offGridData.horizontalSpan = 2;
				daliCmdButton.setLayoutData(offGridData);
			} else {
				daliCmdButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));				
			}
			daliCmdButton.addSelectionListener(new SelectionAdapter()  {
				public void widgetSelected(SelectionEvent e) {
					// Each selected entry gets its own command; with nothing selected, no command
					// is sent.
					for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
						Map<String, String> subValues = new HashMap<String, String>();
						int flag = -1;
						int addr = -1;
						// Device entries are cast to DaliDevice and sent with flag 0 and their bus
						// address; for example, a device at address 5 gives flag "0" and addr "5".
						if(getTreeData().getCurrentSelected()[i].isDaliDevice()) {
							DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
							flag = 0;
							addr = dd.getAddress();
						} else if(getTreeData().getCurrentSelected()[i].getType() == DaliObject.TYPE_GROUP) {
							DaliGroupObject dgo = (DaliGroupObject)getTreeData().getCurrentSelected()[i];
							flag = 1;
							addr = dgo.getGroupAddr();
						} else if(getTreeData().getCurrentSelected()[i].getType() == DaliObject.TYPE_BROADCAST) {
							flag = 2; // Broadcast
						}
						// Entries that match none of the branches, such as folders, keep both
						// values at -1, so the command still goes out with an empty map.
						if(flag >= 0) {
							subValues.put("flag", ""+flag);
						}
						if(addr >= 0) {
							subValues.put("addr", ""+addr);
						}
						getFoxService().sendCmd(new String[]{getPartNode().getId()}, "cmd", ""+index, subValues);
					}
					super.widgetSelected(e);
				}
			});
			
			daliCmdButtons.add(daliCmdButton);
		}

		final Group directArcPowerGroup = new Group(this, SWT.NONE);
		directArcPowerGroup.setText(Loc.get("direct_arc_power")+" : ");
		directArcPowerGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		directArcPowerGroup.setLayout(new GridLayout(1, false));

		// The slider covers 0 to 254, and its position is sent as the arc power value unchanged.
		dapScale = new Scale(directArcPowerGroup, SWT.HORIZONTAL);
		dapScale.setMinimum(0);
		dapScale.setMaximum(254);
		dapScale.setSelection(0);
		dapScale.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		dapScaleValueLabel = new Label(directArcPowerGroup, SWT.NONE);
		dapScaleValueLabel.setText(dapScale.getSelection()+"");
		dapScaleValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// Only refreshes the numeric label while the slider moves; nothing is sent here.
		dapScale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dapScaleValueLabel.setText(dapScale.getSelection()+"");
			}
		});

		// The arc power is sent once the slider is released
		dapScale.addMouseListener(new MouseAdapter() {
			// Sends "dap" with the slider position for each selected entry, using the same flag
			// and addr rules as the command buttons. Slider changes that end without a mouse
			// release only update the label.
			public void mouseUp(MouseEvent e) {
				for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
					Map<String, String> subValues = new HashMap<String, String>();
					int flag = -1;
					int addr = -1;
					if(getTreeData().getCurrentSelected()[i].isDaliDevice()) {
						DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
						flag = 0;
						addr = dd.getAddress();
					} else if(getTreeData().getCurrentSelected()[i].getType() == DaliObject.TYPE_GROUP) {
						DaliGroupObject dgo = (DaliGroupObject)getTreeData().getCurrentSelected()[i];
						flag = 1;
						addr = dgo.getGroupAddr();
					} else if(getTreeData().getCurrentSelected()[i].getType() == DaliObject.TYPE_BROADCAST) {
						flag = 2; // Broadcast
					}
					if(flag >= 0) {
						subValues.put("flag", ""+flag);
					}
					if(addr >= 0) {
						subValues.put("addr", ""+addr);
					}
					getFoxService().sendCmd(new String[]{getPartNode().getId()}, "dap", ""+dapScale.getSelection(), subValues);
				}
				super.mouseUp(e);
			}
		});

		final Group readValuesFromBallastGroup = new Group(this, SWT.NONE);
		readValuesFromBallastGroup.setText(Loc.get("go_to_scene"));
		readValuesFromBallastGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		readValuesFromBallastGroup.setLayout(new GridLayout(2, false));
				
		// Scene numbers are limited to 0 to 15; the selection is set before the bounds, but 0 lies
		// inside them.
		goToSceneSpinner = new Spinner(readValuesFromBallastGroup, SWT.BORDER);
		goToSceneSpinner.setSelection(0);
		goToSceneSpinner.setMinimum(0);
		goToSceneSpinner.setMaximum(15);
		goToSceneSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Enter and focus loss only re-apply the spinner's current selection and send nothing;
		// only the Send button sends a scene.
		goToSceneSpinner.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR) {
					goToSceneSpinner.setSelection(goToSceneSpinner.getSelection());
				}
				super.keyPressed(e);
			};
		});
		goToSceneSpinner.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				goToSceneSpinner.setSelection(goToSceneSpinner.getSelection());
			}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		goToSceneSendButton = new Button(readValuesFromBallastGroup, SWT.PUSH);
		goToSceneSendButton.setText(Loc.get("send"));
		goToSceneSendButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		// Sends "scene" with the spinner value for each selected entry; for example, scene 4 sent
		// to a group at address 2 gives value "4", flag "1" and addr "2".
		goToSceneSendButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for(int i=0;i<getTreeData().getCurrentSelected().length;i++) {
					Map<String, String> subValues = new HashMap<String, String>();
					int flag = -1;
					int addr = -1;
					if(getTreeData().getCurrentSelected()[i].isDaliDevice()) {
						DaliDevice dd = (DaliDevice)getTreeData().getCurrentSelected()[i];
						flag = 0;
						addr = dd.getAddress();
					} else if(getTreeData().getCurrentSelected()[i].getType() == DaliObject.TYPE_GROUP) {
						DaliGroupObject dgo = (DaliGroupObject)getTreeData().getCurrentSelected()[i];
						flag = 1;
						addr = dgo.getGroupAddr();
					} else if(getTreeData().getCurrentSelected()[i].getType() == DaliObject.TYPE_BROADCAST) {
						flag = 2; // Broadcast
					}
					if(flag >= 0) {
						subValues.put("flag", ""+flag);
					}
					if(addr >= 0) {
						subValues.put("addr", ""+addr);
					}
					getFoxService().sendCmd(new String[]{getPartNode().getId()}, "scene", ""+goToSceneSpinner.getSelection(), subValues);
				}
				super.widgetSelected(e);
			}
		});

	}	
	
	@Override
	public void setElementsEnabled(boolean enabled) {
		// Enables or disables every widget that triggers an action, plus the value label, in one
		// call.
		for(Button button:daliCmdButtons) {
			button.setEnabled(enabled);
		}
		
		dapScale.setEnabled(enabled);
		dapScaleValueLabel.setEnabled(enabled);
		
		goToSceneSendButton.setEnabled(enabled);
		goToSceneSpinner.setEnabled(enabled);
	}

}
