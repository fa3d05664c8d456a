package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxService;
import com.cydalia.access.Settings;
import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.tests.Fox;

/** A login saved with "Save login data" is written to ./fox.settings (password encrypted) and offered again after a restart. */
class SavedLoginTest {

	@AfterEach
	void loginAgain() {
		Use.relogin();
	}

	@Test
	void savedLoginIsOfferedAfterARestart() {
		Use.logout();
		Fox.ui(() -> {
			Composite c = (Composite) Fox.partOf(Fox.partObject(LoginPart.class)).getWidget();
			// the last check box: the one beside "Save login data" (the first is the offline "reset config")
			List<Button> checks = Fox.controls(c, Button.class);
			checks.removeIf(b -> (b.getStyle() & SWT.CHECK) == 0);
			Button save = checks.get(checks.size() - 1);
			save.setSelection(true);
		});
		Use.relogin();
		String stored = new Settings(new File("fox.settings")).getProperty("login.data");
		assertTrue(stored != null && stored.contains("127.0.0.1") && stored.contains(String.valueOf(Fox.port())), "not saved: " + stored);
		assertFalse(stored.contains("\"1234\""), "password stored in clear");
		Use.logout();

		// a restart: the settings read anew from the file, a new login screen
		FoxService fox = Fox.fox();
		Object[] shown = Fox.ui(() -> {
			Settings before = fox.settings;
			fox.settings = new Settings(new File("fox.settings"));
			Shell shell = new Shell(Fox.display());
			shell.setLayout(new FillLayout());
			IEclipseContext ctx = Fox.windowContext().createChild();
			ctx.set(Composite.class, shell);
			ContextInjectionFactory.make(LoginPart.class, ctx);
			shell.setSize(900, 500);
			shell.open();
			List<Text> texts = Fox.controls(shell, Text.class);
			Object[] r = { Fox.controls(shell, Combo.class).get(0).getText(), texts.get(0).getText(), texts.get(1).getText(),
					texts.get(2).getText(), shell, before, ctx };
			return r;
		});
		Fox.shot("saved-login");
		assertEquals("127.0.0.1", shown[0]);
		assertEquals("admin", shown[1]);
		assertEquals("1234", shown[2]);
		assertEquals(String.valueOf(Fox.port()), shown[3]);

		Fox.ui(() -> {
			((Shell) shown[4]).dispose();
			((IEclipseContext) shown[6]).dispose();
			fox.settings = (Settings) shown[5];
		});
	}
}
