/*
 * Runs the BACnet remote editor through scanning, creating, deleting and polling. The scan
 * dialog's objects are all chosen and written into the node's "conf" property. They are created as
 * object nodes, and one is deleted. A poll interval is set on another, and each step is checked
 * both in "conf" and in a reopened editor. The helpers read rows from the editor's "viewer" tree.
 */
package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/**
 * BACnet remote: objects scanned (BacnetScanDlg), all chosen, created on the controller and shown with all columns after
 * reopening; one deleted, a poll interval set (PollIntervalDlg), both seen again after reopening.
 */
class BacnetRemoteEditorTest {

	@Test
	void scannedObjectsAreConfiguredAndCreated() {
		Fox.login();
		FoxNode n = Fox.node("fox.bacnet.remote");
		Object ed = Ed.open(n);
		// The click runs asynchronously because the scan dialog blocks until it is closed;
		// Fox.dialog then waits for it by title.
		Fox.async(() -> Ed.click(ed, "Scan BACnet"));
		Shell dlg = Fox.dialog("Scan BACnet", 5000);
		Fox.expect("scan result listed", () -> Fox.ui(() -> Fox.controls(dlg, Tree.class).get(0).getItemCount()) == 2);
		// The dialog object is read from the editor's "dlg" field to reach its select-all
		// checkbox.
		Object scan = Ed.get(ed, "dlg");
		Button all = Ed.get(scan, "selectAllCheckBox");
		Fox.ui(() -> {
			all.setSelection(true);
			// SWT's setSelection fires no listeners, so the Selection event is sent by hand to run
			// the dialog's select-all handling.
			all.notifyListeners(SWT.Selection, new Event());
		});
		Fox.shot("bacnet-scan");
		Fox.press(dlg, "OK");
		// Splitting on "i" in quotes gives one more piece than there are occurrences, so a length
		// of 4 means three configured objects.
		Fox.expect("three objects configured", () -> String.valueOf(Ed.prop(n, "conf")).split("\"i\"").length == 4);
		Ed.click(ed, "Create BACnet");
		Fox.expect("objects created", () -> Fox.ui(() -> count(n)) == 3);
		// delete, in the editor where the objects were just created, takes the object node away
		// and sends the configuration without it
		select(ed, "Window contact");
		Ed.click(ed, "Delete BACnet");
		Fox.expect("object deleted", () -> Fox.ui(() -> count(n)) == 2 && !Ed.labels(ed, "viewer").contains("Window contact"));
		Fox.expect("configuration sent without it", () -> !Ed.prop(n, "conf").contains("\"t\":3"));
		Object again = Ed.reopen(ed, n);
		Fox.expect("names shown", () -> Ed.labels(again, "viewer").contains("Supply temperature"));
		Fox.shot("bacnet-remote");
		// Six cells joined by "|": name, then 1, the unit, the device, an empty fifth cell, and
		// the poll text.
		Fox.expect("all columns shown", () -> row(again, "Outside temperature").equals("Outside temperature|1|\u00b0C|Roof sensor||No polling"));
		select(again, "Outside temperature");
		Fox.async(() -> Ed.click(again, "Set poll"));
		Shell poll = Fox.dialog("Poll interval", 5000);
		Fox.ui(() -> Fox.controls(poll, Text.class).get(0).setText("30"));
		Fox.press(poll, "Update");
		Fox.expect("poll interval sent", () -> Ed.prop(n, "conf").contains("\"p\":30"));
		Object third = Ed.reopen(again, n);
		Fox.expect("poll interval shown", () -> row(third, "Outside temperature").endsWith("|30s") && !Ed.labels(third, "viewer").contains("Window contact"));
		Fox.shot("bacnet-remote-poll");
		Ed.close(third);
	}

	/**
	 * Expands the whole tree and searches only the second level, that is, the children of
	 * top-level items, comparing column 0. It returns null if no item matches. It must run on the
	 * UI thread, as row and select do.
	 */
	private static TreeItem item(Object ed, String name) {
		TreeViewer v = Ed.get(ed, "viewer");
		v.expandAll();
		for (TreeItem t : v.getTree().getItems()) {
			for (TreeItem i : t.getItems()) {
				if (name.equals(i.getText(0))) {
					return i;
				}
			}
		}
		return null;
	}

	/** The texts of the row's cells, "|"-separated. */
	private static String row(Object ed, String name) {
		return Fox.ui(() -> {
			TreeItem i = item(ed, name);
			StringBuilder b = new StringBuilder();
			// The loop reads at most six cells; a missing row gives an empty string, so the checks
			// fail instead of throwing.
			for (int c = 0; i != null && c < 6; c++) {
				b.append(c > 0 ? "|" : "").append(i.getText(c));
			}
			return b.toString();
		});
	}

	private static void select(Object ed, String name) {
		TreeViewer v = Ed.get(ed, "viewer");
		Fox.ui(() -> v.setSelection(new StructuredSelection(item(ed, name).getData()), true));
	}

	/**
	 * Counts the nodes with the descriptor id fox.bacobj in the whole subtree, the node itself
	 * included; a null child list counts as no children.
	 */
	private static int count(FoxNode n) {
		int c = "fox.bacobj".equals(n.getDescId()) ? 1 : 0;
		for (FoxNode k : n.getFoxNodes() == null ? java.util.List.<FoxNode>of() : n.getFoxNodes()) {
			c += count(k);
		}
		return c;
	}
}
