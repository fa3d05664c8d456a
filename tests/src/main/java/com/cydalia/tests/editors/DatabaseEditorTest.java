package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.ui.MyDoubleSpinner;
import com.cydalia.tests.Fox;

/** The database: its warning limit saved and read again; its statistics fetched. */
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
}
