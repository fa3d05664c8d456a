package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.database.DBWatchDef;
import com.cydalia.foxcfgr.editors.database.DatabaseConfigStruct;
import com.cydalia.foxcfgr.editors.database.WatchDefDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDoubleSpinner;
import com.cydalia.i18n.Loc;
import com.cydalia.tests.Fox;

/** The database: its warning limit saved and read again; its statistics fetched; a cancelled watch definition edit undone; an export and a shown reply with no data. */
class DatabaseEditorTest {

	@Test
	void warningLimitIsSavedAndShownAgain() {
		Fox.login();
		FoxNode db = Fox.node("fox.database");
		Object ed = Ed.open(db);
		Ed.click(ed, "refresh");
		Fox.expect("statistics read", () -> db.getOutputValues().get("dbfree") != null);
		Fox.shot("database-open");
		MyDoubleSpinner warn = Ed.get(ed, "warningSpinner");
		Fox.ui(() -> warn.setValue(70));
		Ed.save(ed);
		Fox.expect("warning limit kept", () -> "70.0".equals(Ed.prop(db, "warnat")));
		ed = Ed.reopen(ed, db);
		MyDoubleSpinner again = Ed.get(ed, "warningSpinner");
		assertEquals(70.0, Fox.ui(() -> again.getValue()), 0.001);
		Ed.close(ed);
	}

	/** A warning limit typed above 100 % is held at the maximum. */
	@Test
	void warningLimitTypedAboveTheMaximumIsHeldAtTheMaximum() {
		Fox.login();
		FoxNode db = Fox.node("fox.database");
		Object ed = Ed.open(db);
		MyDoubleSpinner warn = Ed.get(ed, "warningSpinner");
		Fox.ui(() -> Fox.controls(warn, Text.class).get(0).setText("150"));
		assertEquals(100.0, Fox.ui(() -> warn.getValue()), 0.001);
		Ed.close(ed);
	}

	/** A warning limit left empty (cleared in the Properties view) opens the editor with the warning off. */
	@Test
	void emptyWarningLimitOpensWithTheWarningOff() {
		Fox.login();
		FoxNode db = Fox.node("fox.database");
		String old = Ed.prop(db, "warnat");
		try {
			Ed.setProp(db, "warnat", "");
			Object ed = Ed.open(db);
			Button warn = Ed.get(ed, "warningCheckBox");
			assertFalse(Fox.ui(() -> warn.getSelection()));
			Ed.close(ed);
		} finally {
			Ed.setProp(db, "warnat", old);
		}
	}

	@Test
	void cancelledWatchDefinitionEditKeepsTheDefinition() {
		Fox.login();
		FoxNode db = Fox.node("fox.database");
		Object ed = Ed.open(db);
		// a definition as the add dialog sends it
		Map<String, String> v = new HashMap<>();
		v.put("name", "watch-a");
		v.put("minval", "1.0");
		v.put("maxval", "5.0");
		v.put("maxint", "60");
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { db.getId() }, "addwatchdef", "-1", v));
		DBWatchDef[] def = new DBWatchDef[1];
		Fox.expect("definition read", () -> {
			DatabaseConfigStruct dbcs = Ed.get(ed, "dbcs");
			def[0] = dbcs == null ? null : Fox.first(dbcs.getWatchDefs(), d -> "watch-a".equals(d.getName()));
			return def[0] != null;
		});
		Fox.async(() -> Ed.click(ed, Loc.get("edit_watch_definitions")));
		Fox.expect("watch definitions shown", () -> Ed.get(ed, "watchDefDlg") != null);
		WatchDefDlg list = Fox.ui(() -> Ed.get(ed, "watchDefDlg"));
		Shell listShell = Fox.ui(() -> list.getShell());
		Fox.ui(() -> ((TableViewer) Ed.get(list, "tableViewer")).setSelection(new StructuredSelection(def[0])));
		Fox.async(() -> Fox.first(Fox.controls(listShell, ImageButton.class), b -> Loc.get("edit").equals(b.getToolTipText()))
				.notifyListeners(SWT.MouseDown, new Event()));
		Fox.expect("edit dialog shown", () -> listShell.getShells().length > 0);
		Shell edit = Fox.ui(() -> listShell.getShells()[0]);
		Fox.ui(() -> Fox.controls(edit, Text.class).get(0).setText("watch-b"));
		Fox.press(edit, IDialogConstants.CANCEL_LABEL);
		assertEquals("watch-a", Fox.ui(() -> def[0].getName()), "cancelled edit kept");
		Fox.ui(() -> listShell.close());
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { db.getId() }, "delwatchdef", def[0].getId() + ""));
		Ed.close(ed);
	}

	/** An export answered with no data series writes an empty file, and the next Show data reply is shown again; one with no data series shows an empty table. */
	@Test
	void exportWithNoDataStillShowsTheNextReply() throws Exception {
		Fox.login();
		FoxNode db = Fox.node("fox.database");
		Object ed = Ed.open(db);
		File out = File.createTempFile("export", ".csv");
		out.deleteOnExit();
		// the file the export button's native file dialog returns, then the controller's reply as the HTTP client hands it on
		Fox.ui(() -> Ed.set(ed, "exportFile", out));
		IEventBroker broker = Fox.ui(() -> Fox.windowContext().get(IEventBroker.class));
		Fox.ui(() -> broker.send("dbGetData", "{\"range\":{\"from\":0,\"to\":1000},\"data\":[]}"));
		Fox.async(() -> broker.send("dbGetData", "{\"range\":{\"from\":0,\"to\":1000},\"data\":[[[1000,1.5]]]}"));
		Shell table = Fox.dialog("Size: 1", 5000);
		assertNotNull(table, "Show data reply not shown");
		Fox.press(table, IDialogConstants.OK_LABEL);
		assertEquals(0, out.length(), "nothing written to the export file");
		// a Show data reply with no data series shows an empty table
		Fox.async(() -> broker.send("dbGetData", "{\"range\":{\"from\":0,\"to\":1000},\"data\":[]}"));
		Shell empty = Fox.dialog("Range: ", 5000);
		assertNotNull(empty, "Show data reply with no data not shown");
		Fox.press(empty, IDialogConstants.OK_LABEL);
		Ed.close(ed);
	}
}
