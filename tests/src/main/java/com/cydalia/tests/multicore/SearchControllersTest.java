package com.cydalia.tests.multicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.tests.Fox;
import com.cydalia.tests.access.Use;

/**
 * Tools > Search controllers (before login) probes 127.0.0.1 by UDP, lists the controller stand-in, takes its address
 * into the login host, and its Configuration dialog writes new network settings to the controller.
 */
class SearchControllersTest {

	@AfterEach
	void loginAgain() {
		// This runs after a failed test too, so the next test does not start at the login screen.
		Use.relogin();
	}

	@Test
	void foundControllerGoesToTheLoginHostAndTakesNewSettings() throws Exception {
		Use.logout();
		Composite login = Fox.ui(() -> (Composite) Fox.partOf(Fox.partObject(LoginPart.class)).getWidget());
		// The host is set to something other than the address the scan will find, so the later
		// check proves that Select replaced it.
		Fox.ui(() -> Fox.controls(login, Combo.class).get(0).setText("localhost"));

		Shell dlg = search();
		Fox.shot("search-controllers");
		Fox.ui(() -> {
			Table t = Fox.controls(dlg, Table.class).get(0);
			assertEquals("Stand-in core", t.getItem(0).getText(0));
			assertEquals("127.0.0.1", t.getItem(0).getText(1));
		});
		Fox.press(dlg, "Select");
		assertEquals("127.0.0.1", Fox.ui(() -> Fox.controls(login, Combo.class).get(0).getText()));

		// the controller's settings: a new first DNS server, written permanently
		Shell again = search();
		// Fox.dialog then waits up to 5000 ms for a shell titled Controller settings.
		Use.pressAsync(again, "Configuration");
		Shell settings = Fox.dialog("Controller settings", 5000);
		assertNotNull(settings, "no settings dialog");
		Fox.ui(() -> {
			List<Text> texts = Fox.controls(settings, Text.class);
			// Index 5 among the dialog's Text fields is taken as the first DNS server, so this
			// depends on the dialog's field order.
			texts.get(5).setText("127.0.0.53");
		});
		Fox.shot("controller-settings");
		Fox.press(settings, "Write settings");
		Path saved = Path.of("data", "network.json");
		// The file exists only after the controller has written it, so the wait comes before the
		// read. The failure message is the file's content.
		assertTrue(Fox.waitFor(() -> Files.exists(saved), 5000), "the controller kept nothing");
		assertTrue(Files.readString(saved).contains("127.0.0.53"), Files.readString(saved));
		Use.closeDialogs();
	}

	@Test
	void cancelBeforeTheScanEndsLeavesNoError() {
		Use.logout();
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// The display's handler is wrapped, not replaced. Each runtime exception is recorded and
		// still passed to the previous handler, and the finally block puts that handler back even
		// when an assertion fails.
		Consumer<RuntimeException> before = Fox.ui(() -> Fox.display().getRuntimeExceptionHandler());
		Fox.ui(() -> Fox.display().setRuntimeExceptionHandler(e -> {
			errors.add(e);
			before.accept(e);
		}));
		try {
			Use.menu("com.cydalia.foxcfgr.handledmenuitem.searchcontrollers");
			Shell dlg = Fox.dialog("Search controllers", 5000);
			assertNotNull(dlg, "no search dialog");
			// Cancel is pressed while the scan is still running. The following sleep outlasts the
			// scan, so its late results arrive after the dialog is gone.
			Fox.press(dlg, "Cancel");
			// the scan takes 3 s
			Fox.sleep(4000);
		} finally {
			Fox.ui(() -> Fox.display().setRuntimeExceptionHandler(before));
		}
		// An empty list means no runtime exception reached the display during the cancel or the
		// rest of the scan.
		assertEquals(List.of(), errors);
	}

	@Test
	void secondGatewayIsCheckedAndNeedsTheSecondInterface() {
		Use.logout();
		Shell dlg = search();
		Use.pressAsync(dlg, "Configuration");
		Shell settings = Fox.dialog("Controller settings", 5000);
		assertNotNull(settings, "no settings dialog");
		// The button is held across the steps so its enabled state can be read after each change.
		Button write = Fox.ui(() -> Fox.first(Fox.controls(settings, Button.class), b -> b.getText().contains("Write settings")));
		// a second interface without a gateway of its own: choosing its gateway disables writing
		Fox.ui(() -> {
			List<Text> texts = Fox.controls(settings, Text.class);
			// Indexes 4, 8 and 9 are taken as the first gateway, the second interface's address
			// and its mask. No second gateway is entered.
			texts.get(4).setText("127.0.0.254");
			texts.get(8).setText("10.0.0.2");
			texts.get(9).setText("255.0.0.0");
		});
		assertTrue(Fox.ui(() -> write.isEnabled()));
		// With a second interface but no second gateway, choosing that gateway must disable
		// writing.
		Fox.press(settings, "Use second gateway");
		assertFalse(Fox.ui(() -> write.isEnabled()), "writable without the second gateway");
		// without the second interface the first gateway is written
		Fox.ui(() -> {
			List<Text> texts = Fox.controls(settings, Text.class);
			// Clearing the second interface's address and mask must enable writing again. The
			// written file should then hold the first gateway as gw1.
			texts.get(8).setText("");
			texts.get(9).setText("");
		});
		assertTrue(Fox.ui(() -> write.isEnabled()));
		Fox.press(settings, "Write settings");
		Path saved = Path.of("data", "network.json");
		// read gives an empty string while the file is missing, so the wait keeps polling instead
		// of throwing.
		assertTrue(Fox.waitFor(() -> read(saved).contains("\"gw1\":\"127.0.0.254\""), 5000), read(saved));
		Use.closeDialogs();
	}

	/**
	 * The IOException is swallowed so that read can serve inside waitFor predicates and as an
	 * assertion message.
	 */
	private static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	private static Shell search() {
		Use.menu("com.cydalia.foxcfgr.handledmenuitem.searchcontrollers");
		Shell dlg = Fox.dialog("Search controllers", 5000);
		assertNotNull(dlg, "no search dialog");
		// The wait allows up to 8000 ms for the scan to fill the table before a row is chosen.
		assertTrue(Fox.waitFor(() -> Fox.controls(dlg, Table.class).get(0).getItemCount() > 0, 8000), "no controller found");
		Fox.ui(() -> {
			Table t = Fox.controls(dlg, Table.class).get(0);
			// setSelection alone fires no listener. A Selection event whose item is row 0 is
			// therefore sent, as a click would send, so the dialog's handlers see the chosen row.
			t.setSelection(0);
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.item = t.getItem(0);
			t.notifyListeners(SWT.Selection, e);
		});
		return dlg;
	}
}
