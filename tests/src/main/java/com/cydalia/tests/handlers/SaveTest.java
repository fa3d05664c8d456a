/*
 * Checks that Save is offered only when an editor is dirty, that it stores the path typed into the
 * fox.httpserver editor, and that the stored path survives closing and reopening the editor.
 * Widget reads and writes go through Fox.ui. Checks on the stored value use Fox.expect because
 * saving reaches the node later. At the end the test types the old path back and saves again, so
 * the node is left as it was found.
 */
package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** File > Save (M1+S): an editor made dirty by typing is saved through its @Persist method and is clean again. */
class SaveTest {

	private static final String SAVE = "com.cydalia.foxcfgr.command.save";

	@Test
	void saveCommandStoresTheDirtyEditor() {
		Fox.login();
		FoxNode node = Fox.node("fox.httpserver");
		// The path is read once before any change, so the test can build the expected value (for
		// example "/x" becomes "/x/saved") and restore it at the end.
		String old = Fox.ui(() -> (String) node.getPropertyValues().get("path"));
		Object ed = Fox.openEditor(node);
		MPart part = Fox.partOf(ed);
		// Before anything is typed, Save may be disabled. If it is enabled anyway, at least one
		// part must already be dirty, or the command would be offered with nothing to save.
		assertTrue(!Fox.canRun(SAVE) || Fox.ui(() -> !Fox.parts().getDirtyParts().isEmpty()), "save offered with nothing to save");
		Fox.ui(() -> path(part).setText(old + "/saved"));
		assertTrue(Fox.ui(() -> part.isDirty()), "typing does not make the editor dirty");
		assertTrue(Fox.canRun(SAVE), "save not offered for a dirty editor");
		Fox.command(SAVE, null);
		Fox.expect("editor clean after save", () -> Fox.ui(() -> !part.isDirty()));
		Fox.expect("path stored", () -> (old + "/saved").equals(Fox.ui(() -> Fox.node("fox.httpserver").getPropertyValues().get("path"))));
		Fox.ui(() -> Fox.parts().hidePart(part, true));
		// Opening a fresh editor makes the field show what the node holds, not what was typed into
		// the closed one.
		MPart again = Fox.partOf(Fox.openEditor(Fox.node("fox.httpserver")));
		assertEquals(old + "/saved", Fox.ui(() -> path(again).getText()));
		// Typing the old path makes the new part dirty, so the second Save can write it back.
		Fox.ui(() -> path(again).setText(old));
		Fox.command(SAVE, null);
		Fox.expect("path restored", () -> old.equals(Fox.ui(() -> Fox.node("fox.httpserver").getPropertyValues().get("path"))));
		Fox.ui(() -> Fox.parts().hidePart(again, true));
	}

	/** The path field: the first text field of the editor. */
	private static Text path(MPart part) {
		// This depends on the editor's layout: the path is the Text control at index 0 among those
		// found under the part's widget.
		return Fox.controls((Composite) part.getWidget(), Text.class).get(0);
	}
}
