package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.ZoneGroupEditorPart;
import com.cydalia.tests.Fox;

/** A user group added in AddDlg and saved is in the node's config and in the tree again on reopening. */
class ZoneGroupEditorTest {

	@Test
	void addUserGroup() {
		ZoneGroupEditorPart e = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
		Fox.async(() -> Ed.invoke(e, "add"));
		Fox.shot("zonegroup-add");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Kids");
		AvEditors.save(e);
		AvEditors.expectProp("fox.multiroom.zonegrp", "config", "Kids");
		AvEditors.close(e);
		ZoneGroupEditorPart again = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
		TreeViewer v = Ed.get(again, "zoneTreeViewer");
		assertTrue(Fox.ui(() -> {
			for (org.eclipse.swt.widgets.TreeItem i : ((Tree) v.getControl()).getItems()) {
				if (i.getText().contains("Kids")) {
					return true;
				}
			}
			return false;
		}), "Kids in the tree");
		AvEditors.close(again);
	}
}
