package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.CameraServerEditorPart;
import com.cydalia.tests.Fox;

/** A camera row added and saved is in the node's conf, seen again on reopening; deleting it saves it away. */
class CameraServerEditorTest {

	@Test
	void addAndDeleteCamera() {
		CameraServerEditorPart e = AvEditors.open("fox.camctrl", CameraServerEditorPart.class);
		int before = AvEditors.rows(e, 0);
		AvEditors.click(e, "Add");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.save(e);
		AvEditors.expectProp("fox.camctrl", "conf", "<url>");
		AvEditors.close(e);
		CameraServerEditorPart again = AvEditors.open("fox.camctrl", CameraServerEditorPart.class);
		Fox.shot("camserver-added");
		assertEquals(before + 1, AvEditors.rows(again, 0));
		Fox.ui(() -> {
			AvEditors.table(again, 0).select(before);
			AvEditors.table(again, 0).notifyListeners(SWT.Selection, new Event());
		});
		AvEditors.click(again, "Delete");
		assertEquals(before, AvEditors.rows(again, 0));
		AvEditors.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node("fox.camctrl").getProperty("conf")).contains("<url>"));
		AvEditors.close(again);
	}
}
