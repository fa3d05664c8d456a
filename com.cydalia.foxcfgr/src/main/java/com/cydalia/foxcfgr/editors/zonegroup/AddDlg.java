/*
 * Lets the user pick one of four kinds of entry with radio buttons, then fill in a new instance of
 * that kind in an edit panel on the right. Each radio selection creates a blank object and passes
 * it to changeEditCompoiste. That method disposes the panel's old widgets, resets the object's id
 * and name, builds labelled fields bound to the object through modify listeners, and stores it in
 * createdObject. getObject hands out whichever object was built last. The dialog reads the
 * UserGroups collection only to propose a free user group id and never adds the new object to it.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class AddDlg extends MyDialog{

	/**
	 * Consulted only by getNextFreeUserId to avoid proposing an id that an existing user group
	 * already has.
	 */
	private UserGroups userGroups;
	/**
	 * The object bound to the fields on screen; it is replaced on every kind change, so values
	 * typed for the previous kind are dropped.
	 */
	private Object createdObject;
	/**
	 * Right-hand panel whose children are disposed and rebuilt each time the selected kind
	 * changes.
	 */
	private Group editGroup;
	
	public AddDlg(Shell parentShell, UserGroups userGroups) {
		super(parentShell, Loc.get("add"), "cmd_Add", new Point(500, 400));
		this.userGroups = userGroups;
	}

	/**
	 * Builds a two-column container: the radio buttons sit at the top left, and editGroup takes
	 * the remaining space, growing in both directions.
	 */
	protected Control createDialogArea(Composite parent) {
	    parent.setLayout(new GridLayout(1, false));
	    
	    Composite container = new Composite(parent, SWT.NONE);
	    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    container.setLayout(new GridLayout(2, false));
	    
	    Composite radioButtonsComposite = new Composite(container, SWT.NONE);
	    radioButtonsComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	    radioButtonsComposite.setLayout(UIUtils.getCustomGridLayout(1, false));

	    Button userGroupRadio = new Button(radioButtonsComposite, SWT.RADIO);
	    userGroupRadio.setText(Loc.get("user_group"));
	    userGroupRadio.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	    // Selecting this radio swaps the panel to a fresh UserGroup, so anything typed for another
	    // kind is discarded.
	    userGroupRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				UserGroup createdObject = new UserGroup();
				changeEditCompoiste(createdObject);
				super.widgetSelected(e);
			}
		});
	    // setSelection does not fire the selection listener, which is why the initial UserGroup
	    // panel is built explicitly after editGroup exists.
	    userGroupRadio.setSelection(true);
	    
	    Button customSwitchRadio = new Button(radioButtonsComposite, SWT.RADIO);
	    customSwitchRadio.setText(Loc.get("custom_switch"));
	    customSwitchRadio.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	    customSwitchRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CustomSwitch createdObject = new CustomSwitch();
				changeEditCompoiste(createdObject);
				super.widgetSelected(e);
			}
		});
	    
	    
	    Button devSwitchRadio = new Button(radioButtonsComposite, SWT.RADIO);
	    devSwitchRadio.setText(Loc.get("device_on_off_switch"));
	    devSwitchRadio.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	    devSwitchRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DeviceSwitch createdObject = new DeviceSwitch();
				changeEditCompoiste(createdObject);
				super.widgetSelected(e);
			}
		});
	    
	    
	    Button devSettingsRadio = new Button(radioButtonsComposite, SWT.RADIO);
	    // The caption joins two localized strings, with the second in parentheses after the first.
	    devSettingsRadio.setText(Loc.get("device_settings")+" ("+Loc.get("triggers_after_on")+")");
	    devSettingsRadio.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	    devSettingsRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DeviceSetting createdObject = new DeviceSetting();
				changeEditCompoiste(createdObject);
				super.widgetSelected(e);
			}
		});
	    
	    editGroup = new Group(container, SWT.NONE);
	    editGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    editGroup.setLayout(new GridLayout(2, false));
	    // This call must come after editGroup is created, because changeEditCompoiste adds its
	    // widgets to that group.
	    changeEditCompoiste(new UserGroup());
		return container;
	}

	/**
	 * Accepts one of the four kinds; the caller only has to supply a new instance, because the id
	 * and name are overwritten here. An object of any other type just clears the panel and leaves
	 * createdObject as it was.
	 */
	private void changeEditCompoiste(Object object) {
		removeAllChildren();
		
		if (object instanceof UserGroup) {
			final UserGroup userGroup = (UserGroup)object;
			// Proposes the lowest positive id not yet used by a user group; for example, existing
			// ids 1, 2 and 4 give 3.
			userGroup.setId(getNextFreeUserId());
		    userGroup.setName("");
			
			editGroup.setText(Loc.get("user_group"));
		    
			Label idLabel = new Label(editGroup, SWT.NONE);
		    idLabel.setText(Loc.get("id")+" : ");
		    idLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		    
		    final Spinner idSpinner = new Spinner(editGroup, SWT.BORDER);
		    idSpinner.setSelection(userGroup.getId());
		    // The user group id range is 0–100. The listener is attached after the initial value
		    // is set, so only later edits copy the spinner value back into the object.
		    idSpinner.setMinimum(0);
		    idSpinner.setMaximum(100);
		    idSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		    idSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					userGroup.setId(idSpinner.getSelection());
				}
			});
		    
		    Label nameLabel = new Label(editGroup, SWT.NONE);
		    nameLabel.setText(Loc.get("name")+" : ");
		    nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		    
		    final Text nameText = new Text(editGroup, SWT.BORDER);
		    nameText.setText(userGroup.getName());
		    nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		    nameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					userGroup.setName(nameText.getText());
				}
			});
		    // Focus starts on the name field, so the user can type a name immediately.
		    nameText.setFocus();
		    
		    createdObject = userGroup;

		} else if (object instanceof CustomSwitch) {
			final CustomSwitch customSwitch = (CustomSwitch)object;
			// Unlike user groups, the other kinds start at id 0 with no uniqueness check, and
			// their spinners allow up to 1,000,000.
			customSwitch.setId(0);
			customSwitch.setName("");

			// These captions are fixed English strings rather than Loc lookups.
			editGroup.setText("Custom switch");

			Label idLabel = new Label(editGroup, SWT.NONE);
			idLabel.setText("Id : ");
			idLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			final Spinner idSpinner = new Spinner(editGroup, SWT.BORDER);
			idSpinner.setSelection(customSwitch.getId());
			idSpinner.setMinimum(0);
			idSpinner.setMaximum(1000000);
			idSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,false));
			idSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					customSwitch.setId(idSpinner.getSelection());
				}
			});

			Label nameLabel = new Label(editGroup, SWT.NONE);
			nameLabel.setText("Name : ");
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,false));

			final Text nameText = new Text(editGroup, SWT.BORDER);
			nameText.setText(customSwitch.getName());
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			nameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					customSwitch.setName(nameText.getText());
				}
			});
			nameText.setFocus();
			
			 createdObject = customSwitch;
		} else if (object instanceof DeviceSwitch) {
			final DeviceSwitch deviceSwitch = (DeviceSwitch)object;
			deviceSwitch.setId(0);
			deviceSwitch.setName("");

			editGroup.setText("Device switch");

			Label idLabel = new Label(editGroup, SWT.NONE);
			idLabel.setText("Id : ");
			idLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			final Spinner idSpinner = new Spinner(editGroup, SWT.BORDER);
			idSpinner.setSelection(deviceSwitch.getId());
			idSpinner.setMinimum(0);
			idSpinner.setMaximum(1000000);
			idSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,false));
			idSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					deviceSwitch.setId(idSpinner.getSelection());
				}
			});

			Label nameLabel = new Label(editGroup, SWT.NONE);
			nameLabel.setText("Name : ");
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,false));

			final Text nameText = new Text(editGroup, SWT.BORDER);
			nameText.setText(deviceSwitch.getName());
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			nameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					deviceSwitch.setName(nameText.getText());
				}
			});
			nameText.setFocus();
			 createdObject = deviceSwitch;
		} else if (object instanceof DeviceSetting) {
			final DeviceSetting devSettings = (DeviceSetting)object;
			devSettings.setId(0);
			devSettings.setName("");

			editGroup.setText("Device settings (triggers after on)");

			Label idLabel = new Label(editGroup, SWT.NONE);
			idLabel.setText("Id : ");
			idLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			final Spinner idSpinner = new Spinner(editGroup, SWT.BORDER);
			idSpinner.setSelection(devSettings.getId());
			idSpinner.setMinimum(0);
			idSpinner.setMaximum(1000000);
			idSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,false));
			idSpinner.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					devSettings.setId(idSpinner.getSelection());
				}
			});

			Label nameLabel = new Label(editGroup, SWT.NONE);
			nameLabel.setText("Name : ");
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,false));

			final Text nameText = new Text(editGroup, SWT.BORDER);
			nameText.setText(devSettings.getName());
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			nameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					devSettings.setName(nameText.getText());
				}
			});
			nameText.setFocus();
			
			Label delayLabel = new Label(editGroup, SWT.NONE);
			delayLabel.setText("Delay (ms) : ");
			delayLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,false));

			final Text delayText = new Text(editGroup, SWT.BORDER);
			// The field starts with whatever delay the new DeviceSetting already holds.
			delayText.setText(String.valueOf(devSettings.getDelay()));
			delayText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			delayText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// falls back to 1000 ms when the input is not a number
					long delay = 1000l;
					try{
						delay = Long.valueOf(delayText.getText());
					} catch(NumberFormatException exc){
					}
					// For example, "250" sets 250 and "-5" sets -5, while an empty field throws
					// NumberFormatException and so sets 1000 as well.
					devSettings.setDelay(delay);
				}
			});
			
			 createdObject = devSettings;
		}
		
		// Re-lays out the group so that the newly created children are sized and shown inside the
		// already visible panel.
		editGroup.layout();
	}

	/**
	 * Tries 1, 2, 3, … and rescans every user group for each candidate until none matches. It
	 * never returns 0, and it returns 1 when the list is empty.
	 */
	private int getNextFreeUserId(){
		int nextFreeId = 0;
		boolean idAlreadyExist = true;
		while(idAlreadyExist){
			idAlreadyExist = false;
			nextFreeId++;
			for(UserGroup ug : userGroups.getUserGroups()){
				if(ug.getId() == nextFreeId){
					idAlreadyExist = true;
					break;
				}
				
			}
		}
		
		
		return nextFreeId;
	}
	
	/**
	 * getChildren returns an array, so disposing controls during the loop does not disturb the
	 * iteration.
	 */
	private void removeAllChildren() {
		for (Control c : editGroup.getChildren()) {
			c.dispose();
		}
	}

	/**
	 * Returns null before createDialogArea has run; after that, it returns the object bound to the
	 * fields at the moment of the call.
	 */
	public Object getObject() {
		return createdObject;
	}

}
