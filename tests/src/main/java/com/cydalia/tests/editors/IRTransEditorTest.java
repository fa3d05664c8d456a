package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.IRTransEditorPart;
import com.cydalia.tests.Fox;

/** A device added by its dialog gets a code learned by the gateway; saved, both are in the node's conf. */
class IRTransEditorTest {

	@Test
	void addDeviceAndLearnCode() {
		IRTransEditorPart e = Ed.open("fox.irtrans", IRTransEditorPart.class);
		int before = Ed.rows(e, 0);
		Ed.clickAsync(e, "Add device");
		Ed.fillAndOk(Fox.dialog(null, 5000), "Beamer");
		assertEquals(before + 1, Ed.rows(e, 0));
		Ed.click(e, "Scan");
		Ed.fillAndOk(Fox.dialog(null, 10000), "Power");
		Ed.save(e);
		Ed.expectProp("fox.irtrans", "conf", "\"Power\"");
		Ed.close(e);
		IRTransEditorPart again = Ed.open("fox.irtrans", IRTransEditorPart.class);
		Ed.shot("irtrans-learned");
		assertEquals(before + 1, Ed.rows(again, 0));
		Ed.close(again);
	}
}
