/*
 * Runs the new object wizard with the selected node as parent, then sends one add-node request per
 * wizard entry, each using the chosen descriptor id. Nothing is sent after Cancel or when no
 * descriptor was chosen. The command is enabled only while login data is set.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyWizardDialog;
import com.cydalia.foxcfgr.wizards.FoxNodeEntry;
import com.cydalia.foxcfgr.wizards.NewFoxNodeWizard;

import javax.inject.Named;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates new objects under the selected node (or the root) with the new object wizard.
 */
public class NewObjectHandler {

	@Execute
	public void execute(Shell shell, FoxService foxService, ECommandService commandService, EHandlerService handlerService,
			@Optional @Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// Can be null, in which case the new objects go under the root.
		FoxNode parent = foxService.getSelectedFoxNode();
		// The tree part's variable picks the descriptors offered: 1 without, 2 only with a sys tag.
		int treeType = part == null ? 0 : part.getVariables().contains("systemtree") ? 2 : part.getVariables().contains("objecttree") ? 1 : 0;
		NewFoxNodeWizard wizard = new NewFoxNodeWizard(foxService, commandService, handlerService, true, parent, treeType);
		MyWizardDialog dialog = new MyWizardDialog(shell, wizard);
		if (dialog.open() == Window.OK && wizard.getSelectedFoxDesc() != null) {
			for (FoxNodeEntry ne : wizard.getEntries()) {
				// Each entry supplies its own name and description; with no parent, the parent id
				// sent is "root".
				foxService.sendAddNode(wizard.getSelectedFoxDesc().getId(), parent != null ? parent.getId() : "root", ne.getName(), ne.getDesc());
			}
		}
	}

	@CanExecute
	public boolean canExecute(FoxService foxService) {
		return foxService.getLoginData() != null;
	}

}
