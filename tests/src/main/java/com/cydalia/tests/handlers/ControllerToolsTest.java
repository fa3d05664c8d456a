/*
 * Drives the undo list, device search and diagnostics dialogs through their command ids, finds
 * each dialog by a text it shows, and works its table or text fields with the Run helpers. Changes
 * made through a dialog are checked on the program's node tree. The reboot test compares session
 * ids and the active session count before and after. Two private helpers read a labelled value
 * from a dialog and count nodes of a name over the whole tree.
 */
package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;
import com.cydalia.tests.access.Use;

/** Edit > Undo, Tools > Search devices and Tools > Diagnostics (with its reboot), run from their menu commands against the stand-in. */
class ControllerToolsTest {

	@Test
	void undoListTakesBackTheLastChange() {
		Fox.login();
		FoxNode n = Fox.node("fox.calendar");
		// The old name is kept because the undo row is labelled "rename " plus that name, and it
		// must come back afterwards.
		String name = Fox.ui(() -> n.getName());
		Fox.ui(() -> Fox.fox().sendRenameNode(n.getId(), "undo me", ""));
		Fox.expect("renamed", () -> "undo me".equals(Run.nameOf("fox.calendar")));
		Fox.command("com.cydalia.foxcfgr.command.undo", null);
		Shell dlg = Fox.dialog("Undo selected", 5000);
		assertNotNull(dlg, "no undo list");
		Table t = Fox.ui(() -> Fox.controls(dlg, Table.class).get(0));
		Fox.expect("undo list from the controller", () -> Run.hasRow(t, "rename " + name));
		Run.selectRow(t, "rename " + name);
		Fox.press(dlg, "Undo selected");
		Fox.expect("old name back", () -> name.equals(Run.nameOf("fox.calendar")));
		// Undo makes the program load the configuration again; waiting here keeps the next test
		// off a half-loaded tree.
		Run.reloaded();
	}

	@Test
	void searchDevicesCreatesTheChosenDevice() {
		Fox.login();
		Fox.command("com.cydalia.foxcfgr.command.searchdevices", null);
		Shell dlg = Fox.dialog("Create device", 5000);
		assertNotNull(dlg, "no search devices dialog");
		Table t = Fox.ui(() -> Fox.controls(dlg, Table.class).get(0));
		Fox.expect("devices found by the controller", () -> Run.hasRow(t, "KNX gateway"));
		// The count is taken before creating, so gateways already present don't satisfy the check;
		// creation must add exactly one.
		long before = Fox.ui(() -> count(Fox.fox().getFoxConf().getConfig(), "KNX gateway"));
		Run.selectRow(t, "KNX gateway");
		Fox.press(dlg, "Create device");
		Fox.expect("device created in the tree", () -> count(Fox.fox().getFoxConf().getConfig(), "KNX gateway") == before + 1);
	}

	@Test
	void diagnosticsShowTheControllersSystem() {
		Fox.login();
		Fox.command("com.cydalia.foxcfgr.command.diagnostics", null);
		Shell dlg = Fox.dialog("Refresh", 10000);
		assertNotNull(dlg, "no diagnostics");
		// Passes only when the controller reports the same os.name as the process running the
		// tests.
		assertTrue(Fox.ui(() -> Fox.controls(dlg, Text.class).stream().anyMatch(x -> x.getText().equals(System.getProperty("os.name")))),
				"the controller's system is not shown");
		Fox.press(dlg, "Close");
	}

	/**
	 * Reboot ends every session (this one sees the server go) and the controller starts again; the next login is its
	 * only session. Halt ends the controller stand-in's process like the machine, and the tests share that one
	 * process, so halt has no test.
	 */
	@Test
	void rebootEndsTheSessionsUntilTheNextLogin() {
		Fox.login();
		// The session id from before the reboot is kept, to prove the later login is a new
		// session.
		String before = Fox.ui(() -> Fox.fox().getLoginData().getSessionId());
		Fox.command("com.cydalia.foxcfgr.command.diagnostics", null);
		Shell dlg = Fox.dialog("Refresh", 10000);
		assertNotNull(dlg, "no diagnostics");
		// Pressed asynchronously because the button opens a Yes/No question that the next line
		// must find.
		Use.pressAsync(dlg, "Reboot system");
		Shell ask = Fox.dialog("reboot the system", 5000);
		assertNotNull(ask, "reboot not asked");
		Fox.press(ask, "Yes");
		assertNotNull(Use.confirm("Server disconnected", 15000), "the session did not end");
		// After the disconnect the program holds no login data until Use.relogin.
		assertNull(Fox.ui(() -> Fox.fox().getLoginData()));
		Use.relogin();
		assertNotEquals(before, Fox.ui(() -> Fox.fox().getLoginData().getSessionId()));
		Fox.command("com.cydalia.foxcfgr.command.diagnostics", null);
		Shell again = Fox.dialog("Refresh", 10000);
		assertNotNull(again, "no diagnostics after the reboot");
		// Exactly one active session means every session from before the reboot is gone.
		assertEquals("1", Fox.ui(() -> textAfter(again, "Active sessions")), "sessions from before the reboot are still there");
		Fox.press(again, "Close");
	}

	/**
	 * Scans the dialog's controls in order. After the first Label whose text starts with the
	 * label, it returns the next Text control found anywhere later. Example: Label "Active
	 * sessions:" followed by Text "1" gives "1". It gives null if no label matches or no Text
	 * follows.
	 */
	private static String textAfter(Shell dlg, String label) {
		List<Control> all = Fox.controls(dlg);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof Label && ((Label) all.get(i)).getText().startsWith(label)) {
				for (int j = i + 1; j < all.size(); j++) {
					if (all.get(j) instanceof Text) {
						return ((Text) all.get(j)).getText();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Recursive. Each node adds 1 when its name equals the given name, then adds the count of its
	 * children; a null child list adds 0. Two matching gateways, one nested under another node,
	 * give 2.
	 */
	private static long count(java.util.List<FoxNode> nodes, String name) {
		long c = 0;
		for (FoxNode n : nodes) {
			c += name.equals(n.getName()) ? 1 : 0;
			c += n.getFoxNodes() == null ? 0 : count(n.getFoxNodes(), name);
		}
		return c;
	}
}
