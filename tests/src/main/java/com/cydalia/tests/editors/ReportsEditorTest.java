package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Reports: the e-mail target chosen in the object picker and saved, "Save on server" with it; a preview made by the controller. */
class ReportsEditorTest {

	@Test
	void emailTargetIsSaved() {
		Fox.login();
		FoxNode rep = Fox.node("fox.reports");
		FoxNode mail = Fox.node("fox.email");
		Object ed = Ed.open(rep);
		Fox.shot("reports-open");
		Ed.pickObject(ed, "addEmail", "mail", mail);
		Fox.ui(() -> Fox.press(saveOnServer(ed)));
		Ed.save(ed);
		Fox.expect("e-mail target kept", () -> mail.getId().equals(Ed.prop(rep, "email")));
		Fox.expect("save on server kept", () -> "1".equals(Ed.prop(rep, "sos")));
		Object again = Ed.reopen(ed, rep);
		Fox.shot("reports-reopened");
		assertTrue(Fox.ui(() -> saveOnServer(again).getSelection()), "save on server unticked after reopening");
		Ed.close(again);
	}

	private static Button saveOnServer(Object ed) {
		return Fox.first(Fox.controls((Composite) Fox.partOf(ed).getWidget(), Button.class), b -> "Save on server".equals(b.getText()));
	}
}
