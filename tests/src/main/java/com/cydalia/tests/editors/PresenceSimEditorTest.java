package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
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
		Object ed = Ed11.open(sim);
		Ed11.drop(Fox.ui(() -> ((org.eclipse.jface.viewers.TableViewer) Ed11.get(ed, "tableViewer")).getControl()), light.getId());
		Fox.ui(() -> ((Text) Ed11.get(ed, "txtDuration")).setText("3"));
		Ed11.save(ed);
		Fox.expect("objects stored in the controller", () -> String.valueOf(Ed11.prop(sim, "config")).contains(light.getId())
				&& "3".equals(Ed11.prop(sim, "recdur")));
		press(ed, "btnRecord");
		Fox.expect("recording", () -> ((ImageButton) Ed11.get(ed, "btnRecord")).isSelected());
		press(ed, "btnRecord");
		Fox.expect("recording stopped", () -> !((ImageButton) Ed11.get(ed, "btnRecord")).isSelected());
		press(ed, "btnPlay");
		Fox.expect("playing", () -> ((ImageButton) Ed11.get(ed, "btnPlay")).isSelected());
		Ed11.shot("presencesim");
		press(ed, "btnPlay");
		Fox.expect("stopped", () -> !((ImageButton) Ed11.get(ed, "btnPlay")).isSelected());
		Object again = Ed11.reopen(ed, sim);
		assertTrue(Fox.ui(() -> ((List<?>) Ed11.invoke(Ed11.get(again, "recObjects"), "getRecObjects")).contains(light)));
		assertEquals("3", Fox.ui(() -> ((Text) Ed11.get(again, "txtDuration")).getText()));
		Ed11.close(again);
	}

	private static void press(Object ed, String button) {
		Fox.ui(() -> ((ImageButton) Ed11.get(ed, button)).notifyListeners(SWT.MouseDown, new Event()));
	}
}
