package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.ZoneMatrixEditorPart;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneGroupData;
import com.cydalia.tests.Fox;

/** A zone's user, device and mute picked in its cells show as the controller answers; switched off in OffDlg it gets the switch-off command; a zone whose config was emptied is listed without users. */
class ZoneMatrixEditorTest {

	@Test
	void switchZoneOff() {
		ZoneMatrixEditorPart e = AvEditors.open("fox.multiroom.matrix", ZoneMatrixEditorPart.class);
		Fox.expect("zones listed", () -> AvEditors.rows(e, 0) > 0);
		TableViewer v = Ed.get(e, "tableViewer");
		ZoneGroupData zone = Fox.ui(() -> (ZoneGroupData) v.getElementAt(0));
		Fox.ui(() -> v.setSelection(new StructuredSelection(zone)));
		// the first user group, then its first device, then mute: each cell as its combo or check box sets it
		edit(v, 2, zone, 0);
		Fox.expect("user shown", () -> zone.getUsers().get(0).getName().equals(v.getTable().getItem(0).getText(2)));
		Fox.expect("the user's devices offered", () -> !zone.getSelectableDevices().isEmpty());
		edit(v, 3, zone, 0);
		Fox.expect("device shown", () -> zone.getSelectableDevices().get(0).getFoxNode().getName().equals(v.getTable().getItem(0).getText(3)));
		edit(v, 5, zone, true);
		Fox.expect("mute shown", () -> zone.isMute());
		Fox.shot("zonematrix");
		Fox.async(() -> Ed.invoke(e, "off"));
		AvEditors.fillAndOk(Fox.dialog(null, 5000));
		FoxNode n = zone.getNode();
		Fox.expect("switch-off sent", () -> Fox.ui(() -> n.getInputValues().containsKey("switchoff")));
		AvEditors.close(e);
	}

	@Test
	void opensWithEmptiedZoneConfig() {
		Fox.login();
		FoxNode zg = Fox.node("fox.multiroom.zonegrp");
		String config = Ed.prop(zg, "config");
		// the zone group's Config property emptied in the Properties view
		Ed.setProp(zg, "config", "");
		ZoneMatrixEditorPart e = AvEditors.open("fox.multiroom.matrix", ZoneMatrixEditorPart.class);
		Fox.expect("zones listed", () -> AvEditors.rows(e, 0) > 0);
		TableViewer v = Ed.get(e, "tableViewer");
		assertTrue(Fox.ui(() -> ((ZoneGroupData) v.getElementAt(0)).getUsers().isEmpty()));
		AvEditors.close(e);
		Ed.setProp(zg, "config", config);
	}

	private static void edit(TableViewer v, int column, ZoneGroupData zone, Object value) {
		Fox.ui(() -> {
			ViewerColumn c = (ViewerColumn) v.getTable().getColumn(column).getData("org.eclipse.jface.columnViewer");
			Ed.invoke(Ed.invoke(c, "getEditingSupport"), "setValue", zone, value);
		});
	}
}
