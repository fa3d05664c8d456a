package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.swt.widgets.Button;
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

	/** A warning limit left empty (cleared in the Properties view) opens the editor with the warning off. */
	@Test
	void emptyWarningLimitOpensWithTheWarningOff() {
		Fox.login();
		FoxNode db = Fox.node("fox.database");
		String old = Ed.prop(db, "warnat");
		Fox.ui(() -> Fox.fox().sendUpdateProperty("warnat", "", db.getId()));
		try {
			Fox.expect("warning limit cleared", () -> "".equals(Ed.prop(db, "warnat")));
			Object ed = Ed.open(db);
			Button warn = Ed.get(ed, "warningCheckBox");
			assertFalse(Fox.ui(() -> warn.getSelection()));
			Ed.close(ed);
		} finally {
			Fox.ui(() -> Fox.fox().sendUpdateProperty("warnat", old, db.getId()));
			Fox.expect("warning limit restored", () -> old.equals(Ed.prop(db, "warnat")));
		}
	}
}
