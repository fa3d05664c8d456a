/*
 * Opens the streamer editor, waits for its two stations, selects the second row and plays it; the
 * controller's "setradiostation" input must then read "2".
 */
package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.LinnStreamerEditorPart;
import com.cydalia.tests.Fox;

/** The streamer's radio stations are listed; playing one selects it on the controller. */
class LinnStreamerEditorTest {

	@Test
	void listAndPlayStation() {
		LinnStreamerEditorPart e = AvEditors.open("fox.upnp.linn.sekritdsm", LinnStreamerEditorPart.class);
		Fox.expect("stations listed", () -> AvEditors.rows(e, 0) == 2);
		Fox.shot("linn-stations");
		TableViewer v = Ed.get(e, "viewer");
		// Row index 1 is the second of the two stations; the check below expects "2" for it.
		Fox.ui(() -> v.setSelection(new StructuredSelection(v.getElementAt(1))));
		Ed.call(e, "play");
		Fox.expect("station 2 set", () -> "2".equals(String.valueOf(Fox.node("fox.upnp.linn.sekritdsm").getInput("setradiostation"))));
		AvEditors.close(e);
	}
}
