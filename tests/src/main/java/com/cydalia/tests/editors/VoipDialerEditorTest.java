package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.VoipDialerEditorPart;
import com.cydalia.tests.Fox;

/** A phone book row added and saved is the node's phonebook property, seen again on reopening; deleting it saves it away. */
class VoipDialerEditorTest {

	@Test
	void addAndDeletePhoneBookRow() {
		VoipDialerEditorPart e = Ed.open("fox.voipdialer", VoipDialerEditorPart.class);
		int before = Ed.rows(e, 0);
		Ed.click(e, "Add");
		assertEquals(before + 1, Ed.rows(e, 0));
		Ed.save(e);
		Ed.expectProp("fox.voipdialer", "phonebook", "<name>");
		Ed.close(e);
		VoipDialerEditorPart again = Ed.open("fox.voipdialer", VoipDialerEditorPart.class);
		Ed.shot("voip-added");
		assertEquals(before + 1, Ed.rows(again, 0));
		Fox.ui(() -> {
			Ed.table(again, 0).select(before);
			Ed.table(again, 0).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		Ed.click(again, "Delete");
		Ed.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node("fox.voipdialer").getProperty("phonebook")).contains("<name>"));
		Ed.close(again);
	}
}
