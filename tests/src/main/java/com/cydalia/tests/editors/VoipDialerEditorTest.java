package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.VoipDialerEditorPart;
import com.cydalia.tests.Fox;

/** A phone book row added and saved is the node's phonebook property, seen again on reopening; deleting it saves it away. */
class VoipDialerEditorTest {

	@Test
	void addAndDeletePhoneBookRow() {
		AvEditors.addAndDeleteRow("fox.voipdialer", VoipDialerEditorPart.class, "Add", "Delete", "phonebook", "<name>");
	}

	@Test
	void numberTypedInItsColumnIsSaved() {
		VoipDialerEditorPart e = AvEditors.open("fox.voipdialer", VoipDialerEditorPart.class);
		AvEditors.click(e, "Add");
		Table t = AvEditors.table(e, 0);
		TableViewer viewer = Ed.get(e, "viewer");
		// a click into the new row's Number cell opens its editor, as for a user
		Fox.ui(() -> {
			int row = t.getItemCount() - 1;
			t.select(row);
			t.notifyListeners(SWT.Selection, new Event());
			Rectangle r = t.getItem(row).getBounds(1);
			assertTrue(r.width > 0, "Number column hidden");
			Event click = new Event();
			click.button = 1;
			click.x = r.x + r.width / 2;
			click.y = r.y + r.height / 2;
			t.notifyListeners(SWT.MouseDown, click);
			Fox.first(Fox.controls(t, Text.class), x -> x.isVisible()).setText("0301234");
			viewer.applyEditorValue();
		});
		Fox.shot("voipdialer-number");
		AvEditors.save(e);
		AvEditors.expectProp("fox.voipdialer", "phonebook", "\"dial\":\"0301234\"");
		AvEditors.close(e);
	}
}
