/*
 * Drives the presence simulation editor. A light dropped into its table and a duration of 3 are
 * saved as "config" and "recdur". Record and Play are switched on and off through their image
 * buttons, and the continuous recording box is ticked. Reopening must list the light among the
 * recorded objects and show the duration 3.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/** The presence simulation: a dropped light is recorded, the timing saved; record and play follow the controller's outputs. */
class PresenceSimEditorTest {

	@Test
	void recordsADroppedObjectAndPlays() {
		Fox.login();
		FoxNode sim = Fox.node("fox.presencesimulator");
		FoxNode light = Fox.node("fox.light");
		Object ed = Ed.open(sim);
		Ed.drop(Fox.ui(() -> ((org.eclipse.jface.viewers.TableViewer) Ed.get(ed, "tableViewer")).getControl()), light.getId());
		Fox.ui(() -> ((Text) Ed.get(ed, "txtDuration")).setText("3"));
		Ed.save(ed);
		Fox.expect("objects stored in the controller", () -> String.valueOf(Ed.prop(sim, "config")).contains(light.getId())
				&& "3".equals(Ed.prop(sim, "recdur")));
		press(ed, "btnRecord");
		// Each press is followed by a wait on the button's selected state, so the next press comes
		// only after the state has changed.
		Fox.expect("recording", () -> ((ImageButton) Ed.get(ed, "btnRecord")).isSelected());
		press(ed, "btnRecord");
		Fox.expect("recording stopped", () -> !((ImageButton) Ed.get(ed, "btnRecord")).isSelected());
		press(ed, "btnPlay");
		Fox.expect("playing", () -> ((ImageButton) Ed.get(ed, "btnPlay")).isSelected());
		Fox.shot("presencesim");
		press(ed, "btnPlay");
		Fox.expect("stopped", () -> !((ImageButton) Ed.get(ed, "btnPlay")).isSelected());
		// continuous recording ticked stays ticked when the controller's update comes back
		Button conrec = Ed.get(ed, "chkContRecording");
		Fox.ui(() -> Fox.press(conrec));
		Fox.expect("continuous recording at the controller", () -> "true".equals(Ed.prop(sim, "conrec")));
		// The pause lets the controller's update come back before the box is read; it must still
		// be ticked afterwards.
		Fox.sleep(300);
		assertTrue(Fox.ui(() -> conrec.getSelection()), "continuous recording unticked");
		Object again = Ed.reopen(ed, sim);
		assertTrue(Fox.ui(() -> ((List<?>) Ed.invoke(Ed.get(again, "recObjects"), "getRecObjects")).contains(light)));
		assertEquals("3", Fox.ui(() -> ((Text) Ed.get(again, "txtDuration")).getText()));
		Ed.close(again);
	}

	private static void press(Object ed, String button) {
		// The ImageButton is pressed by sending it a MouseDown with an empty Event.
		Fox.ui(() -> ((ImageButton) Ed.get(ed, button)).notifyListeners(SWT.MouseDown, new Event()));
	}
}
