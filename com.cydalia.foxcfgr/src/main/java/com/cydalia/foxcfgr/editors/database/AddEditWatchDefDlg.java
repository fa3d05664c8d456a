/*
 * Dialog for adding or editing a watch definition with a name, lower and upper limits, and a
 * maximum interval in seconds. Every field listener writes straight into watchDef and then reruns
 * checkOKButtonEnabled. That check enables OK only when the name is non-empty and not in the list
 * of existing names, the upper limit is above the lower one, and the interval is above zero.
 * Otherwise a red label shows the reason. Add mode fills a fresh object that callers read with
 * getDBWatchDef. Edit mode changes the caller's object in place, keeps a snapshot, and restores it
 * in close when the dialog is cancelled.
 */
package com.cydalia.foxcfgr.editors.database;

import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.dialogs.TimeDlg;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.MyDoubleSpinner;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddEditWatchDefDlg extends MyDialog
{
	/**
	 * Listeners write every change straight into this object. In edit mode that is the caller's
	 * object; its original values are put back if the dialog is cancelled.
	 */
	private DBWatchDef watchDef;
	/**
	 * Stays null in add mode; close relies on that to restore values only in edit mode.
	 */
	private DBWatchDef originalValues;
	private List<String> alreadyExistNames;
	private Label errorLabel;
	public AddEditWatchDefDlg(Shell parentShell, List<String> alreadyExistNames)
	{
		super(parentShell, Loc.get("add_watch_definition"), "cmd_Add",new Point(300,300));
		this.watchDef = new DBWatchDef();
		this.alreadyExistNames = alreadyExistNames;
	}

	public AddEditWatchDefDlg(Shell parentShell, DBWatchDef watchDef, List<String> alreadyExistNames)
	{
		super(parentShell, Loc.get("edit_watch_definition"), "Edit",new Point(300,300));
		this.watchDef = watchDef;
		this.originalValues = new DBWatchDef();
		copyValues(watchDef, originalValues);
		// Removes the edited name from the caller's own list, so keeping the unchanged name is not
		// flagged as a duplicate; the caller sees its list changed.
		alreadyExistNames.remove(watchDef.getName());
		this.alreadyExistNames = alreadyExistNames;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite)super.createDialogArea(parent);
		container.setLayout(new GridLayout(3, false));
		
		// name field
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name")+" : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Text nameText = new Text(container, SWT.BORDER);
		// The text is set before the listener is added, so no validation runs while the OK button
		// does not exist yet. A null name shows as empty.
		nameText.setText((watchDef.getName()==null)?"":watchDef.getName());
		nameText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				watchDef.setName(nameText.getText());
				checkOKButtonEnabled();
			}
		});
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		// lower limit field
		Label lowerLimitLabel = new Label(container, SWT.NONE);
		lowerLimitLabel.setText(Loc.get("lower_limit")+" : ");
		lowerLimitLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final MyDoubleSpinner lowerLimitSpinner = new MyDoubleSpinner(container, SWT.BORDER);
		// The value is set before the listener is added for the same reason as the name field.
		lowerLimitSpinner.setValue(watchDef.getLowerLimit());
		lowerLimitSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		lowerLimitSpinner.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				watchDef.setLowerLimit(lowerLimitSpinner.getValue());
				checkOKButtonEnabled();
			}
		});
		
		// upper limit field
		Label upperLimitSLabel = new Label(container, SWT.NONE);
		upperLimitSLabel.setText(Loc.get("upper_limit")+" : ");
		upperLimitSLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final MyDoubleSpinner upperLimitSpinner = new MyDoubleSpinner(container, SWT.BORDER);
		upperLimitSpinner.setValue(watchDef.getUpperLimit());
		upperLimitSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		upperLimitSpinner.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				watchDef.setUpperLimit(upperLimitSpinner.getValue());
				checkOKButtonEnabled();
			}
		});
		
		// max interval label
		Label maxIntervalLabel = new Label(container, SWT.NONE);
		maxIntervalLabel.setText(Loc.get("max_interval")+" : ");
		maxIntervalLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		// max interval field
		final Text maxIntervalTextField = new Text(container, SWT.BORDER | SWT.READ_ONLY );
		maxIntervalTextField.setText(FoxUtils.getDurationAsTextFromSecond(watchDef.getMaxIntervalSec()));
		maxIntervalTextField.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		final Button setMaxIntervalSetTimeButton = new Button(container, SWT.NONE);
		setMaxIntervalSetTimeButton.setText("...");
		setMaxIntervalSetTimeButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		setMaxIntervalSetTimeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				TimeDlg dlg = new TimeDlg(setMaxIntervalSetTimeButton.getShell(), watchDef.getMaxIntervalSec(), false);
				// Only OK in the time dialog changes the interval; cancelling it leaves the value
				// and the text as they were.
				if (dlg.open()==Window.OK)
				{
					watchDef.setMaxIntervalSec(dlg.getTime());
					maxIntervalTextField.setText(FoxUtils.getDurationAsTextFromSecond(watchDef.getMaxIntervalSec()));
					checkOKButtonEnabled();
				}
				super.widgetSelected(e);
			}
		});
		
		// Spans all three columns under the fields and shows the first failing check.
		errorLabel = new Label(container, SWT.NONE);
		errorLabel.setForeground(ColorConstants.red);
		errorLabel.setText("");
		errorLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, true, 3, 1));
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		
		// Runs after the superclass has created the buttons, because the check calls getButton for
		// OK.
		checkOKButtonEnabled();
	}
	
	private void checkOKButtonEnabled()
	{
		// An empty or null name leaves OK disabled without setting an error message.
		boolean okButtonEnabled = false;
		
		if (watchDef!=null && watchDef.getName()!=null && watchDef.getName().length()>0)
		{
			boolean nameAlreadyAvailable=false;
			if (alreadyExistNames!=null)
			{
				// A case-sensitive exact match; "Temp" and "temp" count as different names.
				for (String name : alreadyExistNames)
				{
					if (name.equals(watchDef.getName()))
					{
						nameAlreadyAvailable = true;
						break;
					}
				}
			}
			
			if (!nameAlreadyAvailable)
			{
				// The comparison is strict, so equal limits such as 5.0 and 5.0 are rejected.
				if (watchDef.getUpperLimit()>watchDef.getLowerLimit())
				{
					// An interval of 0 seconds is rejected.
					if (watchDef.getMaxIntervalSec()>0)
					{
						errorLabel.setText("");
						okButtonEnabled = true;
					}
					else
						errorLabel.setText(Loc.get("max_interval_error"));
				}
				else
					errorLabel.setText(Loc.get("lower_upper_limit_error"));
			}
			else
				errorLabel.setText(Loc.get("name_already_exists"));
		}
		getButton(Window.OK).setEnabled(okButtonEnabled);
	}
	
	public DBWatchDef getDBWatchDef()
	{
		return watchDef;
	}

	@Override
	public boolean close()
	{
		// The listeners have already written into the caller's object, so on cancel the snapshot
		// is copied back into that same object.
		if (originalValues!=null && getReturnCode()==Window.CANCEL)
			copyValues(originalValues, watchDef);
		return super.close();
	}

	/**
	 * Copies the four edited fields; it is used both to take the snapshot and to restore it.
	 */
	private static void copyValues(DBWatchDef from, DBWatchDef to)
	{
		to.setName(from.getName());
		to.setLowerLimit(from.getLowerLimit());
		to.setUpperLimit(from.getUpperLimit());
		to.setMaxIntervalSec(from.getMaxIntervalSec());
	}
}
