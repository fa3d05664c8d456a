/*
 * After the workbench creates this add-on, it finds the window with id fox.window in the
 * application model and sets that window's label and icon URI from Branding's static values.
 */
package com.cydalia.branding;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * branding add-on to set the main window label and icon
 * 
 */
public class BrandingAddOn {

	@Inject
	EModelService modelService;

	/**
	 * Runs after field injection, so modelService is already set when the lookup happens.
	 */
	@PostConstruct
	void postConstruct(IEclipseContext workbenchContext,
			MApplication application) {

		// get main window
		MWindow win = (MWindow) modelService.find(
				"fox.window",
				application);
		win.setLabel(Branding.BRANDING_NAME) ;
		win.setIconURI(Branding.BRANDING_ICON) ;
		
	}
}
