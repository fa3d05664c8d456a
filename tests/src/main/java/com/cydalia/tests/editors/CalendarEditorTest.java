package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The calendar: an entry added through its dialog is saved in "data"; an .ics import adds entries in the controller. */
class CalendarEditorTest {

	@Test
	void addsAnEntryAndSavesIt() {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		Object ed = Ed.open(cal);
		int before = entries(ed);
		Fox.async(() -> Ed.invoke(ed, "add", true, 2030, 4, 15));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no entry dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText("Holiday"));
		Fox.shot("calendar-dialog");
		Fox.press(dlg, "OK");
		Ed.save(ed);
		Fox.expect("entry stored in the controller", () -> String.valueOf(Ed.prop(cal, "data")).contains(":Holiday"));
		Object again = Ed.reopen(ed, cal);
		Fox.shot("calendar");
		assertEquals(before + 1, entries(again));
		Ed.close(again);
	}

	@Test
	void importsAnIcsFile() {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		// the open editor takes the controller's update once, without its entries twice
		Object ed = Ed.open(cal);
		int before = entries(ed);
		Fox.select(cal);
		importIcs(cal, "20310102", "Imported day");
		Fox.expect("imported entry in the controller", () -> String.valueOf(Ed.prop(cal, "data")).contains("20310102:Imported day"));
		Fox.expect("imported entry in the editor", () -> shows(ed, "Imported day"));
		Fox.shot("calendar-imported");
		assertEquals(before + 1, entries(ed));
		Ed.close(ed);
	}

	@Test
	void importsAfterAllEntriesWereDeletedAndSaved() {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		Object ed = Ed.open(cal);
		TableViewer viewer = Ed.get(ed, "tableViewer");
		Fox.ui(() -> viewer.getTable().selectAll());
		Ed.call(ed, "delete");
		Ed.save(ed);
		Fox.expect("no entries in the controller", () -> "".equals(Ed.prop(cal, "data")));
		importIcs(cal, "20320304", "After delete");
		// the empty echo of the save is taken, so the import's update is not skipped
		Fox.expect("imported entry in the editor", () -> shows(ed, "After delete"));
		Ed.close(ed);
	}

	@Test
	void importsAfterSavingAnEntryWithASemicolon() {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		Object ed = Ed.open(cal);
		Fox.async(() -> Ed.invoke(ed, "add", true, 2033, 5, 6));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no entry dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText("Mum; Dad"));
		Fox.press(dlg, "OK");
		Ed.save(ed);
		Fox.expect("entry stored in the controller", () -> String.valueOf(Ed.prop(cal, "data")).contains(":Mum; Dad"));
		importIcs(cal, "20330708", "After semicolon");
		// the save's echo holds a ';' in the value; it is taken, so the import's update is not skipped
		Fox.expect("imported entry in the editor", () -> shows(ed, "After semicolon"));
		Ed.close(ed);
	}

	/** Sends what ImportIcsHandler sends once its file dialog has picked a file with one all-day event. */
	private static void importIcs(FoxNode cal, String day, String summary) {
		String ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:" + day + "\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		Map<String, String> params = new HashMap<>();
		params.put("calnodeid", cal.getId());
		Fox.ui(() -> Fox.fox().sendImportCmd("ics", params, ics.getBytes(StandardCharsets.UTF_8)));
	}

	private static boolean shows(Object ed, String name) {
		return ((List<?>) Ed.get(ed, "calendarEntries")).stream().anyMatch(e -> String.valueOf(Ed.invoke(e, "getName")).equals(name));
	}

	private static int entries(Object ed) {
		return Fox.ui(() -> ((List<?>) Ed.get(ed, "calendarEntries")).size());
	}
}
