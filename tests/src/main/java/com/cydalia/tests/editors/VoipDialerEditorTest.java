package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.VoipDialerEditorPart;
import com.cydalia.tests.Fox;

/** A phone book row added and saved is the node's phonebook property, seen again on reopening; deleting it saves it away. */
class VoipDialerEditorTest {

	@Test
	void addAndDeletePhoneBookRow() {
		VoipDialerEditorPart e = AvEditors.open("fox.voipdialer", VoipDialerEditorPart.class);
		int before = AvEditors.rows(e, 0);
		AvEditors.click(e, "Add");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.save(e);
		AvEditors.expectProp("fox.voipdialer", "phonebook", "<name>");
		AvEditors.close(e);
		VoipDialerEditorPart again = AvEditors.open("fox.voipdialer", VoipDialerEditorPart.class);
		Fox.shot("voip-added");
		assertEquals(before + 1, AvEditors.rows(again, 0));
		Fox.ui(() -> {
			AvEditors.table(again, 0).select(before);
			AvEditors.table(again, 0).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		AvEditors.click(again, "Delete");
		AvEditors.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node("fox.voipdialer").getProperty("phonebook")).contains("<name>"));
		AvEditors.close(again);
	}
}
