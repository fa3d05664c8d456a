package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.DoorStationEditorPart;
import com.cydalia.tests.Fox;

/** A door and a camera row added and saved are in the node's properties and in the tables again on reopening. */
class DoorStationEditorTest {

	@Test
	void addDoorAndCamera() {
		DoorStationEditorPart e = AvEditors.open("fox.doorstation", DoorStationEditorPart.class);
		int cams = AvEditors.rows(e, 0);
		int doors = AvEditors.rows(e, 1);
		Ed.call(e, "addCam");
		Ed.call(e, "addDoor");
		Fox.shot("doorstation-added");
		AvEditors.save(e);
		AvEditors.expectProp("fox.doorstation", "doors", "<name>");
		AvEditors.expectProp("fox.doorstation", "cameras", "<url>");
		AvEditors.close(e);
		DoorStationEditorPart again = AvEditors.open("fox.doorstation", DoorStationEditorPart.class);
		assertEquals(cams + 1, AvEditors.rows(again, 0));
		assertEquals(doors + 1, AvEditors.rows(again, 1));
		AvEditors.close(again);
	}
}
