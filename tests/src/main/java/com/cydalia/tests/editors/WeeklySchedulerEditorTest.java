package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The weekly scheduler: a switch point added to the profile is saved in "config" and shown again on reopening. */
class WeeklySchedulerEditorTest {

	@Test
	void addsASwitchPointAndSavesIt() {
		Fox.login();
		FoxNode ws = Fox.node("fox.hvac.weeklysched");
		Object ed = Ed.open(ws);
		int before = points(ed);
		Ed.call(ed, "addPoint", 2, 8 + before, 1);
		Ed.save(ed);
		Fox.expect("profile stored in the controller", () -> String.valueOf(Ed.prop(ws, "config")).contains("\"schedules\""));
		Object again = Ed.reopen(ed, ws);
		Fox.shot("weeklysched");
		assertEquals(before + 1, points(again));
		Ed.close(again);
	}

	private static int points(Object ed) {
		return Fox.ui(() -> ((List<?>) Ed.invoke(Ed.invoke(Ed.get(ed, "profileContainer"), "getCurrentSelected"), "getSchedPoints")).size());
	}
}
