/*
 * Exercises the Beckhoff coupler editor. It reads the editor's rows from its "beckhoffObjects"
 * field, where each BeckhoffObject row may or may not have a node. Terminals come either from a
 * scan and the editor's fix step, or from the new-object wizard driven by add. After moves,
 * deletes and renames, the editor is saved and the checks use the node's comma-separated "config"
 * property and reopened editors. twoTerminals gives several tests an editor with at least two
 * saved terminals.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffObject;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffObjects;
import com.cydalia.tests.Fox;

/** Beckhoff couplers: scan, terminals created from the scan or the new-object wizard, moved, deleted and renamed. */
class BeckhoffTerminalEditorTest {

	@Test
	void scanReadsTheTerminals() {
		Fox.login();
		FoxNode n = Fox.node("fox.ec.0x04e22c22");
		Object ed = Ed.open(n);
		Ed.call(ed, "scan");
		// The scan's result is read from the node's output values, not from its properties.
		Fox.expect("terminals found", () -> String.valueOf(n.getOutputValues().get("config")).contains("1008"));
		Fox.shot("beckhoff-scan");
		Ed.close(ed);
	}

	@Test
	void scannedTerminalsAreCreated() {
		Fox.login();
		FoxNode n = Fox.node("fox.ec.0x04602c22");
		Object ed = Ed.open(n);
		Ed.call(ed, "scan");
		// Scanned rows have no node yet; fix is what creates them.
		Fox.expect("scanned rows", () -> rows(ed).size() == 2 && rows(ed).get(0).getFoxNode() == null);
		// fix asks a Yes/No question in a blocking dialog, so it runs asynchronously while the
		// test answers it.
		Fox.async(() -> Ed.invoke(ed, "fix"));
		Shell q = Fox.dialog("Create Terminals", 5000);
		assertNotNull(q, "no question");
		Fox.press(q, "Yes");
		Fox.expect("terminals created in the scanned places", () -> rows(ed).stream().allMatch(r -> r.getFoxNode() != null));
		Fox.shot("beckhoff-created");
		Ed.save(ed);
		// Two comma-separated entries mean both scanned terminals were kept.
		Fox.expect("kept by the controller", () -> Ed.prop(n, "config").split(",").length == 2);
		Object again = Ed.reopen(ed, n);
		assertEquals("fox.beckhoff.t1008", rows(again).get(0).getFoxNode().getDescId());
		assertEquals("fox.beckhoff.t2008", rows(again).get(1).getFoxNode().getDescId());
		Ed.close(again);
	}

	@Test
	void wizardAddsATerminal() {
		Fox.login();
		FoxNode n = Fox.node("fox.beckhoff.ads.controller");
		Object ed = Ed.open(n);
		int before = rows(ed).size();
		add(ed, "fox.beckhoff.t2008", "Digital output terminal 8ch");
		Ed.save(ed);
		Fox.expect("kept by the controller", () -> Ed.prop(n, "config").split(",").length == before + 1);
		Object again = Ed.reopen(ed, n);
		// The wizard names the new terminal with its row index in brackets before the type's name,
		// for example "[2] Digital output terminal 8ch" when two rows existed before.
		assertEquals("[" + before + "] Digital output terminal 8ch", Fox.ui(() -> rows(again).get(before).getFoxNode().getName()));
		Ed.close(again);
	}

	@Test
	void upAndDownMoveATerminal() {
		Object ed = twoTerminals();
		FoxNode n = Fox.node("fox.beckhoff.ads.controller");
		String first = rows(ed).get(0).getFoxNode().getId();
		String second = rows(ed).get(1).getFoxNode().getId();
		// Moving row 1 up swaps the first two terminals, so the saved config must begin with the
		// second id, then the first.
		select(ed, 1);
		Ed.call(ed, "up");
		Ed.save(ed);
		Fox.expect("new order at the controller", () -> Ed.prop(n, "config").startsWith(second + "," + first));
		Object again = Ed.reopen(ed, n);
		assertEquals(second, rows(again).get(0).getFoxNode().getId());
		select(again, 0);
		Ed.call(again, "down");
		Ed.save(again);
		Fox.expect("moved back", () -> Ed.prop(n, "config").startsWith(first + "," + second));
		Ed.close(again);
	}

	/**
	 * The address typed back to its stored value, or set to it by the controller's update, clears the dirty mark only
	 * while no terminal is moved.
	 */
	@Test
	void addressTypedBackKeepsUnsavedMove() {
		Object ed = twoTerminals();
		FoxNode n = Fox.node("fox.beckhoff.ads.controller");
		Text ip = Ed.get(ed, "ipAddressText");
		String stored = Fox.ui(() -> ip.getText());
		// A changed address followed by the stored one leaves nothing to save, so the part must be
		// clean again.
		Fox.ui(() -> ip.setText(stored + "9"));
		Fox.ui(() -> ip.setText(stored));
		assertFalse(Fox.ui(() -> Fox.partOf(ed).isDirty()), "clean again without changes");
		select(ed, 1);
		Ed.call(ed, "up");
		// The same typing after an unsaved move must not clear the dirty mark, because the move
		// still needs saving.
		Fox.ui(() -> ip.setText(stored + "9"));
		Fox.ui(() -> ip.setText(stored));
		assertTrue(Fox.ui(() -> Fox.partOf(ed).isDirty()), "the unsaved move is no longer marked");
		try {
			// The address is changed at the controller; the finally block restores it and closes
			// the editor even when an assertion fails.
			Ed.setProp(n, "ipaddress", stored + "9");
			assertTrue(Fox.ui(() -> Fox.partOf(ed).isDirty()), "the address update unmarked the unsaved move");
		} finally {
			Ed.setProp(n, "ipaddress", stored);
			Ed.close(ed);
		}
	}

