/*
 * Tests the weekly scheduler editor: adding a switch point and saving must store a profile holding
 * "schedules" in the node's "config" and give one more point on reopening; a point's minute set in
 * EditPointDlg must reach the point; repeated mouse moves over a grid cell must dispose the
 * earlier menu and reuse its add icon. The points helper counts the points of the profile that is
 * currently selected.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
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
		// The second argument to addPoint is 8 plus the current count, so a run after an earlier
		// saved point passes a different value, such as 9 after one point.
		int before = points(ed);
		Ed.call(ed, "addPoint", 2, 8 + before, 1);
		Ed.save(ed);
		// String.valueOf keeps a missing config from throwing; it reads as "null" and the check
		// keeps failing.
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
			// The new point is taken as the last one in the selected profile's list.
			List<?> l = (List<?>) Ed.invoke(Ed.invoke(Ed.get(ed, "profileContainer"), "getCurrentSelected"), "getSchedPoints");
			return (SchedPoint) l.get(l.size() - 1);
		});
		// The dialog is built directly on the new point and opened asynchronously because open
		// blocks until it closes.
		Fox.async(() -> new EditPointDlg(Fox.display().getActiveShell(), point).open());
		Shell dlg = Fox.dialog(Loc.get("edit_point"), 5000);
		assertNotNull(dlg, "no edit point dialog");
		// Only the first Text without SWT.READ_ONLY is typed into.
		Fox.ui(() -> Fox.first(Fox.controls(dlg, Text.class), t -> (t.getStyle() & SWT.READ_ONLY) == 0).setText("50"));
		Fox.press(dlg, "OK");
		assertEquals(50, Fox.ui(() -> point.getMin()));
		Ed.close(ed);
	}

	@Test
	void movingOverTheGridLeavesNoMenusOrIconsBehind() {
		Fox.login();
		Object ed = Ed.open(Fox.node("fox.hvac.weeklysched"));
		// One fixed grid cell, row 1 and column 8 of the composite array.
		Composite cell = Fox.ui(() -> ((Composite[][]) Ed.get(ed, "statisticComposites"))[1][8]);
		Menu first = Fox.ui(() -> {
			move(cell);
			return cell.getMenu();
		});
		Image icon = Fox.ui(() -> icon(cell));
		Fox.ui(() -> move(cell));
		assertTrue(Fox.ui(() -> first.isDisposed()), "the menu of the earlier move is kept");
		// assertSame demands the very same Image object, not an equal one.
		assertSame(icon, Fox.ui(() -> icon(cell)), "the add icons are drawn again on every move");
		Ed.close(ed);
	}

	/**
	 * A synthetic mouse move to the middle of the cell's width and 5 pixels from its top.
	 */
	private static void move(Composite cell) {
		Event e = new Event();
		e.x = cell.getBounds().width / 2;
		e.y = 5;
		cell.notifyListeners(SWT.MouseMove, e);
	}

	/** Fills the cell's menu as showing it does; returns the icon of its first item (add comfort). */
	private static Image icon(Composite cell) {
		// Show and Hide are sent by hand so the menu fills its items without being displayed.
		Menu menu = cell.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		Image image = menu.getItem(0).getImage();
		menu.notifyListeners(SWT.Hide, new Event());
		return image;
	}

	private static int points(Object ed) {
		return Fox.ui(() -> ((List<?>) Ed.invoke(Ed.invoke(Ed.get(ed, "profileContainer"), "getCurrentSelected"), "getSchedPoints")).size());
	}
}
