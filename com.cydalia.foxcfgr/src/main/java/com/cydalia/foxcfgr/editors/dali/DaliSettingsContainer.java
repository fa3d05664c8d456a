/*
 * Builds a panel holding one tab folder with four DALI settings panels (command, groups, settings,
 * scenes), each handed the same tree data, service and node. The panels are created once in the
 * constructor, but the tabs that show them exist only between a call to createSettingsTabs and a
 * later call to deleteSettingsTabs. The fields keep referring to the same panel instances
 * throughout, so each createSettingsTabs call attaches those instances again and the getters
 * always return them.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Class with DALI Settings Tabs
 **/

public class DaliSettingsContainer extends Composite
{
	private TabFolder settingsFolder;
	private DaliSettingsCompositeCmd daliCmdComposite;
	private DaliSettingsCompositeGroup groupsComposite;
	private DaliSettingsCompositeSettings settingsComposite;
	private DaliSettingsCompositeScenes scenesComposite;
	
	public DaliSettingsContainer(Composite parent, DaliTreeData treeData, FoxService foxService, FoxNode partNode)
	{
		super(parent, SWT.NONE);
		
		setLayout(new GridLayout(1, false));
		
		createTabFolder(treeData, foxService, partNode);
	}
	
	private void createTabFolder(DaliTreeData treeData, FoxService foxService, FoxNode partNode)
	{
		settingsFolder= new TabFolder(this, SWT.NONE);
		
		settingsFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Each panel is parented to the folder itself, because TabItem.setControl accepts only a
		// control whose parent is that folder.
		daliCmdComposite = new DaliSettingsCompositeCmd(settingsFolder, SWT.NONE, treeData, foxService, partNode);
		groupsComposite = new DaliSettingsCompositeGroup(settingsFolder, SWT.NONE, treeData, foxService, partNode);
		settingsComposite = new DaliSettingsCompositeSettings(settingsFolder, SWT.NONE, treeData, foxService, partNode);
		scenesComposite = new DaliSettingsCompositeScenes(settingsFolder, SWT.NONE, treeData, foxService, partNode);
	}
	
	public void createSettingsTabs()
	{
		// Tabs appear in the order of these calls; calling this twice without deleteSettingsTabs
		// in between adds a second set of four tabs.
		TabItem daliCmdItem = createTabItem(Loc.get("dali_cmd"));
		daliCmdItem.setControl(daliCmdComposite);
		TabItem groupsItem = createTabItem(Loc.get("groups"));
		groupsItem.setControl(groupsComposite);
		TabItem settingsItem = createTabItem(Loc.get("settings"));
		settingsItem.setControl(settingsComposite);
		TabItem scenesItem = createTabItem(Loc.get("scenes"));
		scenesItem.setControl(scenesComposite);
	}
	
	private TabItem createTabItem(String tabName)
	{
		// A new item is appended after any existing tabs.
		TabItem daliCmdTabItem = new TabItem(settingsFolder,SWT.NONE);
		daliCmdTabItem.setText(tabName);
		return daliCmdTabItem;
	}
	
	public void deleteSettingsTabs()
	{
		// Index 0 is disposed each time because the remaining items shift down after each dispose;
		// the loop ends when the folder is empty.
		while(settingsFolder.getItemCount()!=0) 
		{
			settingsFolder.getItem(0).dispose();
		}
	}

	public DaliSettingsCompositeCmd getDaliCmdComposite()
	{
		return daliCmdComposite;
	}

	public DaliSettingsCompositeGroup getDaliGroupsComposite()
	{
		return groupsComposite;
	}

	public DaliSettingsCompositeSettings getSettingsComposite()
	{
		return settingsComposite;
	}
	
	public DaliSettingsCompositeScenes getScenesComposite()
	{
		return scenesComposite;
	}
}
