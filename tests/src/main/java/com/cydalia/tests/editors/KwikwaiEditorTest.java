package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.KwikwaiEditorPart;
import com.cydalia.tests.Fox;

/** A CEC scan fills the node's config with the devices the controller found; the editor lists them. */
class KwikwaiEditorTest {

	@Test
	void scanListsCecDevices() {
		KwikwaiEditorPart e = AvEditors.open("fox.kwikwai", KwikwaiEditorPart.class);
		Ed.call(e, "scan");
		AvEditors.expectProp("fox.kwikwai", "config", "osd_name");
		Fox.expect("two devices listed", () -> AvEditors.rows(e, 0) == 2);
		Fox.shot("kwikwai-scan");
		AvEditors.close(e);
		KwikwaiEditorPart again = AvEditors.open("fox.kwikwai", KwikwaiEditorPart.class);
		assertEquals(2, AvEditors.rows(again, 0));
		AvEditors.close(again);
	}
}
