package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The scheduler: a schedule added through its dialog is saved with the "setdata" command and read again on reopening. */
class SchedulerEditorTest {

	@Test
	void addsAScheduleAndSavesIt() {
		Fox.login();
		FoxNode sched = Fox.node("fox.scheduler");
		Object ed = Ed.open(sched);
		int before = Fox.ui(() -> ((List<?>) Ed.invoke(Ed.get(ed, "schedules"), "getScheduleEntries")).size());
		int actions = Fox.ui(() -> ((List<?>) Ed.get(ed, "schedObjectsStart")).size());
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no schedule dialog");
		Fox.shot("scheduler-dialog");
		Fox.press(dlg, "OK");
		Ed.save(ed);
		Fox.expect("schedule stored in the controller", () -> String.valueOf(Ed.prop(sched, "data")).contains("cron"));
		Object again = Ed.reopen(ed, sched);
		Fox.shot("scheduler");
		assertEquals(before + 1, Fox.ui(() -> ((List<?>) Ed.invoke(Ed.get(again, "schedules"), "getScheduleEntries")).size()));
		assertEquals(actions, Fox.ui(() -> ((List<?>) Ed.get(again, "schedObjectsStart")).size()), "actions kept");
		Ed.close(again);
	}
}
