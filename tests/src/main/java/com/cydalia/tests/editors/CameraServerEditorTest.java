package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.CameraServerEditorPart;

/** A camera row added and saved is in the node's conf, seen again on reopening; deleting it saves it away. */
class CameraServerEditorTest {

	@Test
	void addAndDeleteCamera() {
		AvEditors.addAndDeleteRow("fox.camctrl", CameraServerEditorPart.class, "Add", "Delete", "conf", "<url>");
	}
}
