package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.ZoneMatrixEditorPart;
import com.cydalia.foxcfgr.editors.zonematrix.ZoneGroupData;
import com.cydalia.tests.Fox;

/** A zone switched off in OffDlg gets the switch-off command on the controller. */
class ZoneMatrixEditorTest {

	@Test
	void switchZoneOff() {
		ZoneMatrixEditorPart e = AvEditors.open("fox.multiroom.matrix", ZoneMatrixEditorPart.class);
		Fox.expect("zones listed", () -> AvEditors.rows(e, 0) > 0);
		TableViewer v = Ed.get(e, "tableViewer");
		ZoneGroupData zone = Fox.ui(() -> (ZoneGroupData) v.getElementAt(0));
		Fox.ui(() -> v.setSelection(new StructuredSelection(zone)));
		Fox.shot("zonematrix");
		Fox.async(() -> Ed.invoke(e, "off"));
		AvEditors.fillAndOk(Fox.dialog(null, 5000));
		FoxNode n = zone.getNode();
		Fox.expect("switch-off sent", () -> Fox.ui(() -> n.getInputValues().containsKey("switchoff")));
		AvEditors.close(e);
	}
}
