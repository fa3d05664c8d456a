/*
 * Works the DALI RS232 editor through its dialogs and settings panel. Each result is checked in
 * the node's per-address property, "A" followed by the ballast address. addBallast ticks the
 * address in the add dialog, process runs the scan or addressing dialog and reads its log, and
 * selectBallast selects the device row in the tree. Each test uses its own address (5, 7 or 9) and
 * deletes that ballast at the end. Levels are compared as raw DALI values at the controller and as
 * percents in the panel, both converted by DaliDevice.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.dali.DaliDevice;
import com.cydalia.foxcfgr.editors.dali.DaliObject;
import com.cydalia.foxcfgr.editors.dali.DaliSettingsContainer;
import com.cydalia.foxcfgr.ui.DoubleTextField;
import com.cydalia.i18n.Loc;
import com.cydalia.tests.Fox;

/** DALI: a ballast added (AddBallastDlg), found by the scan (DaliScanDlg), addressing started and stopped, ballast deleted;
 * the settings tool item hides and shows the settings panel, whose edit is kept by the controller. */
class DaliEditorTest {

	@Test
	void ballastIsAddedScannedAndDeleted() {
		Fox.login();
		FoxNode n = Fox.node("fox.tridonic.dalirs232");
		Object ed = Ed.open(n);
		addBallast(ed, n, 5);
		// The scan's log must report one device, the ballast just added.
		process(ed, "searchDevices", Loc.get("search_devices"), "Scan finished. 1 Devices");
		process(ed, "daliAddressing", Loc.get("dali_addressing"), "Start scan:");
		selectBallast(ed, 5);
		Ed.call(ed, "deleteDaliDeviceOrRemoveGroup");
		Fox.expect("ballast 5 deleted", () -> Ed.prop(n, "A5") == null);
		Ed.close(ed);
	}

	@Test
	void settingsToolItemHidesAndShowsThePanelWhoseEditIsKept() {
		Fox.login();
		FoxNode n = Fox.node("fox.tridonic.dalirs232");
		Object ed = Ed.open(n);
		addBallast(ed, n, 7);
		DaliSettingsContainer panel = Ed.get(ed, "settingsContainer");
		toggleSettings(ed);
		// Hidden means invisible with an empty tab folder; shown again, the folder must have four
		// tabs.
		Fox.expect("panel hidden", () -> Fox.ui(() -> !panel.isVisible() && Fox.controls(panel, TabFolder.class).get(0).getItemCount() == 0));
		Fox.shot("dali-settings-hidden");
		toggleSettings(ed);
		Fox.expect("panel shown", () -> Fox.ui(() -> panel.isVisible() && Fox.controls(panel, TabFolder.class).get(0).getItemCount() == 4));
		selectBallast(ed, 7);
		// level is the raw DALI value for 50 percent, the value the A7 property must hold after
		// the text is entered.
		int level = DaliDevice.getDALIValue(50.0);
		Fox.ui(() -> {
			// Tab 2 holds the power-on level field. Its text is set and a KeyDown with SWT.CR is
			// sent, as typing and pressing Enter do.
			Fox.controls(panel, TabFolder.class).get(0).setSelection(2);
			Text t = powerOnLevel(panel).getText();
			t.setText("50");
			Event e = new Event();
			e.keyCode = SWT.CR;
			t.notifyListeners(SWT.KeyDown, e);
		});
		Fox.shot("dali-settings-shown");
		// The property is parsed back into a device at address 7, and the raw level is compared,
		// not the percent.
		Fox.expect("power-on level at the controller", () -> DaliDevice.createDaliDevice(Ed.prop(n, "A7"), 7).getPowerOnLevel() == level);
		Object again = Ed.reopen(ed, n);
		DaliSettingsContainer panel2 = Ed.get(again, "settingsContainer");
		selectBallast(again, 7);
		// The expected value is getPercent(level), not 50, so rounding in the conversion does not
		// fail the check.
		Fox.expect("power-on level shown again", () -> Fox.ui(() -> powerOnLevel(panel2).getValue() == DaliDevice.getPercent(level)));
		Ed.call(again, "deleteDaliDeviceOrRemoveGroup");
		Fox.expect("ballast 7 deleted", () -> Ed.prop(n, "A7") == null);
		Ed.close(again);
	}

