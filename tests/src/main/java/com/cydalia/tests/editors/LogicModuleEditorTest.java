/*
 * Both tests run one routine on a different logic module descriptor. It adds an input, an output
 * and an extra property through the three Add dialogs and every toolbar brick, then opens one
 * brick's dialog and cancels it. After saving, it checks the stored "inoutprop" and "config" and
 * the reopened editor. Names carry the node id so they can be found in the stored text.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The logic module editor: an input, an output and an extra property by their dialogs, every brick from the toolbar, a brick's dialog; saved as "inoutprop" and "config". */
class LogicModuleEditorTest {

	@Test
	void addsIoAndBricksAndSavesThem() {
		edit("fox.logic.module");
	}

	@Test
	void partnerModuleOpensTheSameEditor() {
		edit("ch.sallegra.logic.module");
	}

	private static void edit(String descId) {
		Fox.login();
		FoxNode n = Fox.node(descId);
		Object ed = Ed.open(n);
		add(ed, 0, "in" + n.getId());
		add(ed, 1, "out" + n.getId());
		add(ed, 2, "prop" + n.getId());
		for (String b : new String[] { "compare", "compare text", "and", "calculate", "invert", "pass on change" }) {
			Ed.click(ed, b);
		}
		// This click opens a value type dialog, so it is started through Fox.async while this
		// thread waits up to 5000 ms for the dialog and presses OK.
		Fox.async(() -> Ed.click(ed, "set value"));
		Shell type = Fox.dialog(null, 5000);
		assertNotNull(type, "no value type dialog");
		Fox.press(type, "OK");
		Fox.waitFor(() -> Fox.dialog(null, 1) == null, 2000);
		Object fc = Ed.get(ed, "fContainer");
		List<?> figs = Ed.get(fc, "figures");
		// start + end + seven bricks
		assertEquals(9, (int) Fox.ui(() -> figs.size()));
		// Opens the editor of the figure at index 2; the dialog wait below needs it to be a brick
		// that has a dialog, which is then cancelled.
		Object compare = Fox.ui(() -> figs.get(2));
		Fox.async(() -> Ed.invoke(fc, "openEditor", compare));
		Shell brick = Fox.dialog(null, 5000);
		assertNotNull(brick, "no brick dialog");
		Fox.shot("logic-brick-" + descId);
		Fox.press(brick, "Cancel");
		Fox.waitFor(() -> Fox.dialog(null, 1) == null, 2000);
		Fox.shot("logic-editor-" + descId);
		Ed.save(ed);
		Fox.expect("inoutprop saved", () -> String.valueOf(Ed.prop(n, "inoutprop")).contains("prop" + n.getId()));
		Fox.expect("config saved", () -> String.valueOf(Ed.prop(n, "config")).contains("\"type\":10"));
		Object again = Ed.reopen(ed, n);
		List<?> figs2 = Ed.get(Ed.get(again, "fContainer"), "figures");
		assertEquals(9, (int) Fox.ui(() -> figs2.size()));
		Object io = Ed.get(again, "container");
		assertTrue(Fox.ui(() -> String.valueOf(Ed.invoke(io, "getDatasToJson"))).contains("out" + n.getId()));
		Ed.close(again);
	}

	/** Presses the n-th "Add" (inputs, outputs, extra properties), names the new entry and presses OK. */
	private static void add(Object ed, int n, String name) {
		Fox.async(() -> Ed.click(ed, "add", n));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no add dialog " + n);
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText(name));
		Fox.press(dlg, "OK");
		// Waiting until no dialog is left keeps the next add, or the toolbar clicks, from running
		// while this dialog is still open.
		Fox.waitFor(() -> Fox.dialog(null, 1) == null, 2000);
	}
}
