package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.search.SearchDlg;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the search dialog and shows its result in the search result part. Only offered once login
 * data exists.
 */
public class SearchHandler {
	
	@Inject
	EModelService modelService;
	
	@Execute
	public void execute(Shell shell, FoxService foxService, EPartService partService) {
		SearchDlg dlg = new SearchDlg(shell, foxService);
		if (dlg.open() == Window.OK) {
			List<FoxNode> result = dlg.getSearchResult();
			
			// A part not yet created gets the result list as its object before activation, so it
			// shows the list when it comes to the front. A created part already got the list from
			// the dialog's searchResult event and keeps its own object.
			MPart part = partService.findPart("com.cydalia.foxcfgr.part.searchresult");
			if (part.getObject() == null)
				part.setObject(result);
			
			partService.activate(part);
		}
	}
	
	
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		if(foxService.getLoginData() != null) {
			return true;
		} 
		return false;
	}

}
