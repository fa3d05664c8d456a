package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.dali.DaliDevice;
import com.cydalia.foxcfgr.editors.dali.DaliObject;
import com.cydalia.i18n.Loc;
import com.cydalia.tests.Fox;

/** DALI: a ballast added (AddBallastDlg), found by the scan (DaliScanDlg), addressing started and stopped, ballast deleted. */
class DaliEditorTest {

	@Test
	void ballastIsAddedScannedAndDeleted() {
		Fox.login();
		FoxNode n = Fox.node("fox.tridonic.dalirs232");
		Object ed = Ed.open(n);
		Fox.async(() -> Ed.invoke(ed, "addDaliDevice"));
		Shell add = Fox.dialog(Loc.get("select_adresses"), 5000);
		Fox.ui(() -> {
			Button b = Fox.first(Fox.controls(add, Button.class), x -> "5".equals(x.getText()));
			b.setSelection(true);
			b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Fox.press(add, "OK");
		Fox.expect("ballast 5 kept", () -> Ed.prop(n, "A5") != null);
		process(ed, "searchDevices", Loc.get("search_devices"), "Scan finished. 1 Devices");
		process(ed, "daliAddressing", Loc.get("dali_addressing"), "Start scan:");
		TreeViewer v = Ed.get(ed, "viewer");
		Fox.expect("ballast row selected", () -> Fox.ui(() -> {
			v.expandAll();
			TreeItem i = find(v.getTree().getItems());
			if (i != null) {
				v.getTree().setSelection(i);
			}
			return i != null;
		}));
		Ed.call(ed, "deleteDaliDeviceOrRemoveGroup");
		Fox.expect("ballast 5 deleted", () -> Ed.prop(n, "A5") == null);
		Ed.close(ed);
	}

	private static void process(Object ed, String method, String title, String seen) {
		Fox.async(() -> Ed.invoke(ed, method));
		Shell dlg = Fox.dialog(title, 5000);
		Fox.press(dlg, "Start");
		Text log = Fox.ui(() -> Fox.controls(dlg, Text.class).get(0));
		Fox.expect(seen, () -> Fox.ui(() -> log.getText()).contains(seen));
		Ed.shot("dali-" + method);
		Fox.press(dlg, Loc.get("close"));
	}

	private static TreeItem find(TreeItem[] items) {
		for (TreeItem i : items) {
			if (i.getData() instanceof DaliDevice && ((DaliDevice) i.getData()).getAddress() == 5 && i.getParentItem() != null
					&& ((DaliObject) i.getParentItem().getData()).getType() == 1003) {
				return i;
			}
			TreeItem r = find(i.getItems());
			if (r != null) {
				return r;
			}
		}
		return null;
	}
}
