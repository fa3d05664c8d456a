/*
 * Tests the login screen's offline mode by driving its widgets and reading private LoginPart
 * fields by reflection. loginOffline waits for port 8070 to be free, clicks Offline if the
 * offlineMode flag is false, sets the reset check box, presses Login, confirms any licence dialog
 * and waits until the offline login completes. The test renames a node, logs out and in again to
 * see the name kept, then logs in with reset to see the name restored. After each test, back
 * closes dialogs, logs out, clicks Offline again while the flag is still true, and logs in anew.
 */
package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/**
 * The login screen's Offline button starts the offline core from ./offline (port 8070) and logs in to it;
 * "reset config" deletes its saved configuration, so a renamed node has its first name again.
 */
class OfflineTest {

	@AfterEach
	void back() {
		Use.closeDialogs();
		Use.logout();
		// The flag is read anew after logout, and Offline is clicked only while it is true, so
		// relogin runs with offline mode switched off.
		if ((boolean) field("offlineMode")) {
			offline();
		}
		Use.relogin();
	}

	@Test
	void offlineLoginAndResetConfig() {
		// The offline core's starter jar must exist relative to the working directory; if it does
		// not, the test fails here before any login.
		assertTrue(new File("offline/libs/com.cydalia.starter_1.0.0.fox.jar").exists(), "no offline core here");
		loginOffline(false);
		Fox.shot("offline-logged-in");
		assertTrue(Use.trim("com.cydalia.foxcfgr.loginstatus").contains("8070"), Use.trim("com.cydalia.foxcfgr.loginstatus"));
		String id = Fox.node("fox.controllers").getId();
		Fox.ui(() -> Fox.fox().sendRenameNode(id, "Renamed offline", ""));
		Fox.expect("not renamed", () -> "Renamed offline".equals(Fox.node("fox.controllers").getName()));
		// The offline core is expected to write this file after the rename. expect polls until it
		// appears or fails with the message.
		Fox.expect("offline core kept nothing", () -> new File("offline/data/configs/current.cfg").exists());
		Use.logout();
		loginOffline(false);
		Fox.expect("rename lost", () -> "Renamed offline".equals(Fox.node("fox.controllers").getName()));
		Use.logout();
		// With reset ticked, the saved configuration is deleted, so the node shows "Controllers"
		// again instead of the rename.
		loginOffline(true);
		Fox.expect("config not reset", () -> "Controllers".equals(Fox.node("fox.controllers").getName()));
	}

	/** Ticks Offline (if not ticked), optionally "reset config", and presses Login; waits for the offline core's tree. */
	static void loginOffline(boolean reset) {
		// the stopped offline core frees its port first
		Fox.waitFor(() -> !open(8070), 10000);
		// Clicking Offline switches the mode, so the button is clicked only when the flag shows it
		// is off.
		if (!(boolean) field("offlineMode")) {
			offline();
		}
		Fox.ui(() -> {
			Composite c = (Composite) Fox.partOf(Fox.partObject(LoginPart.class)).getWidget();
			((Button) field("resetConfigButton")).setSelection(reset);
			// The Login button is the first push button whose lowercased text contains "login".
			// The SWT.PUSH test leaves out the check boxes.
			Button login = Fox.first(Fox.controls(c, Button.class), b -> (b.getStyle() & SWT.PUSH) != 0 && b.getText().toLowerCase().contains("login"));
			// The press is queued asynchronously so this UI runnable returns while the login may
			// block in a modal dialog.
			Fox.async(() -> Fox.press(login));
		});
		// Waits up to 3 s for a dialog whose text contains "licen". confirm returns null when none
		// shows, so a missing notice does not fail the login.
		Use.confirm("licen", 3000);
		Fox.expect("not logged in offline", () -> Fox.fox().isOfflineMode() && Fox.loggedIn()
				&& Use.trim("com.cydalia.foxcfgr.loginstatus").startsWith("Logged in to"));
	}

	static void offline() {
		Fox.ui(() -> {
			Composite c = (Composite) Fox.partOf(Fox.partObject(LoginPart.class)).getWidget();
			ImageButton b = Fox.first(Fox.controls(c, ImageButton.class), x -> "Offline".equalsIgnoreCase(x.getToolTipText()));
			// A MouseDown followed by a MouseUp, each with an empty Event, stands in for a click
			// on the image button.
			b.notifyListeners(SWT.MouseDown, new Event());
			b.notifyListeners(SWT.MouseUp, new Event());
		});
	}

	/**
	 * Reads a private field of the live LoginPart instance on the UI thread. Primitive fields come
	 * back boxed, so callers cast, for example, to boolean.
	 */
	static Object field(String name) {
		return Fox.ui(() -> {
			java.lang.reflect.Field f = LoginPart.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(Fox.partObject(LoginPart.class));
		});
	}

	private static boolean open(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
