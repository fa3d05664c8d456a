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
		CameraServerEditorPart e = Ed.open("fox.camctrl", CameraServerEditorPart.class);
		int before = Ed.rows(e, 0);
		Ed.click(e, "Add");
		assertEquals(before + 1, Ed.rows(e, 0));
		Ed.save(e);
		Ed.expectProp("fox.camctrl", "conf", "<url>");
		Ed.close(e);
		CameraServerEditorPart again = Ed.open("fox.camctrl", CameraServerEditorPart.class);
		Ed.shot("camserver-added");
		assertEquals(before + 1, Ed.rows(again, 0));
		Fox.ui(() -> {
			Ed.table(again, 0).select(before);
			Ed.table(again, 0).notifyListeners(SWT.Selection, new Event());
		});
		Ed.click(again, "Delete");
		assertEquals(before, Ed.rows(again, 0));
		Ed.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node("fox.camctrl").getProperty("conf")).contains("<url>"));
		Ed.close(again);
	}
}
