package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Reports: the e-mail target chosen in the object picker and saved; a preview made by the controller. */
class ReportsEditorTest {

	@Test
	void emailTargetIsSaved() {
		Fox.login();
		FoxNode rep = Fox.node("fox.reports");
		FoxNode mail = Fox.node("fox.email");
		Object ed = Ed.open(rep);
		Fox.shot("reports-open");
		Ed.pickObject(ed, "addEmail", "mail", mail);
		Ed.save(ed);
		Fox.expect("e-mail target kept", () -> mail.getId().equals(Ed.prop(rep, "email")));
		Ed.close(ed);
	}
}
