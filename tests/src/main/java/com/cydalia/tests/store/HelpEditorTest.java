package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.HelpEditorPart;
import com.cydalia.tests.Fox;

/** The Help entry of the tree's context menu opens the help editor with the documentation service's page. */
class HelpEditorTest {

	@Test
	void helpEntryShowsTheFullDescription() {
		Fox.login();
		FoxNode node = Fox.node("fox.backup");
		Fox.ui(() -> Fox.tree(false).expandAll());
		TreeViewer v = Fox.select(node);
		Fox.ui(() -> {
			Menu menu = v.getTree().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem help = null;
			for (MenuItem i : menu.getItems()) {
				if ("Help".equals(i.getText().replace("&", ""))) {
					help = i;
				}
			}
			assertNotNull(help, "no Help entry");
			help.notifyListeners(SWT.Selection, new Event());
			menu.notifyListeners(SWT.Hide, new Event());
		});
		assertTrue(Fox.waitFor(() -> Fox.partObject(HelpEditorPart.class) != null, 10000), "no help editor");
		HelpEditorPart editor = Fox.partObject(HelpEditorPart.class);
		Browser b = Fox.ui(() -> Fox.controls((Composite) Fox.partOf(editor).getWidget(), Browser.class).get(0));
		assertTrue(Fox.waitFor(() -> b.getText().contains("Saves the controller configuration"), 10000), "the service's page is not shown");
		Fox.shot("help-editor");
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(editor), true));
	}
}
