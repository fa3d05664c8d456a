/*
 * Opens two account-linked editors in turn and checks that each editor's account dialog, once
 * logged in to the store, lists the expected account in the first row of a table. accounts()
 * expands the whole tree, opens the editor for the node and presses the named button. Its finally
 * block closes the dialog and hides the editor even when the wait fails, so the second editor
 * starts from the same state as the first.
 */
package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.tests.Fox;

/** The Alexa and Fitbit editors: their account dialogs log in to the store and list the company's accounts. */
class AlexaFitbitTest {

	@Test
	void accountDialogsListTheStoreAccounts() {
		Fox.login();
		accounts("fox.alexa", "Manage Alexa accounts", "alexa-home", "alexa");
		accounts("ch.sallegra.fitbit", "Manage Fitbit accounts", "fitbit-home", "fitbit");
	}

	private static void accounts(String descId, String button, String account, String name) {
		Fox.ui(() -> Fox.tree(false).expandAll());
		AbstractEditor editor = (AbstractEditor) Fox.openEditor(Fox.node(descId));
		Composite c = Fox.ui(() -> (Composite) Fox.partOf(editor).getWidget());
		Fox.shot(name + "-editor");
		// The press is handed to Fox.async, and Fox.dialog then waits up to 10000 ms for the shell
		// titled name + " account".
		Fox.async(() -> Store.pressExact(c, button));
		Shell dlg = Fox.dialog(name + " account", 10000);
		assertNotNull(dlg, "no account dialog for " + name);
		try {
			Store.login(dlg);
			// Any table in the dialog counts, provided its first row's first column equals the
			// expected account.
			assertTrue(Fox.waitFor(() -> Fox.first(Fox.controls(dlg, Table.class),
					t -> t.getItemCount() > 0 && account.equals(t.getItem(0).getText(0))) != null, 10000), "no " + account + " listed");
			Fox.shot(name + "-accounts");
		} finally {
			Fox.ui(() -> dlg.close());
			Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(editor), true));
		}
	}
}
