/*
 * Drives the licence dialog through a refused licence creation. It records the controller's
 * licence and opens the dialog by its command. It then logs in to the licence server as the
 * dealer, adds or edits a licence, and waits for the server's refusal to be shown. Buttons that
 * open a modal dialog are pressed through Fox.async, so the test thread can wait for the new shell
 * with Fox.dialog. The closing check is one of identity: the login data must still hold the very
 * licence object read at the start.
 */
package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.LicenseInfo;
import com.cydalia.tests.Fox;

/** The licence dialog: a licence server login, then creating a licence, which the licence server refuses. */
class LicenceTest {

	@Test
	void createLicenceIsRefused() {
		Fox.login();
		// Read before anything changes; whether it is null also picks the Add or Edit button below
		// and the title of the dialog to wait for.
		LicenseInfo before = Fox.ui(() -> Fox.fox().getLoginData().getLicenseInfo());
		Fox.command("com.cydalia.foxcfgr.command.licensing", null);
		Shell dlg = Fox.dialog("Licence information", 10000);
		assertNotNull(dlg, "no licence dialog");
		try {
			Fox.shot("licence-info");
			// Pressed asynchronously because the button opens the modal login dialog, which would
			// block a synchronous UI call.
			Fox.async(() -> Fox.press(dlg, "Update licence"));
			Shell login = Fox.dialog("Licence server login", 10000);
			assertNotNull(login, "no licence server login");
			Fox.ui(() -> {
				List<Text> texts = Fox.controls(login, Text.class);
				// The fields are taken by position: the second and third text fields, indices 1
				// and 2, get the dealer credentials, and index 0 keeps its value.
				texts.get(1).setText("dealer");
				texts.get(2).setText("dealer");
			});
			Fox.shot("licence-login");
			// An exact label match, so a button whose label only contains Login is not pressed.
			Store.pressExact(login, "Login");
			assertTrue(Fox.waitFor(() -> shows(dlg, "No licence found on the licence server"), 10000), "the get refusal is not shown");
			// Asynchronous for the same reason as the Update licence press: the button opens a
			// modal dialog.
			Store.clickAsync(dlg, before == null ? "Add" : "Edit");
			Shell create = Fox.dialog(before == null ? "Create licence" : "Edit licence", 10000);
			assertNotNull(create, "no create/edit dialog");
			Fox.ui(() -> Fox.controls(create, Text.class).get(0).setText("Example Home"));
			Fox.shot("licence-create");
			// Blanks the earlier refusal text in the dialog's labels, so the wait after OK
			// succeeds only when the refusal is shown anew.
			Fox.ui(() -> Fox.controls(dlg, Label.class).forEach(l -> l.setText(l.getText().replace("No licence found", "-"))));
			Fox.press(create, "OK");
			assertTrue(Fox.waitFor(() -> shows(dlg, "No licence found on the licence server"), 10000), "the refusal is not shown");
			Fox.shot("licence-refused");
			// assertSame: the refusal must leave the login data's licence object unchanged, a null
			// licence included.
			assertSame(before, Fox.ui(() -> Fox.fox().getLoginData().getLicenseInfo()), "the controller's licence changed");
		} finally {
			// Closed in finally, so a failed assertion does not leave the licence dialog open for
			// the tests that follow.
			Fox.ui(() -> dlg.close());
		}
	}

	/**
	 * True as soon as any label of the shell contains the text.
	 */
	private static boolean shows(Shell s, String text) {
		return Fox.first(Fox.controls(s, Label.class), l -> l.getText().contains(text)) != null;
	}
}
