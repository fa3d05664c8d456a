package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxService;
import com.cydalia.access.Settings;
import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/** A login saved with "Save login data" is written to ./fox.settings (password encrypted) and offered again after a restart. */
class SavedLoginTest {

	@AfterEach
	void loginAgain() {
		Use.closeDialogs();
		if ((boolean) OfflineTest.field("offlineMode")) {
			Use.logout();
			OfflineTest.offline();
		}
		Use.relogin();
	}

	@Test
	void savedLoginIsOfferedAfterARestart() {
		Use.logout();
		Fox.ui(() -> saveBox(loginScreen()).setSelection(true));
		Use.relogin();
		String stored = new Settings(new File("fox.settings")).getProperty("login.data");
		assertTrue(stored != null && stored.contains("127.0.0.1") && stored.contains(String.valueOf(Fox.port())), "not saved: " + stored);
		assertFalse(stored.contains("\"1234\""), "password stored in clear");
		Use.logout();

		Object[] shown = restart();
		Fox.shot("saved-login");
		Fox.ui(() -> {
			List<Text> texts = Fox.controls((Shell) shown[0], Text.class);
			assertEquals("127.0.0.1", Fox.controls((Shell) shown[0], Combo.class).get(0).getText());
			assertEquals("admin", texts.get(0).getText());
			assertEquals("1234", texts.get(1).getText());
			assertEquals(String.valueOf(Fox.port()), texts.get(2).getText());
		});
		close(shown);
	}

	/**
	 * Delete removes the picked saved login, also the last one, for good; a saved offline login (left out of the
	 * host list) neither fills the fields of the login picked nor is deleted in its place.
	 */
	@Test
	void deletedLoginStaysDeletedAndAnOfflineOneStaysApart() {
		Use.logout();
		Fox.ui(() -> saveBox(loginScreen()).setSelection(true));
		Use.relogin();
		Use.logout();
		pickAndDelete("127.0.0.1");
		Object[] shown = restart();
		assertFalse(Fox.ui(() -> Arrays.asList(Fox.controls((Shell) shown[0], Combo.class).get(0).getItems()).contains("127.0.0.1")),
				"deleted login offered again");
		close(shown);

		// a saved offline login first, then a saved login to the stand-in
		Fox.ui(() -> saveBox(loginScreen()).setSelection(true));
		OfflineTest.loginOffline(false);
		Use.logout();
		OfflineTest.offline();
		Fox.ui(() -> saveBox(loginScreen()).setSelection(true));
		Use.relogin();
		Use.logout();
		Fox.ui(() -> Fox.controls(loginScreen(), Text.class).get(2).setText("1"));
		pickAndDelete("127.0.0.1");
		String stored = new Settings(new File("fox.settings")).getProperty("login.data");
		assertTrue(stored.contains("offline") && !stored.contains("127.0.0.1"), "wrong login deleted: " + stored);
	}

	/** After Delete, user, password and port are those of the saved login that the host list shows, not the deleted one's. */
	@Test
	void deleteFillsTheFieldsFromTheLoginShown() throws Exception {
		Use.logout();
		// earlier saved logins go: an offline one (first in the list, left out of the host list) would be the one kept
		Fox.ui(() -> ((List<?>) OfflineTest.field("loginDataList")).clear());
		Fox.ui(() -> saveBox(loginScreen()).setSelection(true));
		Use.relogin();
		Use.logout();
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Fox.ui(() -> saveBox(loginScreen()).setSelection(true));
		Use.typeLogin("127.0.0.1", "guest", "wrong", closed);
		Use.confirm("Connection failed", 10000);
		Fox.ui(() -> {
			Combo combo = Fox.controls(loginScreen(), Combo.class).get(0);
			combo.select(1);
			combo.notifyListeners(SWT.Selection, new Event());
			assertEquals("guest", Fox.controls(loginScreen(), Text.class).get(0).getText(), "user of the picked login");
			delete(loginScreen());
		});
		Fox.shot("saved-login-deleted");
		Fox.ui(() -> {
			List<Text> texts = Fox.controls(loginScreen(), Text.class);
			assertEquals(Arrays.asList("127.0.0.1", "admin", "1234", String.valueOf(Fox.port())), Arrays.asList(
					Fox.controls(loginScreen(), Combo.class).get(0).getText(), texts.get(0).getText(), texts.get(1).getText(), texts.get(2).getText()));
		});
	}

	/** Picks the host in the login screen's list (its fields must then show the stand-in's port) and presses Delete. */
	private static void pickAndDelete(String host) {
		Fox.ui(() -> {
			Composite c = loginScreen();
			Combo combo = Fox.controls(c, Combo.class).get(0);
			combo.select(Arrays.asList(combo.getItems()).indexOf(host));
			combo.notifyListeners(SWT.Selection, new Event());
			assertEquals(String.valueOf(Fox.port()), Fox.controls(c, Text.class).get(2).getText(), "port of the picked login");
			delete(c);
		});
	}

	private static void delete(Composite c) {
		ImageButton delete = Fox.first(Fox.controls(c, ImageButton.class), b -> "Delete login data".equals(b.getToolTipText()));
		delete.notifyListeners(SWT.MouseDown, new Event());
		delete.notifyListeners(SWT.MouseUp, new Event());
	}

	private static Composite loginScreen() {
		return (Composite) Fox.partOf(Fox.partObject(LoginPart.class)).getWidget();
	}

	/** The last check box: the one beside "Save login data" (the first is the offline "reset config"). */
	/** An empty ./fox.settings (a save cut short) reads as no saved login instead of hanging the start. */
	@Test
	void emptySettingsFileReadsAsNoLogin() throws Exception {
		File empty = File.createTempFile("fox", ".settings");
		empty.deleteOnExit();
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new Settings(empty)).getProperty("login.data"));
	}

	private static Button saveBox(Composite c) {
		List<Button> checks = Fox.controls(c, Button.class);
		checks.removeIf(b -> (b.getStyle() & SWT.CHECK) == 0);
		return checks.get(checks.size() - 1);
	}

	/** A restart: the settings read anew from the file, a new login screen in a shell of its own. */
	private static Object[] restart() {
		FoxService fox = Fox.fox();
		return Fox.ui(() -> {
			Settings before = fox.settings;
			fox.settings = new Settings(new File("fox.settings"));
			Shell shell = new Shell(Fox.display());
			shell.setLayout(new FillLayout());
			IEclipseContext ctx = Fox.windowContext().createChild();
			ctx.set(Composite.class, shell);
			ContextInjectionFactory.make(LoginPart.class, ctx);
			shell.setSize(900, 500);
			shell.open();
			return new Object[] { shell, before, ctx };
		});
	}

	private static void close(Object[] shown) {
		Fox.ui(() -> {
			((Shell) shown[0]).dispose();
			((IEclipseContext) shown[2]).dispose();
			Fox.fox().settings = (Settings) shown[1];
		});
	}
}