	/** A scene value read from the controller stays when its field is left unchanged. */
	@Test
	void shownSceneValueIsKeptWhenItsFieldIsLeft() {
		Fox.login();
		FoxNode n = Fox.node("fox.tridonic.dalirs232");
		Object ed = Ed.open(n);
		addBallast(ed, n, 9);
		int level = DaliDevice.getDALIValue(40.0);
		// The scene value is written into the A9 property as JSON without the panel, so what the
		// panel shows later comes from the controller.
		DaliDevice dd = DaliDevice.createDaliDevice(Ed.prop(n, "A9"), 9);
		dd.setSceneValue(1, level);
		Ed.setProp(n, "A9", dd.toJson());
		Object again = Ed.reopen(ed, n);
		DaliSettingsContainer panel = Ed.get(again, "settingsContainer");
		selectBallast(again, 9);
		java.util.List<DoubleTextField> scenes = Ed.get(panel.getScenesComposite(), "sceneSpinners");
		DoubleTextField scene = scenes.get(1);
		Fox.expect("scene 1 shown", () -> Fox.ui(() -> scene.getValue() == DaliDevice.getPercent(level)));
		// The field loses focus with no typing, and both the shown value and the controller's
		// value must stay at the level.
		Fox.ui(() -> scene.getText().notifyListeners(SWT.FocusOut, new Event()));
		assertEquals(DaliDevice.getPercent(level), Fox.ui(() -> scene.getValue()), 0.001, "scene 1 after leaving its field");
		Fox.expect("scene 1 kept at the controller", () -> DaliDevice.createDaliDevice(Ed.prop(n, "A9"), 9).getSceneValue(1) == level);
		Ed.call(again, "deleteDaliDeviceOrRemoveGroup");
		Fox.expect("ballast 9 deleted", () -> Ed.prop(n, "A9") == null);
		Ed.close(again);
	}

	private static DoubleTextField powerOnLevel(DaliSettingsContainer panel) {
		java.util.Map<DoubleTextField, String> fields = Ed.get(panel.getSettingsComposite(), "settingsDTextFields");
		// The settings fields map to keys, and the power-on level field is the one mapped to
		// "pol"; null if none is.
		return Fox.first(new java.util.ArrayList<>(fields.keySet()), f -> "pol".equals(fields.get(f)));
	}

	private static void process(Object ed, String method, String title, String seen) {
		// The dialog method runs asynchronously, and its dialog is found by title. After "Start",
		// the dialog's first Text must come to contain the given string.
		Fox.async(() -> Ed.invoke(ed, method));
		Shell dlg = Fox.dialog(title, 5000);
		Fox.press(dlg, "Start");
		Text log = Fox.ui(() -> Fox.controls(dlg, Text.class).get(0));
		Fox.expect(seen, () -> Fox.ui(() -> log.getText()).contains(seen));
		Fox.shot("dali-" + method);
		Fox.press(dlg, Loc.get("close"));
	}

	/** The settings tool item toggled as a click does: the model item's handler runs through the command. */
	private static void toggleSettings(Object ed) {
		Fox.ui(() -> {
			// The item is found by its command's element id, not by its own.
			MHandledToolItem item = (MHandledToolItem) Fox.first(Fox.partOf(ed).getToolbar().getChildren(),
					e -> e instanceof MHandledToolItem && "com.cydalia.foxcfgr.command.dalieditor.settings".equals(((MHandledToolItem) e).getCommand().getElementId()));
			ToolItem ti = (ToolItem) item.getWidget();
			// setSelection sends no Selection event, so the state is flipped and the event sent by
			// hand; two calls restore the first state.
			ti.setSelection(!ti.getSelection());
			ti.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	private static void addBallast(Object ed, FoxNode n, int address) {
		Fox.async(() -> Ed.invoke(ed, "addDaliDevice"));
		Shell add = Fox.dialog(Loc.get("select_adresses"), 5000);
		Fox.ui(() -> {
			// The address is ticked by matching a button whose text is the number, e.g. "5", and a
			// Selection event is sent.
			Button b = Fox.first(Fox.controls(add, Button.class), x -> String.valueOf(address).equals(x.getText()));
			b.setSelection(true);
			b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Fox.press(add, "OK");
		Fox.expect("ballast " + address + " kept", () -> Ed.prop(n, "A" + address) != null);
	}

	private static void selectBallast(Object ed, int address) {
		TreeViewer v = Ed.get(ed, "viewer");
		Fox.expect("ballast row selected", () -> Fox.ui(() -> {
			v.expandAll();
			TreeItem i = find(v.getTree().getItems(), address);
			if (i != null) {
				v.getTree().setSelection(i);
				// The tree's own setSelection does not notify the viewer, so the viewer's
				// selection is set back to pass it to its listeners.
				v.setSelection(v.getSelection());
			}
			return i != null;
		}));
	}

	private static TreeItem find(TreeItem[] items, int address) {
		for (TreeItem i : items) {
			// A device row counts only under a parent whose object has type 1003, so the same
			// address elsewhere in the tree is skipped.
			if (i.getData() instanceof DaliDevice && ((DaliDevice) i.getData()).getAddress() == address && i.getParentItem() != null
					&& ((DaliObject) i.getParentItem().getData()).getType() == 1003) {
				return i;
			}
			// Depth first: an item's children are searched before its next sibling, and the first
			// match is returned.
			TreeItem r = find(i.getItems(), address);
			if (r != null) {
				return r;
			}
		}
		return null;
	}
}
