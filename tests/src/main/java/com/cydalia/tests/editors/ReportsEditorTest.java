/*
 * Two tests on the reports editor. One picks the e-mail node as target, ticks "Save on server" and
 * saves, then expects "email" to hold the mail node's id and "sos" to be "1", with the box still
 * ticked after reopening. The other selects the second period entry, presses Create report and
 * expects a week dialog that offers at least 52 weeks with one shown.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.i18n.Loc;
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

	@Test
	void weeklyReportOffersTheWeeks() {
		Fox.login();
		Object ed = Ed.open(Fox.node("fox.reports"));
		Composite part = (Composite) Fox.partOf(ed).getWidget();
		Fox.ui(() -> {
			// The period combo is the first whose items contain the localized weekly report text;
			// index 1 is selected and Selection fired by hand, since select alone sends no event.
			Combo period = Fox.first(Fox.controls(part, Combo.class), c -> c.indexOf(Loc.get("weekly_report")) >= 0);
			period.select(1);
			period.notifyListeners(SWT.Selection, new Event());
		});
		Fox.async(() -> Fox.press(Fox.first(Fox.controls(part, Button.class), b -> Loc.get("create_report").equals(b.getText()))));
		Shell dlg = Fox.dialog(Loc.get("select_week"), 5000);
		assertNotNull(dlg, "no create report dialog");
		Fox.shot("reports-week");
		// The week combo is taken as the first combo in the dialog whose item count is not 31.
		Combo weeks = Fox.ui(() -> Fox.first(Fox.controls(dlg, Combo.class), c -> c.getItemCount() != 31));
		assertTrue(Fox.ui(() -> weeks.getItemCount() >= 52 && !weeks.getText().isEmpty()), "no week offered");
		Fox.press(dlg, "Cancel");
		Ed.close(ed);
	}

	private static Button saveOnServer(Object ed) {
		return Fox.first(Fox.controls((Composite) Fox.partOf(ed).getWidget(), Button.class), b -> "Save on server".equals(b.getText()));
	}
}
