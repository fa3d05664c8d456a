package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.IRTransEditorPart;
import com.cydalia.tests.Fox;

/** A device added by its dialog gets a code learned by the gateway; saved, both are in the node's conf. */
class IRTransEditorTest {

	@Test
	void addDeviceAndLearnCode() {
		IRTransEditorPart e = AvEditors.open("fox.irtrans", IRTransEditorPart.class);
		int before = AvEditors.rows(e, 0);
		AvEditors.clickAsync(e, "Add device");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Beamer");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.click(e, "Scan");
		AvEditors.fillAndOk(Fox.dialog(null, 10000), "Power");
		AvEditors.save(e);
		AvEditors.expectProp("fox.irtrans", "conf", "\"Power\"");
		AvEditors.close(e);
		IRTransEditorPart again = AvEditors.open("fox.irtrans", IRTransEditorPart.class);
		Fox.shot("irtrans-learned");
		assertEquals(before + 1, AvEditors.rows(again, 0));
		AvEditors.close(again);
	}
}
