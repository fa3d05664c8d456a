/*
 * Four tests on the scheduler editor. One adds a schedule through the dialog and checks the stored
 * "data" and the reopened list. One stores an action connection on a missing input key and opens
 * the editor with it. One checks a new schedule dialog's default ticks. The last picks the
 * last-in-month weekday mode and checks that it survives OK, saving and reopening.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.scheduler.SchedCmdObject;
import com.cydalia.foxcfgr.editors.scheduler.ScheduleEntry;
import com.cydalia.tests.Fox;

/** The scheduler: a schedule added through its dialog is saved with the "setdata" command and read again on reopening; an action whose command the target lacks does not stop the editor. */
class SchedulerEditorTest {

	@Test
	void addsAScheduleAndSavesIt() {
		Fox.login();
		FoxNode sched = Fox.node("fox.scheduler");
		Object ed = Ed.open(sched);
		// Counts of schedule entries and start actions before the add; after reopening there must
		// be one more entry and the same number of actions.
		int before = Fox.ui(() -> ((List<?>) Ed.invoke(Ed.get(ed, "schedules"), "getScheduleEntries")).size());
		int actions = Fox.ui(() -> ((List<?>) Ed.get(ed, "schedObjectsStart")).size());
		// add opens a modal dialog, so it is started asynchronously and the test then waits up to
		// 5000 ms for that dialog.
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

	@Test
	void opensWithAnActionWhoseCommandIsGone() {
		Fox.login();
		FoxNode sched = Fox.node("fox.scheduler");
		FoxNode light = Fox.node("fox.light");
		// a stored action on a command the light does not have (any more)
		Fox.ui(() -> Fox.fox().sendAddConnection(sched.getId(), "fire", light.getId(), "gone"));
		Fox.expect("action stored in the controller", () -> gone(sched) != null);
		Object ed = Ed.open(sched);
		List<SchedCmdObject> start = Ed.get(ed, "schedObjectsStart");
		// The editor must open with it and leave that action out of its start actions.
		assertNull(Fox.ui(() -> Fox.first(start, so -> "gone".equals(so.key))), "action without a command listed");
		Ed.close(ed);
		// The connection is looked up again by its target key and deleted, so the scheduler ends
		// without it.
		FoxConnection c = gone(sched);
		Fox.ui(() -> Fox.fox().sendDeleteConnections(c));
		Fox.expect("action removed", () -> gone(sched) == null);
	}

	private static FoxConnection gone(FoxNode n) {
		// Returns the first outgoing connection into key "gone", or null when there are no
		// outgoing connections or none matches.
		return Fox.ui(() -> n.getOutConns() == null ? null : Fox.first(n.getOutConns(), c -> "gone".equals(c.getTargetInKey())));
	}

	@Test
	void newScheduleShowsAllDaysOfTheMonthTicked() {
		Fox.login();
		Object ed = Ed.open(Fox.node("fox.scheduler"));
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no schedule dialog");
		assertTrue(Fox.ui(() -> ((Button) Ed.get(dlg.getData(), "btnDMselAll")).getSelection()), "all days of the month unticked");
		Fox.press(dlg, "Cancel");
		Ed.close(ed);
	}

	@Test
	void weekdayModePickedInTheDialogIsKept() {
		Fox.login();
		FoxNode sched = Fox.node("fox.scheduler");
		Object ed = Ed.open(sched);
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no schedule dialog");
		Fox.ui(() -> {
			Button only = Ed.get(dlg.getData(), "btnSelectedDaysOnly");
			only.setSelection(true);
			// Each widget is set from code and then sent Selection by hand, since setting it fires
			// no listener: selected days only, Sunday unticked, then the last-in-month mode.
			only.notifyListeners(SWT.Selection, new Event());
			Button sunday = Ed.get(dlg.getData(), "btnSunday");
			sunday.setSelection(false);
			sunday.notifyListeners(SWT.Selection, new Event());
			Combo mode = Ed.get(dlg.getData(), "comboWeekday");
			mode.select(ScheduleEntry.WEEKDAY_LAST);
			mode.notifyListeners(SWT.Selection, new Event());
		});
		Fox.press(dlg, "OK");
		List<?> entries = Fox.ui(() -> (List<?>) Ed.invoke(Ed.get(ed, "schedules"), "getScheduleEntries"));
		assertEquals(ScheduleEntry.WEEKDAY_LAST, Fox.ui(() -> ((ScheduleEntry) entries.get(entries.size() - 1)).getWeekdaysFlag()), "last in month lost");
		Ed.save(ed);
		// The stored data must contain a digit from 1 to 7 directly followed by "L"; (?s) lets the
		// match run across line breaks.
		Fox.expect("schedule stored in the controller", () -> String.valueOf(Ed.prop(sched, "data")).matches("(?s).*[1-7]L.*"));
		Object again = Ed.reopen(ed, sched);
		List<?> stored = Fox.ui(() -> (List<?>) Ed.invoke(Ed.get(again, "schedules"), "getScheduleEntries"));
		assertEquals(ScheduleEntry.WEEKDAY_LAST, Fox.ui(() -> ((ScheduleEntry) stored.get(stored.size() - 1)).getWeekdaysFlag()), "last in month lost on saving");
		Ed.close(again);
	}
}
