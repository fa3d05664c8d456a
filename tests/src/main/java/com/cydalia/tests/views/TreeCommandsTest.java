/*
 * Covers the object tree's commands from key presses, the context menu and the Edit menu, checking
 * both the client's nodes and what the controller saved. Keys that open a dialog go through
 * Fox.async so that Fox.dialog can wait for the shell, while others are sent directly. Nodes are
 * made under fox.folder with Views.add and looked up again by name with Views.child, since copies
 * and renames create or change nodes the test did not make itself. Editors opened by a test are
 * hidden again at its end.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.tests.Fox;
import com.cydalia.tests.access.Use;

/** The object tree's own commands: open editors, copy and paste, rename, delete (keys and Edit menu), visibility, help. */
class TreeCommandsTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void doubleClickOpensTheEditorOnceAndReactivatesIt() {
		FoxNode user = Fox.node("fox.user");
		Object first = Fox.openEditor(user);
		// Another part is activated between the two opens, so the second open has to bring back
		// the existing editor.
		Fox.ui(() -> Fox.parts().showPart("com.cydalia.foxcfgr.part.status", org.eclipse.e4.ui.workbench.modeling.EPartService.PartState.ACTIVATE));
		Object again = Fox.openEditor(user);
		Fox.shot("editor-user");
		assertSame(first, again, "a second editor was opened");
		// Counts the parts whose object is an editor for this node; a duplicate editor makes it 2.
		long open = Fox.ui(() -> Fox.parts().getParts().stream()
				.filter(p -> p.getObject() instanceof AbstractEditor && ((AbstractEditor) p.getObject()).getPartNode() == user).count());
		assertEquals(1, open);
		Fox.ui(() -> {
			MPart p = Fox.partOf(first);
			// The editor is hidden again so it does not stay open for the later tests.
			Fox.parts().hidePart(p, true);
		});
	}

	@Test
	void copyPasteRenameAndDeleteByKeys() {
		FoxNode folder = Fox.node("fox.folder");
		FoxNode room = Views.add(folder, "fox.room", "Copy source");
		FoxNode light = Views.add(room, "fox.light", "Lamp");
		FoxNode target = Views.add(folder, "fox.room", "Paste target");
		TreeViewer tree = Fox.select(room);
		Views.key(tree.getTree(), 'c', SWT.MOD1);
		Fox.ui(() -> tree.setSelection(new StructuredSelection(target)));
		// Copied from the source room and pasted onto the target, which must then hold a room of
		// the same name.
		Views.key(tree.getTree(), 'v', SWT.MOD1);
		Fox.expect("pasted copy", () -> Views.child(target, "Copy source") != null);
		FoxNode copy = Views.child(target, "Copy source");
		// The copy must be a new node with its own id, as must its copied child below.
		assertNotEquals(room.getId(), copy.getId());
		Fox.expect("copy of the child", () -> Views.child(copy, "Lamp") != null);
		assertNotEquals(light.getId(), Views.child(copy, "Lamp").getId());
		Fox.expect("copy saved by the controller", () -> Views.saved(copy.getId()) != null);

		// F2 renames
		Fox.ui(() -> tree.setSelection(new StructuredSelection(copy)));
		Fox.async(() -> Views.key(tree.getTree(), SWT.F2, 0));
		Shell dlg = Fox.dialog("Rename", 5000);
		assertNotNull(dlg, "no rename dialog");
		Fox.ui(() -> {
			// The rename dialog's first Text holds the name and the second the description, as the
			// check below shows.
			java.util.List<Text> t = Fox.controls(dlg, Text.class);
			t.get(0).setText("Renamed copy");
			t.get(1).setText("after F2");
		});
		Fox.shot("rename-dialog");
		Fox.press(dlg, "OK");
		// The renamed node object itself changes, not only the tree label.
		Fox.expect("renamed in the tree", () -> "Renamed copy".equals(copy.getName()) && "after F2".equals(copy.getDesc()));
		Fox.expect("renamed by the controller", () -> "Renamed copy".equals(Views.saved(copy.getId()).path("name").asText()));

		// Del deletes after the question
		Fox.ui(() -> tree.setSelection(new StructuredSelection(copy)));
		Fox.async(() -> Views.key(tree.getTree(), SWT.DEL, 0));
		Shell q = Fox.dialog("Delete object", 5000);
		assertNotNull(q, "no delete question");
		Fox.shot("delete-question");
		Fox.press(q, "Yes");
		Fox.expect("deleted from the tree", () -> Views.child(target, "Renamed copy") == null);
		// No saved record for the copy's id means the controller deleted it.
		Fox.expect("deleted by the controller", () -> Views.saved(copy.getId()) == null);
	}

	@Test
	void deleteMenuItemDeletesTheSelectedNodeAndNeedsOne() {
		FoxNode folder = Fox.node("fox.folder");
		FoxNode n = Views.add(folder, "fox.light", "Menu delete lamp");
		TreeViewer tree = Views.select(n);
		// The selection is cleared first so the command's enablement can be checked both with and
		// without a node.
		Fox.ui(() -> tree.setSelection(StructuredSelection.EMPTY));
		Fox.expect("Delete enabled without a selection", () -> !Fox.canRun("com.cydalia.foxcfgr.command.delete"));
		Views.select(n);
		Fox.expect("Delete not enabled with a node selected", () -> Fox.canRun("com.cydalia.foxcfgr.command.delete"));
		Use.menu("com.cydalia.foxcfgr.handledmenuitem.delete");
		Shell q = Fox.dialog("Delete object", 5000);
		assertNotNull(q, "no delete question");
		Fox.press(q, "Yes");
		Fox.expect("deleted from the tree", () -> Views.child(folder, "Menu delete lamp") == null);
		Fox.expect("deleted by the controller", () -> Views.saved(n.getId()) == null);
	}

	@Test
	void visibilityMenuSetsTheNodesVisibility() {
		FoxNode folder = Fox.node("fox.folder");
		FoxNode n = Views.add(folder, "fox.light", "Visibility lamp");
		TreeViewer tree = Views.select(n);
		Views.menu(tree.getTree(), "Visibility", "Hidden");
		// The menu items are checked by the values the controller saves: 255, then 0, then 127.
		Fox.expect("hidden at the controller", () -> Views.saved(n.getId()).path("visibility").asInt() == 255);
		Views.menu(tree.getTree(), "Visibility", "Visible for all");
		Fox.expect("visible for all at the controller", () -> Views.saved(n.getId()).path("visibility").asInt() == 0);
		// The client's node follows the change as well as the controller.
		assertEquals(0, n.getVisibility());
		Views.menu(tree.getTree(), "Visibility", "Default");
		Fox.expect("default at the controller", () -> Views.saved(n.getId()).path("visibility").asInt() == 127);
	}

	@Test
	void helpMenuOpensTheNodesHelp() {
		FoxNode n = Fox.node("fox.backup");
		TreeViewer tree = Views.select(n);
		Views.menu(tree.getTree(), "Help");
		Object[] help = new Object[1];
		// The active part's object is captured here so the node and widget checks after the wait
		// can use it.
		Fox.expect("help editor", () -> {
			MPart p = Fox.parts().getActivePart();
			help[0] = p == null ? null : p.getObject();
			return p != null && "com.cydalia.foxcfgr.partdescriptor.help".equals(p.getElementId());
		});
		assertSame(n, ((AbstractEditor) help[0]).getPartNode());
		org.eclipse.swt.widgets.Composite w = Fox.ui(() -> (org.eclipse.swt.widgets.Composite) Fox.partOf(help[0]).getWidget());
		// SWT Browser.getText returns the page's HTML, which must mention Backup.
		Fox.expect("the documentation service's page", () -> Fox.controls(w, org.eclipse.swt.browser.Browser.class).get(0).getText().contains("Backup"));
		Fox.shot("help-editor");
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(help[0]), true));
	}
}
