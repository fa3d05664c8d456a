/*
 * Drives the Amadeo lock editor from start to finish. It opens the editor through AvEditors, scans
 * the controller's doors and creates a door node for the first scanned door. It then adds one door
 * through the add dialog and deletes another, checking the table rows and the node's config after
 * each step.
 */
package com.cydalia.tests.editors;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.AmadeoEditorPart;
import com.cydalia.foxcfgr.editors.amdeo.AmadeoDoor;
import com.cydalia.tests.Fox;

/** Scanning lists the controller's doors; creating one adds a door node connected to the lock node. */
class AmadeoEditorTest {

	@Test
	void scanAndCreateDoorNode() {
		AmadeoEditorPart e = AvEditors.open("fox.amadeo", AmadeoEditorPart.class);
		Ed.call(e, "getDoors");
		// The scan's result arrives later, so the row count is awaited with Fox.expect rather than
		// asserted at once; the scan is expected to give two rows.
		Fox.expect("scanned doors listed", () -> AvEditors.rows(e, 0) == 2);
		Fox.shot("amadeo-scan");
		TableViewer v = Ed.get(e, "viewer");
		AmadeoDoor front = Fox.ui(() -> (AmadeoDoor) v.getElementAt(0));
		Fox.ui(() -> v.setSelection(new StructuredSelection(front)));
		// The door node's id is not known beforehand, so the node is found by its descriptor id
		// and matched on the scanned door's name.
		Ed.call(e, "fix", front);
		Fox.expect("door node created", () -> Fox.ui(() -> {
			List<com.cydalia.access.FoxNode> doors = Fox.fox().getFoxNodesWithDescId("fox.amadeodoor");
			return doors != null && doors.stream().anyMatch(d -> front.getName().equals(d.getName()));
		}));
		// an added door alone goes into "config"; a scanned door deleted stays away
		Fox.async(() -> Ed.invoke(e, "add"));
		// fillAndOk skips null entries: "Side" goes into the first text field, the second field is
		// left as it was, and "9" goes into the third.
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Side", null, "9");
		Fox.expect("only the added door in config", () -> "9:Side".equals(AvEditors.prop("fox.amadeo", "config")));
		Fox.expect("added and scanned doors listed once", () -> AvEditors.rows(e, 0) == 3);
		AmadeoDoor back = Fox.ui(() -> (AmadeoDoor) v.getElementAt(2));
		Ed.call(e, "delete", back);
		Fox.sleep(500);
		Fox.shot("amadeo-doors");
		// After the delete, two rows must remain and the second of them must not be the door named
		// "Back".
		Fox.expect("deleted door gone", () -> AvEditors.rows(e, 0) == 2 && !"Back".equals(((AmadeoDoor) v.getElementAt(1)).getName()));
		AvEditors.close(e);
	}
}
