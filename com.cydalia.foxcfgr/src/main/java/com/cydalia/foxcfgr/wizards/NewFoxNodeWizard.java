/*
 * Wizard for creating fox nodes, and the shared state its pages read and write. The first page,
 * where a description is picked, is left out when a description is preselected. The second page is
 * added only when secondPage is true. The wizard holds the selected description, the list of
 * entries, the include and exclude filters, the parent node and the tree type. Entry changes go
 * through the add and remove methods, which tell page 2 to refresh and which row to select. Finish
 * is enabled only when the finish flag is set, and performFinish simply returns true.
 */
package com.cydalia.foxcfgr.wizards;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyWizard;
import com.cydalia.i18n.Loc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.swt.graphics.Point;

public class NewFoxNodeWizard extends MyWizard {

	private FoxService foxService;
	private ECommandService commandService;
	private EHandlerService handlerService;
	/**
	 * canFinish returns this flag. It is protected, so pages in the same package or subclasses
	 * switch it on.
	 */
	protected boolean finish=false;
	private FoxNodeDesc selectedFoxDesc;
	private List<FoxNodeEntry> entries=new ArrayList<FoxNodeEntry>();
	/**
	 * Set only by the filtering constructor, whose trailing varargs fill this include list.
	 */
	private String[] includeDescIdFilter=null;
	private String excludeDescIdFilter=null;
	private FoxNode fnParent=null;
	private boolean secondPage;
		
	private int treeType;
		
	public NewFoxNodeWizard(FoxService foxService, ECommandService commandService,EHandlerService handlerService, boolean secondPage,FoxNode fnParent,int treeType) {
		super( Loc.get("command_new_object"),"cmd_Add",new Point(800, 600));					
		this.foxService=foxService;
		this.commandService=commandService;
		this.handlerService=handlerService;
		this.secondPage=secondPage;
		this.fnParent=fnParent;
		this.treeType=treeType;
	}
	
	public NewFoxNodeWizard(FoxService foxService, ECommandService commandService,EHandlerService handlerService, boolean secondPage,FoxNode fnParent,int treeType, String excludeDescIdFilter,String...includeDescIdFilter) {
		super(Loc.get("command_new_object"),"cmd_Add",new Point(800, 600));					
		this.foxService=foxService;
		this.commandService=commandService;
		this.handlerService=handlerService;
		this.secondPage=secondPage;
		this.fnParent=fnParent;
		this.includeDescIdFilter=includeDescIdFilter;
		this.excludeDescIdFilter=excludeDescIdFilter;
		this.treeType=treeType;
	}
	
	/**
	 * For a preselected description this forces the second page on. It leaves fnParent, the
	 * filters and treeType at their defaults.
	 */
	public NewFoxNodeWizard(FoxService foxService, ECommandService commandService,EHandlerService handlerService, FoxNodeDesc selFoxNodeDesc) {
		super( Loc.get("command_new_object"),"cmd_Add",new Point(800, 600));					
		this.foxService=foxService;
		this.commandService=commandService;
		this.handlerService=handlerService;
		this.secondPage=true;
		this.selectedFoxDesc=selFoxNodeDesc;
	}
	
	public void addPages() {
		// Pages are added in order, so the chooser page, when present, comes before the entry
		// page.
		if(selectedFoxDesc==null)addPage(new NewFoxNodeWizardPage1(commandService,handlerService,secondPage,fnParent,includeDescIdFilter,excludeDescIdFilter,treeType));
		if(secondPage)addPage(new NewFoxNodeWizardPage2());
	}
	
	public FoxService getFoxService() {
		return foxService;
	}

	@Override
	public boolean performFinish() {
		return true;
	}
	@Override
	public boolean canFinish() {
		return finish;
	}
	public FoxNodeDesc getSelectedFoxDesc() {
		return selectedFoxDesc;
	}
	public void setSelectedFoxDesc(FoxNodeDesc selectedFoxDesc) {
		this.selectedFoxDesc = selectedFoxDesc;
		
	}
	public List<FoxNodeEntry> getEntries() {
		return entries;
	}
	public void addEntry(FoxNodeEntry entry) {
		entries.add(entry);
		// -1 is passed as the selection index for an append.
		updatePage2(-1);
	}
	public void addEntry(FoxNodeEntry entry, int index) {
		entries.add(index,entry);
		updatePage2(index);
			
	}
	
	public void updateEntryPage() {
		updatePage2(-1);
	}
	
	public void removeEntry(FoxNodeEntry entry) {
		// Page 2 is asked to select the entry before the one removed. Removing position 3 selects
		// 2, and an entry not in the list gives indexOf -1 and so passes -2.
		int index=entries.indexOf(entry);
		entries.remove(entry);
		updatePage2(index-1);
	}
	
	public void removeEntry(int removeindex) {
		entries.remove(removeindex);
		// Unlike removal by entry, this passes the removed position itself as the selection.
		updatePage2(removeindex);
	}
	
	
	private void updatePage2(int selectionIndex) {
		// getPage looks the page up by name and returns null when page 2 was never added, so entry
		// changes then skip the refresh.
		if (getPage("wizardPage2")!=null) {
			NewFoxNodeWizardPage2 page2=(NewFoxNodeWizardPage2) getPage("wizardPage2");
			if(page2!=null)page2.updateNodesLength(selectionIndex);
		}
	}
	
	public int getNumbers() {
		// Delegates to the page registered as "wizardPage", which this casts to the first page
		// type.
		NewFoxNodeWizardPage1 page=(NewFoxNodeWizardPage1)getPage("wizardPage");
		return page.getNumbers();	
	}
	
}
