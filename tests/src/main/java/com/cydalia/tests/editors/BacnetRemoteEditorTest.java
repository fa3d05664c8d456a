package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** BACnet remote: objects scanned (BacnetScanDlg), all chosen, created on the controller and shown by name after reopening. */
class BacnetRemoteEditorTest {

	@Test
	void scannedObjectsAreConfiguredAndCreated() {
		Fox.login();
		FoxNode n = Fox.node("fox.bacnet.remote");
		Object ed = Ed.open(n);
		Fox.async(() -> Ed.click(ed, "Scan BACnet"));
		Shell dlg = Fox.dialog("Scan BACnet", 5000);
		Fox.expect("scan result listed", () -> Fox.ui(() -> Fox.controls(dlg, Tree.class).get(0).getItemCount()) == 2);
		Object scan = Ed.get(ed, "dlg");
		Button all = Ed.get(scan, "selectAllCheckBox");
		Fox.ui(() -> {
			all.setSelection(true);
			all.notifyListeners(SWT.Selection, new Event());
		});
		Ed.shot("bacnet-scan");
		Fox.press(dlg, "OK");
		Fox.expect("three objects configured", () -> String.valueOf(Ed.prop(n, "conf")).split("\"i\"").length == 4);
		Ed.click(ed, "Create BACnet");
		Fox.expect("objects created", () -> Fox.ui(() -> count(n)) == 3);
		Object again = Ed.reopen(ed, n);
		Fox.expect("names shown", () -> names(again).contains("Window contact"));
		Ed.shot("bacnet-remote");
		Ed.close(again);
	}

	private static int count(FoxNode n) {
		int c = "fox.bacobj".equals(n.getDescId()) ? 1 : 0;
		for (FoxNode k : n.getFoxNodes() == null ? java.util.List.<FoxNode>of() : n.getFoxNodes()) {
			c += count(k);
		}
		return c;
	}

	private static String names(Object ed) {
		TreeViewer v = Ed.get(ed, "viewer");
		return Fox.ui(() -> {
			v.expandAll();
			StringBuilder b = new StringBuilder();
			add(v.getTree().getItems(), b);
			return b.toString();
		});
	}

	private static void add(TreeItem[] items, StringBuilder b) {
		for (TreeItem i : items) {
			b.append(i.getText(0)).append(';');
			add(i.getItems(), b);
		}
	}
}
