package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;


import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/** What the store-area tests share: run a command of the menu, log in to the store, press buttons. */
final class Store {

	private Store() {
	}

	/** Clicks the image button (found by its tooltip, with or without its key shortcut) as the mouse does. */
	static void click(Composite in, String tooltip) {
		Fox.ui(() -> clickNow(in, tooltip));
	}

	/** Clicks the image button later on the UI thread, for buttons that open a modal dialog. */
	static void clickAsync(Composite in, String tooltip) {
		Fox.async(() -> clickNow(in, tooltip));
	}

	private static void clickNow(Composite in, String tooltip) {
		// buttons with a key shortcut show it after the tooltip
		ImageButton b = Fox.first(Fox.controls(in, ImageButton.class), x -> tooltip.equals(x.getToolTipText())
				|| x.getToolTipText() != null && x.getToolTipText().startsWith(tooltip + " ("));
		assertNotNull(b, "no button " + tooltip);
		Event e = new Event();
		e.button = 1;
		b.notifyListeners(SWT.MouseDown, e);
		b.notifyListeners(SWT.MouseUp, e);
	}

	/** Presses the push button whose label is exactly the text (Fox.press matches parts of labels). */
	static void pressExact(Composite in, String label) {
		Fox.ui(() -> {
			Button b = Fox.first(Fox.controls(in, Button.class), x -> (x.getStyle() & SWT.PUSH) != 0 && label.equals(x.getText().replace("&", "")));
			assertNotNull(b, "no button " + label);
			Fox.press(b);
		});
	}

	/** Logs in to the store as the dealer: the user and password fields follow the store server's field. */
	static void login(Composite dlg) {
		Fox.ui(() -> {
			java.util.List<org.eclipse.swt.widgets.Text> texts = Fox.controls(dlg, org.eclipse.swt.widgets.Text.class);
			int server = texts.indexOf(Fox.first(texts, t -> com.cydalia.branding.Branding.SHOW_BUNDLE_SERVER.equals(t.getText())));
			texts.get(server + 1).setText("dealer");
			texts.get(server + 2).setText("dealer");
		});
		pressExact(dlg, "Login");
	}

}
