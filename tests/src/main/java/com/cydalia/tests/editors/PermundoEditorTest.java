package com.cydalia.tests.editors;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Permundo actuator: a loaded image sent as firmware update, the progress shown from the actuator's answer. */
class PermundoEditorTest {

	@Test
	void updateShowsTheProgress() {
		Fox.login();
		FoxNode n = Fox.node("fox.enocean.psc132");
		Object ed = Ed.open(n);
		// what selectFirmware reads from the chosen .bin file
		Fox.ui(() -> {
			try {
				java.lang.reflect.Field f = ed.getClass().getDeclaredField("fwData");
				f.setAccessible(true);
				f.set(ed, new byte[] { 1, 2, 3, 4 });
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		Ed.click(ed, "Start");
		Label progress = Ed.get(ed, "fwProgress");
		Fox.expect("progress shown", () -> progress.getText().contains("4 bytes"));
		Fox.shot("permundo-update");
		Ed.close(ed);
	}
}
