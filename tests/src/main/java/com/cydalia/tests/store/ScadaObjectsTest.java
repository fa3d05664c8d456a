/*
 * Logs in and opens the SCADA object manager, then logs in to the store there. It selects the Lamp
 * widget store object and downloads it to the controller. Success is judged by the recorded
 * coreListScadaObjects events: one of them must list the object's symbolic name. The second half
 * opens the SCADA view with the showView command and compares the first text field of that view
 * with the login's URL base followed by "scada". Each wait polls for up to ten seconds.
 */
package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.ScadaEditorPart;
import com.cydalia.foxcfgr.scadaobject.ScadaObjectInfo;
import com.cydalia.tests.Fox;

/** SCADA objects: send a store object to the controller, which then lists it; then the SCADA view. */
class ScadaObjectsTest {

	@Test
	void storeObjectToTheController() {
		Fox.login();
		Fox.command("com.cydalia.foxcfgr.command.scadaobjects", null);
		Shell dlg = Fox.dialog("SCADA object manager", 10000);
		assertNotNull(dlg, "no SCADA object manager");
		try {
			Store.login(dlg);
			// The store's objects appear only after the login has been answered, so the item is
			// polled for rather than read once.
			assertTrue(Fox.waitFor(() -> BundleManagerTest.item(dlg, "Lamp widget") != null, 10000), "store objects not shown");
			Fox.clearEvents();
			Fox.ui(() -> {
				TreeItem lamp = BundleManagerTest.item(dlg, "Lamp widget");
				// Both the tree selection and a Selection event carrying the item are needed,
				// because setting an SWT selection in code does not notify the dialog's selection
				// listeners.
				lamp.getParent().setSelection(lamp);
				Event e = new Event();
				e.item = lamp;
				lamp.getParent().notifyListeners(SWT.Selection, e);
			});
			Store.click(dlg, "Download SCADA object to controller");
			// The store object's symbolic name, which the controller's list must contain once the
			// download is done.
			assertTrue(Fox.waitFor(() -> onController("com.example.scada.lamp"), 10000), "the controller does not list the object");
			Fox.shot("scada-objects");
		} finally {
			Fox.ui(() -> dlg.close());
		}
		// the SCADA view of the Tools menu shows the controller's SCADA page
		Fox.command("org.eclipse.ui.views.showView", Map.of("org.eclipse.ui.views.showView.viewId", "com.cydalia.foxcfgr.editor.scada"));
		// The view is found by the class of its part object, since the command returns nothing to
		// hold on to.
		assertTrue(Fox.waitFor(() -> Fox.partObject(ScadaEditorPart.class) != null, 10000), "no SCADA view");
		Fox.sleep(1500);
		Fox.shot("scada-view");
		String url = Fox.ui(() -> Fox.controls((Composite) Fox.partOf(Fox.partObject(ScadaEditorPart.class)).getWidget(), Text.class).get(0).getText());
		// Plain concatenation, so the field must read exactly the URL base with "scada" appended,
		// with no separator added.
		assertEquals(Fox.ui(() -> Fox.fox().getLoginData().getUrlBase()) + "scada", url);
		// Hides the view so it does not stay open for later tests.
		Fox.ui(() -> Fox.parts().hidePart(Fox.partOf(Fox.partObject(ScadaEditorPart.class)), true));
	}

	/**
	 * Takes each recorded coreListScadaObjects event as a list of ScadaObjectInfo and returns true
	 * at the first entry with the given symbolic name. It returns false when no list has that
	 * name, and also when no such event was recorded.
	 */
	private static boolean onController(String symbolicName) {
		for (Object o : Fox.events("coreListScadaObjects")) {
			for (Object i : (List<?>) o) {
				if (symbolicName.equals(((ScadaObjectInfo) i).getSymbolicName())) {
					return true;
				}
			}
		}
		return false;
	}
}
