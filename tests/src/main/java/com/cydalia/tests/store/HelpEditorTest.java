package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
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
		HelpEditorPart editor = help(Fox.node("fox.backup"));
		Browser b = Fox.ui(() -> Fox.controls((Composite) Fox.partOf(editor).getWidget(), Browser.class).get(0));
		assertTrue(Fox.waitFor(() -> b.getText().contains("Saves the controller configuration"), 10000), "the service's page is not shown");
		Fox.shot("help-editor");
		// a second help editor, for a node of another type, shows its own page and leaves the first one's
		HelpEditorPart other = help(Fox.node("fox.irtrans"));
		Browser ob = Fox.ui(() -> Fox.controls((Composite) Fox.partOf(other).getWidget(), Browser.class).get(0));
		assertTrue(Fox.waitFor(() -> ob.getText().contains("fox.irtrans"), 10000), "the second node's page is not shown");
		Fox.sleep(500);
		assertTrue(Fox.ui(() -> b.getText()).contains("Saves the controller configuration"), "the first help editor shows the second node's page");
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(other), true));
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(editor), true));
	}

	/** Opens the node's help editor by the Help entry of the tree's context menu, and returns it. */
	private static HelpEditorPart help(FoxNode node) {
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
		HelpEditorPart[] editor = new HelpEditorPart[1];
		assertTrue(Fox.waitFor(() -> {
			for (MPart p : Fox.models().findElements(Fox.application(), null, MPart.class, null)) {
				if (p.getObject() instanceof HelpEditorPart && ((HelpEditorPart) p.getObject()).getPartNode() == node) {
					editor[0] = (HelpEditorPart) p.getObject();
				}
			}
			return editor[0] != null;
		}, 10000), "no help editor");
		return editor[0];
	}
}
