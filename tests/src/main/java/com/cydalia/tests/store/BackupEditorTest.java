package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.BackupEditorPart;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.tests.Fox;

/**
 * The backup editor: the fox.backup node pointed at the backup stand-in lists the account's backups; delete one;
 * "Create backup now" has the controller store its backup there, listed after Refresh; after a change of the
 * configuration the next one is listed beside it.
 */
class BackupEditorTest {

	@Test
	void listAndDeleteBackups() {
		Fox.login();
		FoxNode node = Fox.node("fox.backup");
		String server = "127.0.0.1:" + Integer.getInteger("fox.test.backupport");
		Fox.ui(() -> {
			Fox.fox().sendUpdateProperty("server", server, node.getId());
			Fox.fox().sendUpdateProperty("user", "backup-home", node.getId());
			Fox.fox().sendUpdateProperty("pwd", "backup", node.getId());
		});
		Fox.expect("server property not set", () -> server.equals(node.getProperty("server")) && "backup".equals(node.getProperty("pwd")));
		Fox.ui(() -> Fox.tree(false).expandAll());
		int lists = Fox.events("backupListEntries").size();
		BackupEditorPart editor = (BackupEditorPart) Fox.openEditor(node);
		Composite c = Fox.ui(() -> (Composite) Fox.partOf(editor).getWidget());
		Table table = Fox.ui(() -> Fox.controls(c, Table.class).get(0));
		// all the account's backups, not only this controller's
		listAll(c, lists);
		Fox.expect("no backups listed", () -> table.getItemCount() == 2);
		Fox.shot("backup-list");
		Fox.ui(() -> {
			table.setSelection(0);
			Event e = new Event();
			e.item = table.getItem(0);
			table.notifyListeners(SWT.Selection, e);
		});
		Store.click(c, "Delete");
		Fox.expect("backup not deleted", () -> table.getItemCount() == 1);
		// the stand-in lists one backup when the editor is opened again
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(editor), true));
		int listsAgain = Fox.events("backupListEntries").size();
		BackupEditorPart again = (BackupEditorPart) Fox.openEditor(node);
		Composite c2 = Fox.ui(() -> (Composite) Fox.partOf(again).getWidget());
		listAll(c2, listsAgain);
		Table t2 = Fox.ui(() -> Fox.controls(c2, Table.class).get(0));
		Fox.expect("the stand-in still lists the deleted backup", () -> t2.getItemCount() == 1);
		assertEquals(1, Fox.ui(() -> t2.getItemCount()));
		long states = states(node);
		Store.pressExact(c2, "Create backup now");
		Fox.expect("the controller did not answer the backup", () -> states(node) > states);
		Store.click(c2, "Refresh");
		String serial = Fox.ui(() -> Fox.fox().getLoginData().getCoreSerial());
		Fox.expect("the controller's backup not listed", () -> t2.getItemCount() == 2
				&& (serial.equals(t2.getItem(0).getText(5)) || serial.equals(t2.getItem(1).getText(5))));
		Fox.shot("backup-now");
		// after a change of the configuration the controller's next backup is a new row, not the earlier one replaced
		String local = "localhost:" + Integer.getInteger("fox.test.backupport");
		Fox.ui(() -> Fox.fox().sendUpdateProperty("server", local, node.getId()));
		Fox.expect("server property not changed", () -> local.equals(node.getProperty("server")));
		long states2 = states(node);
		Store.pressExact(c2, "Create backup now");
		Fox.expect("the controller did not answer the second backup", () -> states(node) > states2);
		Store.click(c2, "Refresh");
		Fox.expect("the backup after the change not listed as a new row", () -> t2.getItemCount() == 3);
		Fox.shot("backup-after-change");
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(again), true));
	}

	/** How many "state" outputs of the backup node the program got. */
	private static long states(FoxNode node) {
		return Fox.events("updateEvent").stream()
				.filter(e -> ((FoxEvent) e).getNode() == node && "state".equals(((FoxEvent) e).getKey())).count();
	}

	/**
	 * Ticks "all backups" once the login's list of this controller's backups has come: its late
	 * reply would otherwise replace the full list (and the selection) after the test read it.
	 */
	private static void listAll(Composite c, int lists) {
		Fox.expect("the controller's backups not listed", () -> Fox.events("backupListEntries").size() > lists);
		Fox.ui(() -> Fox.press(Fox.first(Fox.controls(c, Button.class), b -> (b.getStyle() & SWT.CHECK) != 0)));
	}
}
