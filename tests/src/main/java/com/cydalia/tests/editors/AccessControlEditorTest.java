/*
 * Drives the editor of the fox.auth node through reflection helpers and its modal dialogs. It adds
 * a lock and gives it a key, then attaches a time restriction through the editor's cell button,
 * checking after each step that the node's "config" property contains the change. It then reopens
 * the editor to check the stored lock and scheduler. Last, it removes the scheduler through the
 * editor's callback and checks that the row and the property lose it. Each dialog opens from an
 * async call, because the editor method blocks until the dialog closes while the test thread
 * answers it.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/**
 * The access control: a lock added through its dialog gets a key (SelectObjectsDlg) and a time restriction
 * (SelectTimeRestrictionDlg), which stays when its cell is opened again and left without a choice and goes with its
 * scheduler; all are kept in "config".
 */
class AccessControlEditorTest {

	@Test
	void addsALockWithAKey() {
		Fox.login();
		FoxNode auth = Fox.node("fox.auth");
		FoxNode key = Fox.node("fox.key");
		Object ed = Ed.open(auth);
		// The suffix is nanoTime modulo 1000, 0 to 999, so a name such as "Door 417" seldom
		// repeats across runs.
		String name = "Door " + System.nanoTime() % 1000;
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no lock dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText(name));
		Fox.press(dlg, "OK");
		Fox.expect("lock stored in the controller", () -> String.valueOf(Ed.prop(auth, "config")).contains(name));
		// The newest lock is taken to be the last element of getLocks.
		Object lock = Fox.ui(() -> last(Ed.invoke(Ed.get(ed, "modelContainer"), "getLocks")));
		Fox.ui(() -> ((TreeViewer) Ed.get(ed, "lockTreeViewer")).setSelection(new StructuredSelection(lock)));
		Fox.async(() -> Ed.invoke(ed, "addKey"));
		Shell keys = Fox.dialog(null, 5000);
		assertNotNull(keys, "no key dialog");
		Ed.check(keys, key);
		Fox.shot("auth-keys");
		Fox.press(keys, "OK");
		// The key is looked for as the JSON pair "k":"<key id>" in the config text.
		Fox.expect("key of the lock stored", () -> String.valueOf(Ed.prop(auth, "config")).contains("\"k\":\"" + key.getId() + "\""));
		FoxNode sched = Fox.node("fox.scheduler");
		TreeViewer tree = Ed.get(ed, "lockTreeViewer");
		Object ad = Fox.ui(() -> last(Ed.invoke(lock, "getAccessDefs")));
		Fox.ui(() -> tree.editElement(ad, 1));
		// Opening column 1 of the access definition shows a cell editor whose first Button opens
		// the time restriction dialog. It is pressed asynchronously because that dialog is modal.
		Fox.async(() -> Fox.press(Fox.controls(tree.getTree(), Button.class).get(0)));
		Shell times = Fox.dialog(null, 5000);
		assertNotNull(times, "no time restriction dialog");
		Fox.press(times, "show all");
		Fox.ui(() -> {
			Table t = Fox.controls(times, Table.class).get(0);
			TableItem row = Fox.first(List.of(t.getItems()), i -> i.getText().equals(sched.getName()));
			t.setSelection(row);
			// Table.setSelection does not fire listeners, so a Selection event carrying the row is
			// sent so the dialog registers the choice.
			Event e = new Event();
			e.item = row;
			t.notifyListeners(SWT.Selection, e);
		});
		Fox.press(times, "OK");
		Fox.expect("time restriction stored", () -> String.valueOf(Ed.prop(auth, "config")).contains("\"s\":"));
		// Opening the cell again and applying it without a choice must keep the scheduler set
		// earlier.
		Fox.ui(() -> tree.editElement(ad, 1));
		Fox.ui(() -> tree.applyEditorValue());
		assertNotNull(Fox.ui(() -> Ed.invoke(ad, "getScheduler")), "time restriction dropped by leaving its cell");
		Object again = Ed.reopen(ed, auth);
		Fox.shot("auth");
		Object reread = Fox.ui(() -> last(Ed.invoke(Ed.get(again, "modelContainer"), "getLocks")));
		assertTrue(Fox.ui(() -> String.valueOf(Ed.invoke(reread, "getName")).equals(name)));
		Object readAd = Fox.ui(() -> last(Ed.invoke(reread, "getAccessDefs")));
		assertEquals(sched.getName(), Fox.ui(() -> Ed.invoke(Ed.invoke(readAd, "getScheduler"), "getName")));
		// the scheduler removed in the time restriction dialog (its callback): the key's row shows "anytime" again
		TreeViewer readTree = Ed.get(again, "lockTreeViewer");
		// Calls removeSchedDef with the scheduler's id, as the dialog's callback does. The key's
		// column 1 then reads "Anytime" and "s" leaves the config.
		Ed.call(again, "removeSchedDef", Fox.ui(() -> Ed.invoke(Ed.invoke(readAd, "getScheduler"), "getId")));
		assertEquals("Anytime", Fox.ui(() -> ((TreeItem) readTree.testFindItem(readAd)).getText(1)));
		Fox.expect("time restriction removed in the controller", () -> !String.valueOf(Ed.prop(auth, "config")).contains("\"s\":"));
		Ed.close(again);
	}

	/**
	 * Returns the last element and throws IndexOutOfBoundsException on an empty list, since the
	 * index is -1.
	 */
	private static Object last(Object list) {
		List<?> l = (List<?>) list;
		return l.get(l.size() - 1);
	}
}
