/*
 * Checks that the system settings editor saves the core name, public host and a time zone picked
 * in a dialog, and shows them again after reopening. The old name is read first, written back at
 * the end and saved, so the node is left as it was found; the host and time zone are not restored.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The system settings editor: name, public host and time zone (TimeZoneDlg) saved to the controller and shown again. */
class SystemSettingsEditorTest {

	@Test
	void savesNameHostAndTimeZone() {
		Fox.login();
		FoxNode sys = Fox.node("fox.system");
		Object ed = Ed.open(sys);
		// Captured before any edit so that the last save can put the node's name back.
		String oldName = Ed.prop(sys, "corename");
		Fox.ui(() -> {
			((Text) Ed.get(ed, "coreNameValueText")).setText("Renamed core");
			((Text) Ed.get(ed, "publicHostText")).setText("home.example.net");
		});
		// The time zone dialog is reached through the part's only way shown here: the first Button
		// whose text is "...".
		Button tz = Fox.ui(() -> Fox.first(Fox.controls((Composite) Fox.partOf(ed).getWidget(), Button.class), b -> "...".equals(b.getText())));
		// Pressed asynchronously because the dialog is modal; Fox.dialog then waits up to 5000 ms
		// for it.
		Fox.async(() -> Fox.press(tz));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no time zone dialog");
		String zone = Fox.ui(() -> {
			Table t = Fox.controls(dlg, Table.class).get(0);
			int i = 0;
			// Picks the first row not named "Europe/Berlin" but never passes the last row; with
			// rows "Europe/Berlin", "Europe/London" the loop stops at i = 1.
			while (i < t.getItemCount() - 1 && "Europe/Berlin".equals(t.getItem(i).getText())) {
				i++;
			}
			t.setSelection(i);
			// In SWT, setSelection from code sends no Selection event, so one is sent by hand for
			// the dialog to take the choice.
			t.notifyListeners(SWT.Selection, new Event());
			return t.getItem(i).getText();
		});
		Fox.shot("system-timezone");
		Fox.press(dlg, "OK");
		Ed.save(ed);
		Fox.expect("name saved", () -> "Renamed core".equals(Ed.prop(sys, "corename")));
		Fox.expect("time zone saved", () -> zone.equals(Ed.prop(sys, "timezone")));
		Fox.expect("host saved", () -> "home.example.net".equals(Ed.prop(sys, "phost")));
		Object again = Ed.reopen(ed, sys);
		Fox.shot("system-editor");
		assertEquals("Renamed core", Fox.ui(() -> ((Text) Ed.get(again, "coreNameValueText")).getText()));
		assertEquals(zone, Fox.ui(() -> ((Label) Ed.get(again, "timeZoneLabel")).getText()));
		Fox.ui(() -> ((Text) Ed.get(again, "coreNameValueText")).setText(oldName));
		Ed.save(again);
		Fox.expect("name restored", () -> oldName.equals(Ed.prop(sys, "corename")));
		Ed.close(again);
	}
}
