/*
 * Opens About, the log client, log levels and preferences through Fox.command with their command
 * ids, finds each dialog by a text it shows, and checks the effect on the controller or the
 * preference store. The log client test accepts a connection on a local socket. The log level test
 * opens the table twice, to see a change kept by the controller. The preferences test and the log
 * level test put their values back at the end; online help is only checked to be disabled.
 */
package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.preferences.MyPreferenceStore;
import com.cydalia.tests.Fox;

/** Help > About, Tools > Log client, Tools > Log levels, File > Preferences and the gated Help > Online help, run from their menu commands. */
class MenuDialogsTest {

	@Test
	void aboutShowsTheBrandingText() {
		Fox.login();
		Fox.command("com.cydalia.foxcfgr.command.about", null);
		// The dialog is found by the first line of the branding's about text.
		Shell about = Fox.dialog(Branding.BRANDING_ABOUT.split("\n")[0], 5000);
		assertNotNull(about, "no about box");
		Fox.press(about, "OK");
	}

	@Test
	void logClientReceivesTheControllerLog() throws Exception {
		Fox.login();
		// Port 0 lets the system choose a free port. The backlog is 1 and the socket listens only
		// on the loopback address.
		try (ServerSocket client = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// accept gives up after 10 s, so a controller that never connects fails the test
			// instead of hanging it.
			client.setSoTimeout(10000);
			Fox.command("com.cydalia.foxcfgr.command.logclient", null);
			Shell dlg = Fox.dialog("Activate", 5000);
			assertNotNull(dlg, "no log client dialog");
			Fox.ui(() -> {
				Fox.controls(dlg, Text.class).get(0).setText("127.0.0.1");
				Fox.controls(dlg, Spinner.class).get(0).setSelection(client.getLocalPort());
			});
			Fox.press(dlg, "Activate");
			try (Socket s = client.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				// The first line received must name the address and port the dialog was given.
				assertTrue(in.readLine().contains("network logging to 127.0.0.1:" + client.getLocalPort()));
				// Changing a level makes the controller log a line containing "loglevel
				// core.http", which the loop below waits for.
				Fox.ui(() -> Fox.fox().sendChangeLogLevel("core.http", "INFO"));
				String line;
				// Reads past earlier log lines. readLine returns null at end of stream, which the
				// assertion then reports.
				while ((line = in.readLine()) != null && !line.contains("loglevel core.http")) {
					// earlier lines of the log
				}
				assertNotNull(line, "the controller's log does not reach the client");
			}
			// Turns network logging off before the server socket closes.
			Fox.ui(() -> Fox.fox().sendDeactivateNetLogging());
		}
	}

	/** The stand-in's core is newer than 218, so the command asks for the loggers and shows them in the table dialog. */
	@Test
	void logLevelTickedInTheTableStaysAtTheController() {
		Fox.login();
		Table t = logLevels();
		// As these checks show, a ticked level column holds the level name and an unticked one is
		// empty; column 3 is Warn and column 5 is Debug.
		Fox.expect("loggers from the controller", () -> "WARN".equals(Run.cell(t, "core.config", 3)));
		Run.clickCell(t, "core.config", 5);
		Fox.expect("Debug ticked", () -> "DEBUG".equals(Run.cell(t, "core.config", 5)) && "".equals(Run.cell(t, "core.config", 3)));
		Fox.press(Fox.ui(() -> t.getShell()), "Close");
		// The table is opened again, so its values come from the controller, not from the first
		// dialog.
		Table again = logLevels();
		Fox.expect("the controller keeps DEBUG", () -> "DEBUG".equals(Run.cell(again, "core.config", 5)));
		// Restores WARN, so later tests see core.config at its starting level.
		Run.clickCell(again, "core.config", 3);
		Fox.expect("Warn ticked again", () -> "WARN".equals(Run.cell(again, "core.config", 3)));
		Fox.press(Fox.ui(() -> again.getShell()), "Close");
	}

	/**
	 * Opens the log level dialog and returns its first table.
	 */
	private static Table logLevels() {
		Fox.command("com.cydalia.foxcfgr.command.loglevel", null);
		Shell dlg = Fox.dialog("Log levels", 5000);
		assertNotNull(dlg, "no log level table");
		return Fox.ui(() -> Fox.controls(dlg, Table.class).get(0));
	}

	@Test
	void preferencesShowDefaultsAndStoreTheBufferSize() {
		Fox.login();
		Fox.command("com.cydalia.foxcfgr.command.preferences", null);
		Shell dlg = Fox.dialog("Live events buffer", 5000);
		assertNotNull(dlg, "no preferences dialog");
		// The buffer size field is taken to be the first text field holding only digits.
		Text size = Fox.ui(() -> Fox.first(Fox.controls(dlg, Text.class), x -> x.getText().matches("\\d+")));
		assertNotNull(size, "no buffer size field");
		assertEquals("300", Fox.ui(() -> size.getText()), "default of the preference initializer");
		Fox.ui(() -> size.setText("500"));
		Fox.press(dlg, "Apply and Close");
		assertTrue(Fox.waitFor(() -> dlg.isDisposed(), 5000));
		// After Apply and Close, the value must be in the preference store as an int.
		assertEquals(500, MyPreferenceStore.getDefault().getStore().getInt("live_events_buffer"));
		// Resets to the default, so later runs again start from 300.
		Fox.ui(() -> MyPreferenceStore.getDefault().getStore().setToDefault("live_events_buffer"));
	}

	@Test
	void onlineHelpStaysOffWhileTheBrandingHidesOtherCompanyNames() {
		Fox.login();
		// Online help is expected to stay unavailable while this branding flag is set.
		assertTrue(Branding.HIDE_OTHER_COMPANY_NAMES);
		assertFalse(Fox.canRun("com.cydalia.foxcfgr.command.showhelponline"));
	}
}