	@Test
	void deleteRemovesTheTerminal() {
		Object ed = twoTerminals();
		FoxNode n = Fox.node("fox.beckhoff.ads.controller");
		int before = rows(ed).size();
		// The last row is deleted, and its id is kept to check that the node and its config entry
		// are both gone.
		String id = rows(ed).get(before - 1).getFoxNode().getId();
		select(ed, before - 1);
		Ed.call(ed, "deleteSelected");
		Fox.expect("row gone", () -> rows(ed).size() == before - 1);
		// The node is gone before the save; only the config waits for the save.
		assertNull(Fox.ui(() -> Fox.fox().getFoxNodeById(id)));
		Ed.save(ed);
		Fox.expect("left out at the controller", () -> !Ed.prop(n, "config").contains(id));
		Ed.close(ed);
	}

	@Test
	void renameRenamesTheTerminal() {
		Object ed = twoTerminals();
		FoxNode n = Fox.node("fox.beckhoff.ads.controller");
		FoxNode t = rows(ed).get(0).getFoxNode();
		select(ed, 0);
		Ed.rename(ed, "[0] Hall switches");
		Fox.expect("renamed", () -> "[0] Hall switches".equals(Fox.ui(() -> t.getName())));
		Object again = Ed.reopen(ed, n);
		assertEquals("[0] Hall switches", Fox.ui(() -> rows(again).get(0).getFoxNode().getName()));
		Fox.shot("beckhoff-renamed");
		Ed.close(again);
	}

	/** The bus coupler's editor with at least two terminals added through the wizard and saved. */
	private static Object twoTerminals() {
		Fox.login();
		FoxNode n = Fox.node("fox.beckhoff.ads.controller");
		Object ed = Ed.open(n);
		// Terminals are added only when fewer than two exist, so repeated runs reuse those from
		// earlier ones.
		if (rows(ed).size() < 2) {
			add(ed, "fox.beckhoff.t1008", "Digital input terminal 8ch");
			add(ed, "fox.beckhoff.t2008", "Digital output terminal 8ch");
			Ed.save(ed);
			Fox.expect("saved", () -> Ed.prop(n, "config").split(",").length >= 2);
		}
		return ed;
	}

	/** Runs the editor's add button: the new-object wizard limited to terminals, the type chosen, Finish. */
	private static void add(Object ed, String descId, String name) {
		int before = rows(ed).size();
		// the wizard's parent is the active shell, as it is when the button is clicked in the window
		Fox.ui(() -> ((TableViewer) Ed.get(ed, "viewer")).getTable().getShell().forceActive());
		Fox.expect("window active", () -> Fox.ui(() -> Fox.display().getActiveShell() != null));
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell wiz = Fox.dialog("New object", 5000);
		assertNotNull(wiz, "no wizard");
		Fox.ui(() -> {
			// The search field is the text field with the SWT.SEARCH style; the KeyUp event is
			// sent by hand so the wizard filters on the typed name.
			Text search = Fox.first(Fox.controls(wiz, Text.class), t -> (t.getStyle() & SWT.SEARCH) != 0);
			search.setText(name);
			search.notifyListeners(SWT.KeyUp, new Event());
		});
		// Finish is pressed only after the filter leaves exactly one selected item whose data is
		// the FoxNodeDesc with the wanted id.
		Fox.expect("the type selected", () -> {
			TreeItem[] sel = Fox.controls(wiz, Tree.class).get(0).getSelection();
			return sel.length == 1 && sel[0].getData() instanceof FoxNodeDesc && descId.equals(((FoxNodeDesc) sel[0].getData()).getId());
		});
		Fox.shot("beckhoff-wizard");
		Fox.press(wiz, "Finish");
		// The new row must be at index before, with its node already set.
		Fox.expect("terminal added as a row", () -> rows(ed).size() == before + 1 && rows(ed).get(before).getFoxNode() != null);
	}

	private static void select(Object ed, int row) {
		TableViewer v = Ed.get(ed, "viewer");
		// The selection holds the BeckhoffObject at that row, not a row index.
		Fox.ui(() -> v.setSelection(new StructuredSelection(rows(ed).get(row))));
	}

	private static List<BeckhoffObject> rows(Object ed) {
		return Fox.ui(() -> ((BeckhoffObjects) Ed.get(ed, "beckhoffObjects")).getBeckhoffObjects());
	}
}
