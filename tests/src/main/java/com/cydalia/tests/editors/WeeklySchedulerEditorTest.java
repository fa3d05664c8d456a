package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.weeklysched.EditPointDlg;
import com.cydalia.foxcfgr.editors.weeklysched.SchedPoint;
import com.cydalia.i18n.Loc;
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

	@Test
	void switchPointTakesAMinuteAfterHalfPast() {
		Fox.login();
		Object ed = Ed.open(Fox.node("fox.hvac.weeklysched"));
		Ed.call(ed, "addPoint", 3, 10, 1);
		SchedPoint point = Fox.ui(() -> {
			List<?> l = (List<?>) Ed.invoke(Ed.invoke(Ed.get(ed, "profileContainer"), "getCurrentSelected"), "getSchedPoints");
			return (SchedPoint) l.get(l.size() - 1);
		});
		Fox.async(() -> new EditPointDlg(Fox.display().getActiveShell(), point).open());
		Shell dlg = Fox.dialog(Loc.get("edit_point"), 5000);
		assertNotNull(dlg, "no edit point dialog");
		Fox.ui(() -> Fox.first(Fox.controls(dlg, Text.class), t -> (t.getStyle() & SWT.READ_ONLY) == 0).setText("50"));
		Fox.press(dlg, "OK");
		assertEquals(50, Fox.ui(() -> point.getMin()));
		Ed.close(ed);
	}

	private static int points(Object ed) {
		return Fox.ui(() -> ((List<?>) Ed.invoke(Ed.invoke(Ed.get(ed, "profileContainer"), "getCurrentSelected"), "getSchedPoints")).size());
	}
}
