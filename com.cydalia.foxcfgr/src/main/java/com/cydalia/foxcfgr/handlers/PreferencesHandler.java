/*
 * Builds a new preference manager with three top-level pages, general, language and cache, and
 * opens a preference dialog over it. The dialog is backed by the plug-in's shared preference
 * store. Each run makes new page instances, so no page object is reused between openings.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.preferences.MyPreferenceStore;
import com.cydalia.foxcfgr.preferences.PageCaching;
import com.cydalia.foxcfgr.preferences.PageGeneral;
import com.cydalia.foxcfgr.preferences.PageLanguage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the preference pages over the plug-in's preference store.
 */
public class PreferencesHandler {

	@Execute
	public void execute(Shell shell, IEclipseContext context) {
		PreferenceManager manager = new PreferenceManager();
		// PageGeneral needs the injected FoxService.
		addPage(manager, "general", "General", ContextInjectionFactory.make(PageGeneral.class, context));
		// These pages need no injection and are created directly.
		addPage(manager, "language", "Language", new PageLanguage());
		addPage(manager, "caching", "Cache", new PageCaching());
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		// Set before open, so the store is in place when the pages are shown.
		dialog.setPreferenceStore(MyPreferenceStore.getDefault().getStore());
		dialog.open();
	}

	private void addPage(PreferenceManager manager, String id, String title, PreferencePage page) {
		// The tree shows the page title, which the pages do not set themselves.
		page.setTitle(title);
		// Each node goes directly under the root, giving a flat list of pages.
		manager.addToRoot(new PreferenceNode(id, page));
	}

}
