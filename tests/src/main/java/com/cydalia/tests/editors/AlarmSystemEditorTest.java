package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The alarm system: an area with a detectors folder and an alarm zone are saved in "config" and "alarmzones"; a zone id that another zone has is not taken; emptied zones open as none. */
class AlarmSystemEditorTest {

	@Test
	void addsAnAreaWithAFolderAndAZone() {
		Fox.login();
		FoxNode alarm = Fox.node("fox.honeywell.mb48");
		Object ed = Ed.open(alarm);
		int before = areas(ed).size();
		Fox.ui(() -> Ed.set(ed, "curSelected", null));
		run(ed, "getActionAddArea", "Area");
		Object area = Fox.ui(() -> areas(ed).get(areas(ed).size() - 1));
		Fox.ui(() -> Ed.set(ed, "curSelected", area));
		run(ed, "getActionAddEntryDetectors", "Detectors");
		TreeViewer zones = Ed.get(ed, "alarmZonesTreeViewer");
		List<String> ids = Fox.ui(() -> Arrays.stream(zones.getTree().getItems()).map(i -> i.getText(1)).collect(Collectors.toList()));
		Ed.call(ed, "addAlarmZone");
		// the new zone's id typed into its cell (on the zones tab) is the id saved
		typeId(zones, ids, "47");
		// an id that another zone has leaves the next new zone's id as it was
		List<String> ids2 = Fox.ui(() -> Arrays.stream(zones.getTree().getItems()).map(i -> i.getText(1)).collect(Collectors.toList()));
		Ed.call(ed, "addAlarmZone");
		String kept = typeId(zones, ids2, "47");
		assertEquals(ids.size() + 2, (int) Fox.ui(() -> zones.getTree().getItemCount()));
		Fox.shot("alarmsystem-zone");
		Ed.save(ed);
		Fox.expect("area stored in the controller", () -> String.valueOf(Ed.prop(alarm, "config")).contains("\"detectors\""));
		Fox.expect("zones stored in the controller", () -> String.valueOf(Ed.prop(alarm, "alarmzones")).contains("\"id\":47")
				&& String.valueOf(Ed.prop(alarm, "alarmzones")).contains("\"id\":" + kept));
		Object again = Ed.reopen(ed, alarm);
		Fox.shot("alarmsystem");
		assertEquals(before + 1, areas(again).size());
		// deleting every area saves an empty config, which the editor reads again on reopening
		for (Object a : Fox.ui(() -> List.copyOf(areas(again)))) {
			Fox.ui(() -> Ed.set(again, "curSelected", a));
			Ed.call(again, "delete");
		}
		Ed.save(again);
		Fox.expect("areas removed in the controller", () -> String.valueOf(Ed.prop(alarm, "config")).isEmpty());
		Object third = Ed.reopen(again, alarm);
		assertEquals(0, areas(third).size());
		Ed.close(third);
	}

	@Test
	void opensWithEmptiedZones() {
		Fox.login();
		FoxNode alarm = Fox.node("fox.honeywell.mb48");
		String zones = Ed.prop(alarm, "alarmzones");
		// the Alarmzones property emptied in the Properties view
		Ed.setProp(alarm, "alarmzones", "");
		Object ed = Ed.open(alarm);
		TreeViewer tv = Ed.get(ed, "alarmZonesTreeViewer");
		assertEquals(0, (int) Fox.ui(() -> tv.getTree().getItemCount()));
		Ed.close(ed);
		Ed.setProp(alarm, "alarmzones", zones);
	}

	/** Types the id into the id cell of the zone whose id is not among ids, on the zones tab; returns its id before. */
	private static String typeId(TreeViewer zones, List<String> ids, String id) {
		return Fox.ui(() -> {
			Control page = zones.getTree();
			while (!(page.getParent() instanceof TabFolder)) {
				page = page.getParent();
			}
			TabFolder tabs = (TabFolder) page.getParent();
			for (TabItem t : tabs.getItems()) {
				if (t.getControl() == page) {
					tabs.setSelection(t);
				}
			}
			TreeItem added = Arrays.stream(zones.getTree().getItems()).filter(i -> !ids.contains(i.getText(1))).findFirst().get();
			String was = added.getText(1);
			zones.editElement(added.getData(), 1);
			List<Text> cells = Fox.controls(zones.getTree(), Text.class);
			cells.get(cells.size() - 1).setText(id);
			zones.applyEditorValue();
			return was;
		});
	}

	private static void run(Object ed, String action, String dialogText) {
		Fox.async(() -> ((Action) Ed.invoke(ed, action)).run());
		Shell dlg = Fox.dialog(dialogText, 5000);
		assertNotNull(dlg, "no name dialog for " + action);
		Fox.press(dlg, "OK");
		Fox.sleep(200);
	}

	private static List<?> areas(Object ed) {
		return Fox.ui(() -> (List<?>) Ed.get(ed, "areas"));
	}
}
