/*
 * Opens online help for the node shown in the active help editor. It looks up the node's
 * description and trims its version to major.minor.micro. It then builds a documentation URL from
 * the description id, that version and the help locale's language, and hands it to the platform to
 * launch. The command is enabled only while branding does not hide other company names.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.editors.HelpEditorPart;
import com.cydalia.i18n.Loc;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

public class ShowHelpOnlineHandler {

	@Inject
	EPartService partService;
	
	@Inject
	EModelService modelService;
	
	@Execute
	public void execute(Shell shell, FoxService foxService ) {
		MPart activePart = partService.getActivePart();
		if (activePart != null) {
			Object obj = activePart.getObject();
			if (obj != null && obj instanceof HelpEditorPart) {
				HelpEditorPart helpPart = (HelpEditorPart)obj;
				FoxNode node = helpPart.getPartNode();
				FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
				String sVersion = desc.getVersion();
				// Parsing as an OSGi version drops any qualifier, so 2.3.4.beta becomes 2.3.4 and
				// 2 becomes 2.0.0. A malformed string makes the constructor throw.
				Version version = new Version(sVersion);
				sVersion = version.getMajor()+"."+version.getMinor()+"."+version.getMicro();
				
				StringBuilder sb = new StringBuilder();
				sb.append("http://").append(Branding.REAL_DOCU_SERVER).append("/object?");
				sb.append("id=").append(node.getDescId()).append("&version=").append(sVersion).append("&");		
				sb.append("language=").append(Loc.getHelpLocale().getLanguage());
				
				Program.launch(sb.toString());
				
			}
		}
		
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		return !Branding.HIDE_OTHER_COMPANY_NAMES;
	}
}
