/*
 * Tests the key chain editor of fox.keychain. A fox.key node is dropped onto the keys table and a
 * second key is added through the new-object wizard. The editor is saved and the "keys" property
 * is checked to hold both. After reopening, the dropped key is selected, deleted and saved, and
 * both the property and the editor's list must shrink by one.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The key chain: a dropped key and a key made with the new-object wizard join "keys"; delete takes one out. */
class AccessControlKeyChainEditorTest {

	@Test
	void addsKeysAndDeletesOne() {
		Fox.login();
		FoxNode chain = Fox.node("fox.keychain");
		FoxNode key = Fox.node("fox.key");
		Object ed = Ed.open(chain);
		// Simulates a drag-and-drop of the key's id onto the table control.
		Ed.drop(Fox.ui(() -> ((TableViewer) Ed.get(ed, "keysTableViewer")).getControl()), key.getId());
		Fox.async(() -> Ed.invoke(ed, "add"));
		Shell wiz = Fox.dialog(null, 5000);
		assertNotNull(wiz, "no new-object wizard");
		Fox.ui(() -> {
			org.eclipse.jface.wizard.WizardDialog wd = (org.eclipse.jface.wizard.WizardDialog) wiz.getData();
			// Calls the wizard page's own add directly. updateButtons then refreshes the Finish
			// button's state before it is pressed.
			Ed.invoke(wd.getCurrentPage(), "add");
			wd.updateButtons();
		});
		Fox.shot("keychain-wizard");
		Fox.press(wiz, "Finish");
		Fox.expect("new key in the chain", () -> keys(ed).size() >= 2);
		Ed.save(ed);
		// "keys" is read as a comma-separated list: at least two entries, one of them the dropped
		// key's id.
		Fox.expect("keys stored in the controller", () -> String.valueOf(Ed.prop(chain, "keys")).split(",").length >= 2
				&& String.valueOf(Ed.prop(chain, "keys")).contains(key.getId()));
		Object again = Ed.reopen(ed, chain);
		Fox.shot("keychain");
		int n = keys(again).size();
		assertTrue(n >= 2);
		Fox.ui(() -> ((TableViewer) Ed.get(again, "keysTableViewer")).setSelection(new StructuredSelection(key)));
		Ed.call(again, "delete");
		Ed.save(again);
		Fox.expect("key taken out in the controller", () -> !String.valueOf(Ed.prop(chain, "keys")).contains(key.getId()));
		// n was counted after reopening, so exactly one key must go.
		assertEquals(n - 1, keys(again).size());
		Ed.close(again);
	}

	private static List<?> keys(Object ed) {
		return Fox.ui(() -> (List<?>) Ed.invoke(Ed.get(ed, "keysContainer"), "getKeys"));
	}
}
