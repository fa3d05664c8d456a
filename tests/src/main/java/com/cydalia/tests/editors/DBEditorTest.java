package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.db.DBLoggerEntry;
import com.cydalia.tests.Fox;

/** The database logger: objects to log (dropped from the tree, saved, seen again) and price tables. */
class DBEditorTest {

	@Test
	void droppedObjectIsLoggedAfterSaveAndReopen() {
		Fox.login();
		FoxNode db = Fox.node("fox.db");
		FoxNode light = Fox.node("fox.light");
		Object ed = Ed.open(db);
		Fox.shot("db-open");
		TableViewer nodes = Ed.get(ed, "nodesViewer");
		Ed.drop(Fox.ui(() -> nodes.getTable()), light.getId());
		Ed.save(ed);
		Fox.expect("logger config holds the object", () -> String.valueOf(Ed.prop(db, "config")).contains("\"" + light.getId() + "\""));
		ed = Ed.reopen(ed, db);
		TableViewer again = Ed.get(ed, "nodesViewer");
		assertTrue(Fox.ui(() -> ((List<?>) again.getInput()).stream()
				.anyMatch(e -> light.getId().equals(((DBLoggerEntry) e).getId()))), "object not shown after reopening");
		Ed.close(ed);
	}

	@Test
	void addedPriceTableComesBackFromTheController() {
		Fox.login();
		FoxNode db = Fox.node("fox.db");
		Object ed = Ed.open(db);
		Fox.async(() -> Ed.invoke(ed, "addPriceTable"));
		Shell dlg = Fox.dialog("price table", 5000);
		assertNotNull(dlg, "no add price table dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText("Tariff W12"));
		Fox.shot("db-addpricetable");
		Fox.press(dlg, "OK");
		Fox.expect("price table kept by the controller",
				() -> String.valueOf(db.getOutputValues().get("pricetable")).contains("Tariff W12"));
		Ed.close(ed);
	}
}
