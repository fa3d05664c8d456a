/*
 * An SWT panel for viewing and editing DALI device settings of whatever is selected in the tree
 * data: type, fade rate, fade time, and the max, min, power-on and system-failure levels. create()
 * lays out label/editor rows and registers each editor in one of two maps under a short key.
 * check() fills the editors from the selection and shows "<undefined>" where isSameValueSetOnAll
 * reports differing or unset values. The editors' listeners write the value to every selected
 * DaliDevice and send each one through saveSetting. Call cleanSettingsComposite between two
 * check() calls, because check() appends a fresh "<undefined>" combo item each time values differ.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.DoubleTextField;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DaliSettingsCompositeSettings extends AbstractDaliSettingsComposite
{
	/**
	 * Compared with KeyEvent.keyCode in the level fields; 13 is the carriage-return code, so only
	 * that key commits a typed level.
	 */
	private final static int KEY_CODE_ENTER = 13;
	
	/**
	 * Combos mapped to "type", "fr" or "ft"; check() and setElementsEnabled branch on these keys,
	 * and HashMap iteration order does not matter because each key is handled on its own.
	 */
	private Map<Control, String> settingsWidgets;
	/**
	 * Level fields mapped to "max", "min", "pol" or "sfl"; they are kept apart from the combos
	 * because the code reaches their widget through getText().
	 */
	private Map<DoubleTextField, String> settingsDTextFields;
	
	/**
	 * All arguments go to the parent class; both maps stay null until create() has run.
	 */
	public DaliSettingsCompositeSettings(Composite parent, int style, DaliTreeData treeData, FoxService foxService, FoxNode partNode)
	{
		super(parent, style, treeData, foxService, partNode);
	}

	@Override
	protected void create()
	{		
		// Two columns so that each setting is a row with its label on the left and its editor on
		// the right.
		setLayout(new GridLayout(2, false));
		
		settingsWidgets 		= new HashMap<Control, String>();
		settingsDTextFields 	= new HashMap<DoubleTextField, String>();
		
		final Label typeLabel = new Label(this, SWT.NONE);
		typeLabel.setText(Loc.get("type") + " : ");
		typeLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		// The type combo stays disabled for good, since setElementsEnabled skips the "type" key;
		// check() only selects an item in it.
		final Combo typeCombo = new Combo(this, SWT.NONE);
		typeCombo.setItems(DaliDevice.deviceTypes);
		typeCombo.setEnabled(false);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));	
		
		settingsWidgets.put(typeCombo, "type");

		final Label fadeRateLabel = new Label(this, SWT.NONE);
		fadeRateLabel.setText(Loc.get("fade_rate") + " : ");
		fadeRateLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

		final Combo fadeRateCombo = new Combo(this, SWT.NONE);
		// Item i stands for fade-rate value i + 1, as the listener and check() both apply that
		// offset; for example, the first item "357.80 steps/s" is stored as 1.
		fadeRateCombo.setItems(new String[] { 	getFRString(357, 80),
												getFRString(253, 0),
												getFRString(178, 90),
												getFRString(126, 50),
												getFRString(89, 45),
												getFRString(63, 25),
												getFRString(44, 72),
												getFRString(31, 62),
												getFRString(22, 36),
												getFRString(15, 81),
												getFRString(11, 18),
												getFRString(7, 91),
												getFRString(5, 59),
												getFRString(3, 95),
												getFRString(2, 80)});
		
		// Every editor starts disabled until setElementsEnabled(true) is called.
		fadeRateCombo.setEnabled(false);
		fadeRateCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		settingsWidgets.put(fadeRateCombo, "fr");
		
		fadeRateCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{							
				// Skips the placeholder that check() appends for mixed selections; without this
				// check, picking it would store its index + 1 (16) on every device.
				if (!fadeRateCombo.getText().equals("<undefined>"))
				{
					// Every selected DaliDevice gets the same value and its own saveSetting call;
					// other tree objects in the selection are skipped.
					for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
					{
						if (getTreeData().getCurrentSelected() != null && getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
						{
							DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
							dd.setFadeRate(fadeRateCombo.getSelectionIndex() + 1);
							saveSetting(dd);							
						}
					}
				}
				super.widgetSelected(e);
			}
		});		
		
		final Label fadeTimeLabel = new Label(this, SWT.NONE);
		fadeTimeLabel.setText(Loc.get("fade_time") + " : ");
		fadeTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

		final Combo fadeTimeCombo = new Combo(this, SWT.NONE);
		// Unlike fade rate, the selection index is stored unchanged, so "none" is 0 and "1.00 s"
		// is 2.
		fadeTimeCombo.setItems(new String[] {	"none",
												"0.71 s",
												"1.00 s",
												"1.41 s",
												"2.00 s",
												"2.83 s",
												"4.00 s",
												"5.66 s",
												"8.00 s",
												"11.31 s",
												"16.00 s",
												"22.63 s",
												"32.00 s",
												"45.26 s",
												"64.00 s",
												"90.51 s"});
		
		fadeTimeCombo.setEnabled(false);
		fadeTimeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		settingsWidgets.put(fadeTimeCombo, "ft");
		
		fadeTimeCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{				
				if (!fadeTimeCombo.getText().equals("<undefined>"))
				{
					for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
					{
						if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
						{
							DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
							dd.setFadeTime(fadeTimeCombo.getSelectionIndex());		
							saveSetting(dd);							
						}
					}
				}						
				super.widgetSelected(e);
			}
		});			
		
		
		final Label maxLevelLabel = new Label(this, SWT.NONE);
		maxLevelLabel.setText(Loc.get("max_level") + " : ");
		maxLevelLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		// Levels are edited as percentages from 0 to 100 with two digits; they are converted with
		// DaliDevice.getDALIValue before storing, and check() converts them back with getPercent.
		final DoubleTextField maxLevelTextField = new DoubleTextField(this, SWT.BORDER);
		maxLevelTextField.getText().setEnabled(false);
		maxLevelTextField.setValue(0.0);
		maxLevelTextField.setDigits(2);
		maxLevelTextField.setMax(100.0);
		maxLevelTextField.setMin(0.0);
		maxLevelTextField.getText().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		settingsDTextFields.put(maxLevelTextField, "max");
				
		maxLevelTextField.getText().addKeyListener(new KeyListener()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				// nothing
			}
			
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Enter and focus loss run the same commit, so either one saves the typed value.
				if (e.keyCode == KEY_CODE_ENTER)
				{
					// Commits only when checkDoubleTextCorrect() accepts the text and the text is
					// not the "<undefined>" placeholder that check() writes for mixed values.
					if (maxLevelTextField.checkDoubleTextCorrect() && !maxLevelTextField.getText().getText().equals("<undefined>"))
					{
						for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
						{
							if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
							{
								DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
								dd.setMaxLevel(DaliDevice.getDALIValue(maxLevelTextField.getValue()));
								saveSetting(dd);								
							}						
						}
					}					
				}
			}
		});
		
		maxLevelTextField.getText().addFocusListener(new FocusListener()
		{			
			@Override
			public void focusLost(FocusEvent e)
			{
				// Same commit as on Enter, so a value typed and then left by tabbing or clicking
				// away is saved too.
				if (maxLevelTextField.checkDoubleTextCorrect() && !maxLevelTextField.getText().getText().equals("<undefined>"))
				{
					for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
					{
						if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
						{
							DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
							dd.setMaxLevel(DaliDevice.getDALIValue(maxLevelTextField.getValue()));
							saveSetting(dd);							
						}						
					}					
				}				
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				// nothing
			}
		});	
				
		// Min level row; it follows the same commit pattern as max level and is stored through
		// setMinLevel under the key "min".
		final Label minLevelLabel = new Label(this, SWT.NONE);
		minLevelLabel.setText(Loc.get("min_level") + " : ");
		minLevelLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		final DoubleTextField minLevelTextField = new DoubleTextField(this, SWT.BORDER);
		minLevelTextField.getText().setEnabled(false);
		minLevelTextField.setValue(0.0);
		minLevelTextField.setDigits(2);
		minLevelTextField.setMax(100.0);
		minLevelTextField.setMin(0.0);
		minLevelTextField.getText().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		settingsDTextFields.put(minLevelTextField, "min");
		
		minLevelTextField.getText().addKeyListener(new KeyListener()
		{					
			@Override
			public void keyReleased(KeyEvent e)
			{
				// nothing
			}
			
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == KEY_CODE_ENTER)
				{
					if (minLevelTextField.checkDoubleTextCorrect() && !minLevelTextField.getText().getText().equals("<undefined>"))
					{
						for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
						{
							if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
							{
								DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
								dd.setMinLevel(DaliDevice.getDALIValue(minLevelTextField.getValue()));
								saveSetting(dd);								
							}						
						}
					}				
				}
			}
		});
		
		minLevelTextField.getText().addFocusListener(new FocusListener()
		{			
			@Override
			public void focusLost(FocusEvent e)
			{
				if (minLevelTextField.checkDoubleTextCorrect() && !minLevelTextField.getText().getText().equals("<undefined>"))
				{
					for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
					{
						if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
						{
							DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
							dd.setMinLevel(DaliDevice.getDALIValue(minLevelTextField.getValue()));
							saveSetting(dd);							
						}						
					}					
				}				
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				// nothing
			}
		});		
				
		// Power-on level row, stored through setPowerOnLevel under the key "pol".
		final Label powerOnLevelLabel = new Label(this, SWT.NONE);
		powerOnLevelLabel.setText(Loc.get("power_on_level") + " : ");
		powerOnLevelLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		final DoubleTextField powerOnLevelTextField = new DoubleTextField(this, SWT.BORDER);
		powerOnLevelTextField.getText().setEnabled(false);
		powerOnLevelTextField.setValue(0.0);
		powerOnLevelTextField.setDigits(2);
		powerOnLevelTextField.setMax(100.0);
		powerOnLevelTextField.setMin(0.0);
		powerOnLevelTextField.getText().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		settingsDTextFields.put(powerOnLevelTextField, "pol");
		
		powerOnLevelTextField.getText().addKeyListener(new KeyListener()
		{					
			@Override
			public void keyReleased(KeyEvent e)
			{
				// nothing
			}
			
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == KEY_CODE_ENTER)
				{
					if (powerOnLevelTextField.checkDoubleTextCorrect() && !powerOnLevelTextField.getText().getText().equals("<undefined>"))
					{
						for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
						{
							if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
							{
								DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
								dd.setPowerOnLevel(DaliDevice.getDALIValue(powerOnLevelTextField.getValue()));
								saveSetting(dd);								
							}						
						}
					}				
				}	
			}
		});
		
		powerOnLevelTextField.getText().addFocusListener(new FocusListener()
		{			
			@Override
			public void focusLost(FocusEvent e)
			{
				if (powerOnLevelTextField.checkDoubleTextCorrect() && !powerOnLevelTextField.getText().getText().equals("<undefined>"))
				{
					for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
					{
						if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
						{
							DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
							dd.setPowerOnLevel(DaliDevice.getDALIValue(powerOnLevelTextField.getValue()));
							saveSetting(dd);							
						}						
					}					
				}				
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				// nothing
			}
		});
						
		// System-failure level row, stored through setSysFailLevel under the key "sfl".
		final Label systemFailureLevelLabel = new Label(this, SWT.NONE);
		systemFailureLevelLabel.setText(Loc.get("system_fail_level") + " : ");
		systemFailureLevelLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		
		final DoubleTextField systemFailureTextField = new DoubleTextField(this, SWT.BORDER);
		systemFailureTextField.getText().setEnabled(false);
		systemFailureTextField.setValue(0.0);
		systemFailureTextField.setDigits(2);
		systemFailureTextField.setMax(100.0);
		systemFailureTextField.setMin(0.0);
		systemFailureTextField.getText().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		settingsDTextFields.put(systemFailureTextField, "sfl");
		
		systemFailureTextField.getText().addKeyListener(new KeyListener()
		{					
			@Override
			public void keyReleased(KeyEvent e)
			{
				// nothing
			}
			
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == KEY_CODE_ENTER)
				{
					if (systemFailureTextField.checkDoubleTextCorrect() && !systemFailureTextField.getText().getText().equals("<undefined>"))
					{
						for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
						{
							if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
							{
								DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
								dd.setSysFailLevel(DaliDevice.getDALIValue(systemFailureTextField.getValue()));
								saveSetting(dd);								
							}						
						}
					}					
				}	
			}
		});
		
		systemFailureTextField.getText().addFocusListener(new FocusListener()
		{			
			@Override
			public void focusLost(FocusEvent e)
			{
				if (systemFailureTextField.checkDoubleTextCorrect() && !systemFailureTextField.getText().getText().equals("<undefined>"))
				{
					for (int i = 0; i < getTreeData().getCurrentSelected().length; i++)
					{
						if (getTreeData().getCurrentSelected()[i] instanceof DaliDevice)
						{
							DaliDevice dd = (DaliDevice) getTreeData().getCurrentSelected()[i];
							dd.setSysFailLevel(DaliDevice.getDALIValue(systemFailureTextField.getValue()));
							saveSetting(dd);							
						}						
					}					
				}				
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				// nothing
			}
		});	
	}
	
	/**
	 * Sends one property update per device: the name is "A" followed by the device address
	 * (address 5 gives "A5"), the value is the device's JSON, and the target is the part node's
	 * id.
	 */
	private void saveSetting(DaliDevice dd)
	{		
		getFoxService().sendUpdateProperty("A" + dd.getAddress(),
										   dd.toJson(), 
										   getPartNode().getId());					
	}
	
	/**
	 * Joins the two numbers as they are, with no padding: (357, 80) gives "357.80 steps/s" and
	 * (253, 0) gives "253.0 steps/s".
	 */
	private String getFRString(int front, int digits)
	{
		return front + "." + digits + " steps/s";
	}

	/**
	 * Turns on or off every editor except the type combo, which stays read-only whatever is
	 * passed.
	 */
	@Override
	public void setElementsEnabled(boolean enabled)
	{
		for (Control widget : settingsWidgets.keySet())
		{
			if (!settingsWidgets.get(widget).equals("type"))
			{
				widget.setEnabled(enabled);
			}
		}
		
		for (DoubleTextField dtf : settingsDTextFields.keySet())
		{
			dtf.getText().setEnabled(enabled);
		}		
	}

	/**
	 * Removes the "<undefined>" item that check() may have appended to the fade combos; the text
	 * fields need no cleanup because check() sets their value again.
	 */
	public void cleanSettingsComposite()
	{
		for (Control settingControl : settingsWidgets.keySet())
		{
			if (settingControl instanceof Combo)
			{
				Combo settingCombo = (Combo) settingControl;
				boolean exist = false;
				// Checks that the item exists first, because SWT's Combo.remove(String) throws
				// IllegalArgumentException when the string is not found.
				for (String item : settingCombo.getItems())
				{
					if (item.equals("<undefined>"))
					{
						exist = true;
						break;
					}
				}
				if (exist)
				{
					settingCombo.remove("<undefined>");
				}
			}
		}
	}
	
	/**
	 * Needs a non-empty selection whose first element is a DaliDevice, since the type lookup and
	 * isSameValueSetOnAll both read element 0. Displayed values come from firstDd, while the
	 * sameness test compares against that first element.
	 */
	public void check(DaliDevice firstDd)
	{						
		for (Control settingsWidget : settingsWidgets.keySet())
		{
			String key = settingsWidgets.get(settingsWidget);
			
			if (key.equals("type"))
			{
				Combo typeCombo = (Combo) settingsWidget;	
				
				// Maps the device type to a combo item: types 0 to 9 become items 1 to 10 (type 3
				// shows item 4), 254 becomes item 11, and anything else falls back to item 0.
				int index = getTreeData().getCurrentSelected()[0].getType();
				
				int select = 0;
				
				if (index >= 0 && index <= 9)
					select = index + 1;
				if (index == 254)
					select = 11;
				
				typeCombo.select(select);
			}
			else if (key.equals("fr"))
			{
				// Selector 5 is fade rate in isSameValueSetOnAll.
				boolean sameSetting = isSameValueSetOnAll(5);
				
				Combo frCombo = (Combo) settingsWidget;
				
				if (sameSetting)
				{
					// Undoes the +1 offset used when storing, so fade rate 1 selects the first
					// item.
					frCombo.select(firstDd.getFadeRate() - 1);		
				}
				else
				{
					// Appends the placeholder and selects it, which shows mixed values; the
					// selection listener ignores this item.
					frCombo.add("<undefined>");
					frCombo.select(frCombo.getItemCount() - 1);
				}					
			}
			else if (key.equals("ft"))
			{
				boolean sameSetting = isSameValueSetOnAll(6);
				
				Combo ftCombo = (Combo) settingsWidget;
				
				if (sameSetting)
				{
					// Fade time is stored as the item index, so it selects directly.
					ftCombo.select(firstDd.getFadeTime());
				}
				else
				{
					ftCombo.add("<undefined>");
					ftCombo.select(ftCombo.getItemCount() - 1);
				}	
			}
		}
		
		for (DoubleTextField dtf : settingsDTextFields.keySet())
		{			
			String key = settingsDTextFields.get(dtf);
			
			if (key.equals("max"))
			{
				// Selector 2 is max level; the other level keys use 1, 3 and 4 in the same way.
				boolean sameSetting = isSameValueSetOnAll(2);
				
				if (sameSetting)
				{
					dtf.setValue(DaliDevice.getPercent(firstDd.getMaxLevel()));		
				}
				else
				{
					// The placeholder text is set after setValue(0.0), so the field shows it, and
					// the commit listeners refuse to save while it remains.
					dtf.setValue(0.0);
					dtf.getText().setText("<undefined>");
				}					
			}
			else if (key.equals("min"))
			{
				boolean sameSetting = isSameValueSetOnAll(1);
				
				if (sameSetting)
				{
					dtf.setValue(DaliDevice.getPercent(firstDd.getMinLevel()));	
				}
				else
				{
					dtf.setValue(0.0);
					dtf.getText().setText("<undefined>");
				}
			}
			else if (key.equals("pol"))
			{
				boolean sameSetting = isSameValueSetOnAll(3);
				
				if (sameSetting)
				{
					dtf.setValue(DaliDevice.getPercent(firstDd.getPowerOnLevel()));		
				}
				else
				{
					dtf.setValue(0.0);
					dtf.getText().setText("<undefined>");
				}
			}
			else if (key.equals("sfl"))
			{
				boolean sameSetting = isSameValueSetOnAll(4);
				
				if (sameSetting)
				{
					dtf.setValue(DaliDevice.getPercent(firstDd.getSysFailLevel()));	
				}
				else
				{
					dtf.setValue(0.0);
					dtf.getText().setText("<undefined>");
				}
			}
		}
	}
	
	/**
	 * Returns true only if every selected element is a DaliDevice with the same value as the first
	 * element for the chosen setting, and that first value is not -1. For example, max levels 200,
	 * 200, 180 return false at the third device. A selector outside 1 to 6 only checks that every
	 * element is a device.
	 */
	private boolean isSameValueSetOnAll(int sel)
	{
		// The loop also visits this first element, which always matches itself; an empty selection
		// fails here on index 0.
		DaliDevice firstDd = (DaliDevice) getTreeData().getCurrentSelected()[0];
		
		for (DaliObject dao : getTreeData().getCurrentSelected())
		{
			if (dao instanceof DaliDevice)
			{
				DaliDevice dd = (DaliDevice) dao;
				
				switch (sel)
				{
					case 5: // fade rate
						if (firstDd.getFadeRate() != dd.getFadeRate())
							return false;
						// For both fade settings the -1 marker is read from getFrft() instead of
						// the setting itself, and -1 makes the setting count as mixed.
						if (firstDd.getFrft() == -1)
							return false;
						break;
					case 6: // fade time
						if (firstDd.getFadeTime() != dd.getFadeTime())
							return false;
						if (firstDd.getFrft() == -1)
							return false;
						break;					
					case 2: // max level
						if (firstDd.getMaxLevel() != dd.getMaxLevel())
							return false;
						if (firstDd.getMaxLevel() == -1)
							return false;
						break;						
					case 1: // min level
						if (firstDd.getMinLevel() != dd.getMinLevel())
							return false;
						if (firstDd.getMinLevel() == -1)
							return false;
						break;
					case 3: // power on level
						if (firstDd.getPowerOnLevel() != dd.getPowerOnLevel())
							return false;
						if (firstDd.getPowerOnLevel() == -1)
							return false;
						break;							
					case 4: // system failure level
						if (firstDd.getSysFailLevel() != dd.getSysFailLevel())
							return false;
						if (firstDd.getSysFailLevel() == -1)
							return false;
						break;							
				}
			}
			else
			{
				// Any non-device in the selection makes every setting count as mixed, so its
				// editor shows "<undefined>".
				return false;
			}
		}		
		return true;
	}
}
