/*
 * Exercises the user editor's link to a visualisation: if the user already has one, "delete" must
 * remove it, after which the name field must be empty. "add" opens a selection dialog where the
 * visualisation node is checked and confirmed; the user's "visu" property must then hold its id,
 * and the reopened editor must show its name.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The user editor: removing the user's visualisation and assigning one again (SelectObjectDlg). */
class UserEditorTest {

	@Test
	void removesAndAssignsTheVisualisation() {
		Fox.login();
		FoxNode user = Fox.node("fox.user");
		FoxNode visu = Fox.node("fox.visu");
		Object ed = Ed.open(user);
		// The removal step runs only when a visualisation is set, so the test also works on a user
		// without one.
		if (Ed.prop(user, "visu") != null) {
			Ed.call(ed, "delete");
			Fox.expect("visualisation removed", () -> Ed.prop(user, "visu") == null);
		}
		// Checked in both cases, so an unlinked user must also open with an empty name field.
		Fox.expect("name cleared", () -> ((Text) Ed.get(ed, "text")).getText().isEmpty());
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no selection dialog");
		Ed.check(dlg, visu);
		Fox.shot("user-select-visu");
		Fox.press(dlg, "OK");
		Fox.expect("visualisation assigned", () -> visu.getId().equals(Ed.prop(user, "visu")));
		Object again = Ed.reopen(ed, user);
		Fox.shot("user-editor");
		assertEquals(visu.getName(), Fox.ui(() -> ((Text) Ed.get(again, "text")).getText()));
		Ed.close(again);
	}
}
